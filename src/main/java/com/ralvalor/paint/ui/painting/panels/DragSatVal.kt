/*
 * Maps one drag gesture over a rectangle to saturation along x and brightness along y, both in
 * 0..1, updating the two shared states until the pressed pointer lifts or vanishes.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.dragSatVal(
    satState: MutableFloatState,
    valBState: MutableFloatState,
) {
    val down = awaitFirstDown()
    down.consume()
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    satState.floatValue = (down.position.x / width).coerceIn(0f, 1f)
    // Top edge is full brightness, bottom edge is zero
    valBState.floatValue = (1f - down.position.y / height).coerceIn(0f, 1f)

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        satState.floatValue = (change.position.x / width).coerceIn(0f, 1f)
        // Example: y 30 on height 120 gives 1 - 0.25 = 0.75; points above the top clamp to 1.
        valBState.floatValue = (1f - change.position.y / height).coerceIn(0f, 1f)
        change.consume()
    }
}
