/*
 * Springs squashY to the caller's target syT with the snap spring, suspending until it settles or
 * is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun JellySnapSquashY(
    squashY: Animatable<Float, AnimationVector1D>,
    syT: Float,
) = squashY.animateTo(syT, Motion.springSnap)
