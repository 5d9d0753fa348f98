/*
 * Handles one press on the softness slider, turning the pointer's horizontal position into a
 * softness value on the press and on each move until release, between the start and end callbacks.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Softness slider tap + drag: converts X position directly to softness value (0.05-0.95).
 */
internal suspend fun AwaitPointerEventScope.awaitSoftnessDrag(
    onInteractionStart : () -> Unit,
    onInteractionEnd   : () -> Unit,
    onValueChange      : (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onInteractionStart()

    fun applyX(pos: Offset) {
        // The x position is taken as a fraction of the width and clamped; for example, with width
        // 200, x=100 gives 0.5 and x=4 gives 0.02, which becomes 0.05.
        val v = (pos.x / size.width).coerceIn(0.05f, 0.95f)
        onValueChange(v)
    }

    applyX(down.position)

    while (true) {
        val event  = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        if (change == null || !change.pressed) break
        change.consume()
        applyX(change.position)
    }

    onInteractionEnd()
}
