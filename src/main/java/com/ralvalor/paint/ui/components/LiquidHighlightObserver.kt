/*
 * Shows a press highlight driven by an interaction source. Each press stores its position in the
 * shared center state, kept inside the current size, and springs alpha up to 0.24. A release or
 * cancel springs it back to zero. observe never returns while the source is collected, so it must
 * run in a coroutine that lasts as long as the component.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.ralvalor.paint.ui.theme.Motion

internal class LiquidHighlightObserver(
    private val source: MutableInteractionSource,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val size: MutableState<IntSize>,
    private val center: MutableState<Offset>,
) {
    suspend fun observe() {
        source.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    val pos = interaction.pressPosition
                    // Each axis is clamped to the bounds, so a press at x = 130 on a 100-wide size
                    // stores x = 100.
                    val clamped = Offset(
                        pos.x.coerceIn(0f, size.value.width.toFloat()),
                        pos.y.coerceIn(0f, size.value.height.toFloat()),
                    )
                    center.value = clamped
                    // animateTo suspends the collector, so a following release is handled only
                    // after this animation finishes.
                    alpha.animateTo(0.24f, Motion.springSnap)
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    alpha.animateTo(0f, Motion.springSoft)
                }
            }
        }
    }
}
