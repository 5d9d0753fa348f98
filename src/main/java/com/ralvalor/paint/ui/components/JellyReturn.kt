/*
 * Resets the four jelly axes at once, each in its own coroutine in the receiver scope, so the call
 * returns immediately without waiting for any spring to settle.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Spring all jelly axes back to identity (lean 0, squash 1). */
fun CoroutineScope.JellyReturn(
    leanX: Animatable<Float, AnimationVector1D>,
    leanY: Animatable<Float, AnimationVector1D>,
    squashX: Animatable<Float, AnimationVector1D>,
    squashY: Animatable<Float, AnimationVector1D>,
) {
    // Separate launches let each axis finish on its own; cancelling the receiver scope stops all
    // four.
    launch { JellyReturnLeanX(leanX) }
    launch { JellyReturnLeanY(leanY) }
    launch { JellyReturnSquashX(squashX) }
    launch { JellyReturnSquashY(squashY) }
}
