/*
 * Collects one pointer stroke: the first down starts a point list, each later pressed event of
 * that pointer adds a point and republishes a copy to activeStroke, and on release the finished
 * copy is appended to strokes and activeStroke is reset to null.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.ui.home.stylus.TestStrokePoint
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitDynamicTestStroke(
    activeStroke: MutableState<List<TestStrokePoint>?>,
    strokes: MutableState<List<List<TestStrokePoint>>>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // A pressure of zero or less becomes 0.5.
    val points = mutableListOf(
        TestStrokePoint(
            x = down.position.x,
            y = down.position.y,
            pressure = down.pressure.takeIf { it > 0f } ?: 0.5f,
        ),
    )
    activeStroke.value = points.toList()
    while (true) {
        val event = awaitPointerEvent()
        // If the event no longer carries the first pointer, the stroke ends as on release.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) {
            break
        }
        change.consume()
        points.add(
            TestStrokePoint(
                x = change.position.x,
                y = change.position.y,
                pressure = change.pressure.takeIf { it > 0f } ?: 0.5f,
            ),
        )
        activeStroke.value = points.toList()
    }
    strokes.value = strokes.value + listOf(points.toList())
    activeStroke.value = null
}
