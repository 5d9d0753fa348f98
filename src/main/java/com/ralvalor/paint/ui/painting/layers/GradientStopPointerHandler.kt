/*
 * Turns a press and drag on the stops rail into moving one gradient stop. Each gesture finds the
 * stop whose handle centre is closest to the press and selects it if it is within reach. It then
 * rewrites that stop's pos on every pointer move and calls the latest change callback.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/**
 * Pointer handler for dragging gradient stops in the stops rail.
 * Selects nearest stop and updates its position as the pointer moves.
 */
private class GradientStopPointerHandler(
    private val density: Density,
    private val stops: List<CustomGradStop>,
    private val travelPx: Float,
    private val handleSizePx: Float,
    private val selectedStopId: MutableLongState,
    private val currentOnGradientChanged: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            val x = down.position.x
            // Reach is 28 dp converted to pixels.
            val thresholdPx = this@GradientStopPointerHandler.density.density * 28f
            // pick nearest stop
            val nearest = stops.minByOrNull { 
                // Handle centre: pos 0.5, travelPx 200 and handleSizePx 40 give 120.
                val px = it.pos * travelPx + handleSizePx * 0.5f
                abs(px - x)
            } ?: return@awaitEachGesture
            val px = nearest.pos * travelPx + handleSizePx * 0.5f
            // A press farther than the reach is still consumed but selects and moves nothing.
            if (abs(px - x) <= thresholdPx) {
                selectedStopId.longValue = nearest.id
                while (true) {
                    val event = awaitPointerEvent()
                    // The drag ends when the original pointer disappears or is lifted.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    change.consume()
                    // Inverse of the centre mapping, clamped to 0..1: x 120 gives back 0.5.
                    val newPos = ((change.position.x - handleSizePx * 0.5f) / travelPx).coerceIn(0f, 1f)
                    nearest.pos = newPos
                    currentOnGradientChanged.value()
                }
            }
        }
    }
}
