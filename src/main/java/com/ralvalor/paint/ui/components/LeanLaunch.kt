/*
 * Starts the horizontal and vertical lean animations side by side as children of the receiving
 * scope. It returns without waiting for either one.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.leanLaunch(
    offsetX: Animatable<Float, AnimationVector1D>,
    tx: Float,
    offsetY: Animatable<Float, AnimationVector1D>,
    ty: Float,
) {
    launch { leanMoveX(offsetX, tx) }
    launch { leanMoveY(offsetY, ty) }
}
