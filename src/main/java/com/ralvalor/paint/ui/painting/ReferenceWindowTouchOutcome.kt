package com.ralvalor.paint.ui.painting

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Waits for the outcome of the touch that began with [down]: "UP" once no pointer is pressed,
 * "MULTI" when two or more are pressed, "MOVE" once the pointer leaves [touchSlop].
 */
internal suspend fun AwaitPointerEventScope.awaitTouchOutcome(down: PointerInputChange, touchSlop: Float): String {
    while (true) {
        val event = awaitPointerEvent()
        val active = event.changes.filter { it.pressed }
        // This is checked first, so a lift in the same event as a move gives UP.
        if (active.isEmpty()) return "UP"
        if (active.size >= 2) return "MULTI"
        // Distance is measured from down, not from the last event, so slow drift counts once its
        // total passes touchSlop.
        if ((active.first().position - down.position).getDistance() > touchSlop) return "MOVE"
    }
}
