/*
 * Springs an offset Animatable to a fixed target with the same damping and stiffness as
 * GapFrameSettle, suspending until it finishes or is cancelled.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal class GhostOffsetSettle(
    private val anim: Animatable<Float, AnimationVector1D>,
    private val targetOffset: Float,
) {
    suspend operator fun invoke() {
        anim.animateTo(targetOffset, spring(dampingRatio = 0.78f, stiffness = 450f))
    }
}
