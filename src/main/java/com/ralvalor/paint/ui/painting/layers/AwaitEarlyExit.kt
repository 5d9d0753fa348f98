package com.ralvalor.paint.ui.painting.layers

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Follows the pointer that went [down] until the gesture is classified:
 * 0 for a tap, 1 for a horizontal swipe, 2 for a vertical scroll,
 * or null when that pointer is no longer reported.
 */
private suspend fun AwaitPointerEventScope.awaitEarlyExit(
    lastChange: Ref.ObjectRef<PointerInputChange>,
    isTap: Ref.BooleanRef,
    startX: Float,
    startY: Float,
    touchSlop: Float,
    isSwipe: Ref.BooleanRef,
    isScroll: Ref.BooleanRef,
    down: PointerInputChange,
): Int? {
    // Loops until a release, a clear direction, or the tracked pointer vanishing; other pointers
    // never end the wait.
    while (true) {
        val event = awaitPointerEvent()
        val current = event.changes.firstOrNull { it.id == down.id } ?: return null
        // Stored before any return, so the caller keeps the change that ended the wait.
        lastChange.element = current
        if (current.changedToUpIgnoreConsumed()) {
            isTap.element = true
            return 0
        }
        val totalDx = current.position.x - startX
        val totalDy = current.position.y - startY
        // Horizontal is checked first and needs 1.25x the vertical travel: dx 30, dy 20 is a
        // swipe; dx 30, dy 25 keeps waiting.
        if (abs(totalDx) > touchSlop && abs(totalDx) > abs(totalDy) * 1.25f) {
            isSwipe.element = true
            return 1
        }
        if (abs(totalDy) > touchSlop && abs(totalDy) > abs(totalDx) * 1.2f) {
            isScroll.element = true
            return 2
        }
    }
}
