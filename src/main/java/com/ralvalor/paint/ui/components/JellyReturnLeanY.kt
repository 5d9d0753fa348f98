/*
 * Springs leanY back to zero with the jelly spring, suspending until it settles or is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun JellyReturnLeanY(
    leanY: Animatable<Float, AnimationVector1D>,
) = leanY.animateTo(0f, Motion.springJelly)
