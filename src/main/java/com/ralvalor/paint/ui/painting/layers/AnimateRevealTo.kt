/*
 * Springs the reveal offset to a target, suspending until the spring settles.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

private suspend fun animateRevealTo(
    revealAnim: Animatable<Float, AnimationVector1D>,
    targetOffset: Float,
    animSpec: SpringSpec<Float>,
) {
    // Cancels any animation already running on revealAnim.
    revealAnim.animateTo(targetOffset, animSpec)
}
