package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Immediately set the reveal offset to the start offset plus the initial drag,
// clamped to the drawer width.
private suspend fun snapRevealToDrawer(
    revealAnim: Animatable<Float, AnimationVector1D>,
    startOffset: Float,
    initDx: Float,
    drawerPx: Int,
) {
    // Range runs negative to 0: startOffset -40, initDx -100, drawerPx 80 gives -80; drawerPx
    // below 0 makes coerceIn throw.
    revealAnim.snapTo((startOffset + initDx).coerceIn(-drawerPx.toFloat(), 0f))
}
