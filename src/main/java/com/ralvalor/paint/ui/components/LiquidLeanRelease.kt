package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Springs both axes back to a zero offset, each in its own coroutine.
 * Called on press release and cancel.
 */
internal suspend fun CoroutineScope.liquidLeanRelease(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // Each axis gets its own launch so X and Y spring back at the same time rather than one after
    // the other.
    launch { resetLeanX(offsetX) }
    launch { resetLeanY(offsetY) }
}
