/*
 * Feeds every interaction from a press source into one LiquidLeanCollector, which owns the two
 * offset animatables for as long as this function keeps collecting.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/**
 * Collects press interactions from [source] and animates both offsets
 * through a [LiquidLeanCollector].
 */
internal suspend fun liquidLeanCollect(
    source: MutableInteractionSource,
    maxPx: Float,
    sizeState: MutableState<IntSize>,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // The interactions flow does not complete on its own, so this call suspends until the calling
    // coroutine is cancelled.
    source.interactions.collect(LiquidLeanCollector(maxPx, sizeState, offsetX, offsetY))
}
