/*
 * Springs the vertical lean value to its target with the shared snap spring, suspending until it
 * settles or is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun leanMoveY(offsetY: Animatable<Float, AnimationVector1D>, ty: Float) {
    offsetY.animateTo(ty, Motion.springSnap)
}
