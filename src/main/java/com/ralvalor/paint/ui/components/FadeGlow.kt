/*
 * Springs the glow alpha down to zero with the soft motion spring, suspending until it settles or
 * is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun FadeGlow(
    glowAlpha: Animatable<Float, AnimationVector1D>,
) = glowAlpha.animateTo(0f, Motion.springSoft)
