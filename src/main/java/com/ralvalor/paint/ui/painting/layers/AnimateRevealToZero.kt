package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Smoothly spring-return the row to the closed position.
private suspend fun animateRevealToZero(revealAnim: Animatable<Float, AnimationVector1D>) {
    // Damping ratio 1 is critical damping, so the row settles at zero without overshooting.
    revealAnim.animateTo(0f, spring(dampingRatio = 1f, stiffness = 1500f))
}
