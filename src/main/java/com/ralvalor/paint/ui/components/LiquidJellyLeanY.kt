/*
 * Springs the vertical lean to the ty given at construction with the snap spring. start suspends
 * until it settles or is interrupted.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.ralvalor.paint.ui.theme.Motion

internal class LiquidJellyLeanY(
    private val leanY: Animatable<Float, AnimationVector1D>,
    private val ty: Float,
) {
    suspend fun start() {
        leanY.animateTo(ty, Motion.springSnap)
    }
}
