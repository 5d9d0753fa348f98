package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Immediately set the reveal offset to the start offset plus the drag,
// clamped to the drawer width.
private suspend fun snapRevealToDrawerFromDx(
    revealAnim: Animatable<Float, AnimationVector1D>,
    startOffset: Float,
    dx: Float,
    drawerPx: Int,
) {
    // Sums above zero clamp to closed: startOffset -20 with dx 50 gives 0.
    revealAnim.snapTo((startOffset + dx).coerceIn(-drawerPx.toFloat(), 0f))
}
