/*
 * Turns presses on a gradient track into stop edits, matching each press to the nearest stop at
 * pos times track width. A press beyond hitThresholdPx from every stop adds a stop on release,
 * unless the finger moved over 6dp. Its color is interpolated from sortedStops, and it is then
 * selected with the color picker opened. A press near a stop selects it: a tap reopens the picker,
 * while a drag shifts its pos and clamps it to 0..1.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class GradientPointerInputHandler(
    private val stops: SnapshotStateList<EditableStop>,
    private val hitThresholdPx: Float,
    private val sortedStops: List<EditableStop>,
    private val trackWidthPx: MutableFloatState,
    private val selectedStopIndex: MutableIntState,
    private val showColorPicker: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            val downX = down.position.x
            // -1 stays only when stops is empty; ties keep the lower index because only a strictly
            // closer stop replaces the current one.
            var nearestIndex = -1
            var nearestDist = Float.MAX_VALUE
            stops.forEachIndexed { index, stop ->
                val sx = stop.pos * trackWidthPx.floatValue
                val dist = abs(sx - downX)
                if (dist < nearestDist) {
                    nearestDist = dist
                    nearestIndex = index
                }
            }
            // Example: width 400px, stops at 0.25 and 0.75 (x 100 and 300), press at x 200,
            // nearest distance 100; with a smaller threshold this branch runs and adds a stop at
            // pos 0.5.
            if (nearestIndex == -1 || nearestDist > hitThresholdPx) {
                down.consume()
                var wasDragged = false
                while (true) {
                    val event = awaitPointerEvent()
                    val change =
                        event.changes.firstOrNull { it.id == down.id } ?: break
                    val dx = change.position.x - downX
                    if (!change.pressed) {
                        if (!wasDragged) {
                            val newPos =
                                (downX / trackWidthPx.floatValue).coerceIn(0f, 1f)
                            val interpolated =
                                interpolateColorAt(sortedStops, newPos)
                            stops.add(
                                EditableStop(newPos, interpolated),
                            )
                            // The new stop is appended at the end of the list, so the last index
                            // is its index.
                            selectedStopIndex.intValue = stops.lastIndex
                            showColorPicker.value = true
                        }
                        break
                    }
                    // Once past 6dp the flag never resets, so returning to the start point still
                    // adds no stop.
                    if (abs(dx) > 6.dp.toPx()) {
                        wasDragged = true
                    }
                }
                return@awaitEachGesture
            }

            selectedStopIndex.intValue = nearestIndex
            val stop = stops[nearestIndex]
            down.consume()
            var wasDragged = false
            while (true) {
                val event = awaitPointerEvent()
                val change =
                    event.changes.firstOrNull { it.id == down.id } ?: break
                val dx = change.position.x - downX
                if (!change.pressed) {
                    if (!wasDragged) {
                        selectedStopIndex.intValue = nearestIndex
                        showColorPicker.value = true
                    }
                    break
                }
                val dist = abs(dx)
                if (!wasDragged && dist > 6.dp.toPx()) {
                    wasDragged = true
                }
                if (wasDragged) {
                    // Converts this event's horizontal movement into a fraction of the track; e.g.
                    // 20px on a 400px track adds 0.05 to pos.
                    val deltaFrac = (change.position.x - change.previousPosition.x) / trackWidthPx.floatValue
                    stop.pos = (stop.pos + deltaFrac).coerceIn(0f, 1f)
                    // Only drag moves are consumed; moves below the 6dp threshold are left for
                    // other handlers.
                    change.consume()
                }
            }
        }
    }
}
