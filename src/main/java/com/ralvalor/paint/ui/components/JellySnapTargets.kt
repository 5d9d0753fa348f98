/*
 * Drives the four jelly axes toward caller-supplied targets together, one coroutine per axis in
 * the receiver scope, and returns without waiting; each target follows its Animatable in the
 * parameter list.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animate each jelly axis to its target in parallel. */
internal fun CoroutineScope.JellySnapTargets(
    leanX: Animatable<Float, AnimationVector1D>,
    tx: Float,
    leanY: Animatable<Float, AnimationVector1D>,
    ty: Float,
    squashX: Animatable<Float, AnimationVector1D>,
    sxT: Float,
    squashY: Animatable<Float, AnimationVector1D>,
    syT: Float,
) {
    launch { LiquidJellyLeanX(leanX, tx).start() }
    launch { LiquidJellyLeanY(leanY, ty).start() }
    launch { LiquidJellySquashX(squashX, sxT).start() }
    // squashY goes straight through JellySnapSquashY and its snap spring, not through a start()
    // call.
    launch { JellySnapSquashY(squashY, syT) }
}
