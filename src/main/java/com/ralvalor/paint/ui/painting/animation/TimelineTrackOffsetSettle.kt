/*
 * Suspends until anim settles at targetOffset, unless another animation on anim interrupts it
 * first.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the offset animation to the target offset. */
suspend fun timelineTrackOffsetSettle(anim: Animatable<Float, AnimationVector1D>, targetOffset: Float) {
    // Shares the 0.78 damping of timelineTrackSnapFinish's trim spring, with lower stiffness.
    anim.animateTo(
        targetValue = targetOffset,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 450f)
    )
}
