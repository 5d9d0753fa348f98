/*
 * Tracks one press-and-drag over a saturation/value square, calling start, then each position as
 * fractions, then end.
 */
package com.ralvalor.paint.ui.painting.quickcolor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// `suspend` чтобы позвать `awaitFirstDown` / `awaitPointerEvent` из
// [AwaitPointerEventScope].
internal suspend fun AwaitPointerEventScope.detectSatValDrag(
    onInteractionStart: () -> Unit,
    onSatVal: (sat: Float, value: Float) -> Unit,
    onInteractionEnd: () -> Unit,
) {
    val down = awaitFirstDown()
    down.consume()
    onInteractionStart()

    val w = size.width.toFloat()
    val h = size.height.toFloat()

    // Saturation grows left to right and value grows upward, clamped to 0..1; e.g. w=200, h=100,
    // touch (50, 25) gives sat 0.25, value 0.75.
    fun emit(x: Float, y: Float) {
        onSatVal(
            (x / w).coerceIn(0f, 1f),
            (1f - y / h).coerceIn(0f, 1f),
        )
    }

    emit(down.position.x, down.position.y)
    do {
        val event = awaitPointerEvent()
        // Only the first pointer change is followed; the drag ends when it lifts or an event has
        // no changes.
        val pointer = event.changes.firstOrNull() ?: break
        if (!pointer.pressed) break
        emit(pointer.position.x, pointer.position.y)
        pointer.consume()
    } while (true)

    onInteractionEnd()
}
