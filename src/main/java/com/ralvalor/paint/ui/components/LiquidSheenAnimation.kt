package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

/**
 * The running sheen path. Skips the first run, otherwise snaps [progress]
 * to 0 and tweens it to 1.
 */
internal suspend fun liquidSheenAnimation(
    progress: Animatable<Float, AnimationVector1D>,
    first: MutableState<Boolean>,
) {
    // The first call only clears the flag, so the sheen never plays on the initial run.
    if (first.value) {
        first.value = false
        return
    }
    // Snapping restarts the sweep from 0 even if an earlier run stopped partway or at 1.
    progress.snapTo(0f)
    progress.animateTo(
        1f,
        tween(
            durationMillis = 550,
            easing = CubicBezierEasing(
                0.2f,
                0f,
                0.15f,
                1f,
            ),
        ),
    )
}
