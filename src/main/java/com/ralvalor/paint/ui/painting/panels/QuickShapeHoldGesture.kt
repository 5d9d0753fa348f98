/*
 * Waits for a press, even one already consumed, consumes it and reports its id only when enabled.
 * Then it consumes that pointer's changes until it lifts or vanishes, and always reports null on
 * exit, including cancellation.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

private suspend fun AwaitPointerEventScope.holdUntilRelease(
    enabled: Boolean,
    onPointer: (PointerId?) -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    if (enabled) onPointer(down.id)
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            change?.consume()
            if (change == null || !change.pressed) break
        }
    } finally {
        onPointer(null)
    }
}
