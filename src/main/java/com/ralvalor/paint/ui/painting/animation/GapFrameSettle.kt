/*
 * Springs a shared gap-frame Animatable toward the layout's target start frame, and invoke
 * suspends until that animation finishes or is cancelled.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import com.ralvalor.paint.model.TimelineDragLayout

internal class GapFrameSettle(
    private val gapAnimFrame: Animatable<Float, AnimationVector1D>,
    private val layout: TimelineDragLayout,
) {
    suspend operator fun invoke() {
        // A damping ratio below 1 lets the value overshoot slightly before it settles.
        gapAnimFrame.animateTo(
            layout.targetStartFrame,
            spring(dampingRatio = 0.78f, stiffness = 450f),
        )
    }
}
