/*
 * Springs the horizontal lean to the tx given at construction with the snap spring. start suspends
 * until it settles or is interrupted.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import com.ralvalor.paint.ui.theme.Motion

internal class LiquidJellyLeanX(
    private val leanX: Animatable<Float, AnimationVector1D>,
    private val tx: Float,
) {
    suspend fun start() {
        leanX.animateTo(tx, Motion.springSnap)
    }
}
