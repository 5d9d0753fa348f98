/*
 * Delays a card's entrance according to its list position, then springs its progress value to 1
 * with a low bounce, so the cards appear one after another.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun cardEnterAnimation(
    index: Int,
    enterProgress: Animatable<Float, AnimationVector1D>,
) {
    // Stagger the entry by list position, capped at 200 ms
    val delayMs = (index * 25L).coerceAtMost(200L)
    // With a 25 ms step, index 3 waits 75 ms, and index 8 or higher waits the full 200 ms.
    kotlinx.coroutines.delay(delayMs)
    enterProgress.animateTo(
        1f,
        spring(
            dampingRatio = Spring.DampingRatioLowBouncy,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
