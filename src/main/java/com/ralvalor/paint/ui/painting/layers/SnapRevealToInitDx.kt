package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Immediately set the reveal offset to the initial drag, clamped to the select range.
private suspend fun snapRevealToInitDx(
    revealAnim: Animatable<Float, AnimationVector1D>,
    initDx: Float,
    selectMaxPx: Int,
) {
    // Negative drags snap to 0; selectMaxPx 120 with initDx 150 snaps to 120.
    revealAnim.snapTo(initDx.coerceIn(0f, selectMaxPx.toFloat()))
}
