/*
 * Springs the vertical lean back to zero with the same snap spring used for moves.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun resetLeanY(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f, Motion.springSnap)
}
