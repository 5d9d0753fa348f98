/*
 * Springs the horizontal lean value to its target with the shared snap spring, suspending until it
 * settles or is cancelled.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralvalor.paint.ui.theme.Motion

internal suspend fun leanMoveX(offsetX: Animatable<Float, AnimationVector1D>, tx: Float) {
    offsetX.animateTo(tx, Motion.springSnap)
}
