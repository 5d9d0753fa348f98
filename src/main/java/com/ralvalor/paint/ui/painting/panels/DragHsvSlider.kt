/*
 * Tracks one press-and-drag across a horizontal slider, reporting the touch x as a fraction of the
 * width scaled to max, with the start and end callbacks around the whole drag.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.dragHsvSlider(
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    onValueChange: (Float) -> Unit,
    max: Float,
) {
    val down = awaitFirstDown()
    down.consume()
    onInteractionStart()

    fun updateFromPos(pos: Offset) {
        // Example: x 50 on width 200 with max 1 gives 0.25; positions past either edge clamp to 0
        // or max.
        val value = (pos.x / size.width).coerceIn(0f, 1f) * max
        onValueChange(value)
    }

    updateFromPos(down.position)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change == null || !change.pressed) break
        updateFromPos(change.position)
        change.consume()
    }

    onInteractionEnd()
}
