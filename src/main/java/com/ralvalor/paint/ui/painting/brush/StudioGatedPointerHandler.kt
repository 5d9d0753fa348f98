package com.ralvalor.paint.ui.painting.brush

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for the studio: consumes every pointer event on the
 * Initial pass so nothing else gets to handle it.
 */
internal object StudioGatedPointerHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer input coroutine is cancelled.
            while (true) {
                // Initial pass reaches this node before its children, so they only see
                // already-consumed changes.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { change ->
                    change.consume()
                }
            }
        }
    }
}
