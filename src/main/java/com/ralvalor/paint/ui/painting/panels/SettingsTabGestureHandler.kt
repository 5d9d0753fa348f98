/*
 * Turns the whole tab area into a horizontal slider for stroke smoothing. A release with no
 * horizontal drag acts as a tap and sets the value at the release point. A horizontal drag past
 * touch slop updates the value on every move. A mostly vertical move past slop ends the gesture
 * without consuming anything, so other handlers still get those events. The horizontal position
 * becomes a fraction from 0 to 1, which sets the minimum smoothness distance when the smoothing
 * type is 2 and sets the stabilizer otherwise.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateStrokeSmoothingType
import com.ralvalor.paint.core.updateStrokeSmoothnessDistanceMin
import com.ralvalor.paint.core.updateStrokeStabilizer

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class SettingsTabGestureHandler(
    private val vm: PaintViewModel,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val width = size.width.toFloat()
            // With a zero width there is no track to map positions onto, so the gesture is
            // dropped.
            if (width <= 0f) return@awaitEachGesture

            val pad = 8.dp.toPx()
            val trackStart = pad
            // The track leaves 8 dp of padding on each side, and its length is kept at 1 px or
            // more so the division below never divides by zero.
            val trackRange = (width - pad * 2f).coerceAtLeast(1f)
            val slop = viewConfiguration.touchSlop
            var startedHorizontalStroke = false
            var dragging = false

            fun updateStrokeFromX(x: Float) {
                val t = ((x - trackStart) / trackRange).coerceIn(0f, 1f)
                if (vm.strokeSmoothingType == 2) {
                    // The fraction is scaled to a distance from 1 to 300. For example, with an 8
                    // px pad and a 216 px width, x = 108 gives t = 0.5 and a distance of 150.5.
                    vm.updateStrokeSmoothnessDistanceMin(1.0 + t * 299.0)
                } else {
                    // A smoothing type of 0 is changed to 1 before the stabilizer value is
                    // written.
                    if (vm.strokeSmoothingType == 0) {
                        vm.updateStrokeSmoothingType(1)
                    }
                    vm.updateStrokeStabilizer(t)
                }
            }

            while (true) {
                val event = awaitPointerEvent()
                // An event with no pointer changes ends the gesture.
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) {
                    if (!startedHorizontalStroke && !dragging) {
                        updateStrokeFromX(change.position.x)
                    }
                    break
                }
                if (dragging) break

                val totalAdx = change.position.x - down.position.x
                val totalAdy = change.position.y - down.position.y
                val absDx = abs(totalAdx)
                val absDy = abs(totalAdy)

                if (!startedHorizontalStroke) {
                    when {
                        // Total movement is measured from the down position. Vertical movement
                        // wins only when it is strictly larger, so a tie counts as horizontal.
                        absDy > slop && absDy > absDx -> {
                            break
                        }
                        absDx > slop && absDx >= absDy -> {
                            startedHorizontalStroke = true
                        }
                    }
                }

                if (startedHorizontalStroke) {
                    // Once the stroke is horizontal, each move is consumed so other handlers do
                    // not act on it as well.
                    change.consume()
                    updateStrokeFromX(change.position.x)
                }
            }
        }
    }
}
