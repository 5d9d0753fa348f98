/*
 * Springs squashX to the squashTarget given at construction with the snap spring. start suspends
 * until it finishes or another animateTo interrupts it.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.ralvalor.paint.ui.theme.Motion

internal class LiquidJellySquashX(
    private val squashX: Animatable<Float, AnimationVector1D>,
    private val squashTarget: Float,
) {
    suspend fun start() {
        squashX.animateTo(squashTarget, Motion.springSnap)
    }
}
