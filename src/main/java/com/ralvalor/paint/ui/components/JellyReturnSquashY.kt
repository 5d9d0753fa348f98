/*
 * Springs squashY back to one with the jelly spring, suspending until it settles or is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun JellyReturnSquashY(
    squashY: Animatable<Float, AnimationVector1D>,
) = squashY.animateTo(1f, Motion.springJelly)
