/*
 * Springs the shared glow alpha to 0.14 with the snap spring. start suspends until the animation
 * ends or is interrupted.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.ralvalor.paint.ui.theme.Motion

internal class LiquidJellyGlow(
    private val glowAlpha: Animatable<Float, AnimationVector1D>,
) {
    suspend fun start() {
        glowAlpha.animateTo(0.14f, Motion.springSnap)
    }
}
