/*
 * Jumps the reveal offset straight to a drag distance, with no animation.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapRevealToDx(
    revealAnim: Animatable<Float, AnimationVector1D>,
    dx: Float,
    selectMaxPx: Int,
) {
    // dx -5 snaps to 0; dx 300 with selectMaxPx 200 snaps to 200.
    revealAnim.snapTo(dx.coerceIn(0f, selectMaxPx.toFloat()))
}
