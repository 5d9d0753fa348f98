/*
 * Makes the shared center state follow the first pointer through each gesture, clamped to the
 * current size, so a highlight can track the finger after the press. The loop stops once that
 * pointer lifts or an event carries no changes, and the next gesture then starts again at a new
 * down.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class LiquidHighlightPointerHandler(
    private val size: MutableState<IntSize>,
    private val center: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, the gesture still starts when another handler has
            // already consumed the down.
            awaitFirstDown(requireUnconsumed = false)
            // Follow the first pointer while it stays pressed, clamped to the bounds
            do {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: break
                if (!change.pressed) break
                // The qualified name picks the handler's size field, since PointerInputScope also
                // has a size property.
                val x = change.position.x.coerceIn(0f, this@LiquidHighlightPointerHandler.size.value.width.toFloat())
                val y = change.position.y.coerceIn(0f, this@LiquidHighlightPointerHandler.size.value.height.toFloat())
                center.value = Offset(x, y)
            } while (true)
        }
    }
}
