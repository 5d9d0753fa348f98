/*
 * Maps one drag gesture's horizontal position to a hue from 0 to 360 degrees, writing each update
 * straight into the shared state.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.dragHue(hueState: MutableFloatState) {
    val down = awaitFirstDown()
    down.consume()
    val width = size.width.toFloat()
    hueState.floatValue = (down.position.x / width).coerceIn(0f, 1f) * 360f

    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that went down is followed; its disappearance or release ends the
        // gesture.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        hueState.floatValue = (change.position.x / width).coerceIn(0f, 1f) * 360f
        change.consume()
    }
}
