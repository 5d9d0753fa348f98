/*
 * Turns presses into a lean of two offsets. A press measures its distance from the centre of the
 * current size, squashes it into a bounded target and animates both axes toward it. A release or
 * cancel springs them back to zero. sizeState is read at each press, so it must hold the latest
 * measured size.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Collector for [liquidLean]'s interaction loop: leans toward a press,
// springs back on release or cancel.
internal class LiquidLeanCollector(
    private val maxPx: Float,
    private val sizeState: MutableState<IntSize>,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is PressInteraction.Press -> {
                val sz = sizeState.value
                // Offset from the centre; e.g. a press at x=150 in a 200-wide box gives dx=50.
                val dx = value.pressPosition.x - sz.width / 2f
                val dy = value.pressPosition.y - sz.height / 2f
                // Soft-clamp the target through tanh so the displacement
                // approaches maxPx asymptotically.
                val targetX = (maxPx * kotlin.math.tanh(0.07 * dx / maxPx)).toFloat()
                // Example: maxPx=10 and dx=50 give tanh(0.35)≈0.336, so targetX≈3.4; whatever dx
                // is, the target stays below maxPx in size.
                val targetY = (maxPx * kotlin.math.tanh(0.07 * dy / maxPx)).toFloat()
                // coroutineScope waits for any children leanLaunch starts before emit returns and
                // the next interaction is collected.
                coroutineScope { leanLaunch(offsetX, targetX, offsetY, targetY) }
            }
            is PressInteraction.Release,
            is PressInteraction.Cancel,
            -> coroutineScope { liquidLeanRelease(offsetX, offsetY) }
            else -> Unit
        }
    }
}
