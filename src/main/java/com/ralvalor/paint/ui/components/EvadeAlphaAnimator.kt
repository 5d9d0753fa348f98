package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

/**
 * Animates the panel alpha to half while evading and back to full otherwise.
 */
internal class EvadeAlphaAnimator(
    private val evadeAlpha: Animatable<Float, AnimationVector1D>,
    private val isEvading: Boolean,
) {
    suspend fun animate() {
        // Entering and leaving use separate specs. A new call made mid-animation starts from the
        // current alpha.
        evadeAlpha.animateTo(
            targetValue = if (isEvading) 0.5f else 1f,
            animationSpec = if (isEvading) Motion.enterSpring() else Motion.exitTween()
        )
    }
}
