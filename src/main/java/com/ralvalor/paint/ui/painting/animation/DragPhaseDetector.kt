package com.ralvalor.paint.ui.painting.animation

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class DragPhaseDetector(
    private val pendingX: Ref.FloatRef,
    private val pendingY: Ref.FloatRef,
    private val slop: Float,
    private val first: PointerInputChange,
) {
    /**
     * Returns 0 when all pointers are released, 1 once a single pointer has moved past
     * the slop, and 2 as soon as two or more pointers are pressed.
     */
    @Suppress("LoopWithTooManyJumpStatements")
    suspend operator fun AwaitPointerEventScope.invoke(): Int {
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            if (pressed.isEmpty()) return 0
            // Checked before movement is added, so a second press wins even if the slop was
            // crossed in this event.
            if (pressed.size >= 2) return 2
            // If the first pointer lifts while another stays down, tracking falls back to the
            // first pressed pointer.
            val target = pressed.firstOrNull { it.id == first.id } ?: pressed.first()
            val d = target.positionChange()
            pendingX.element += d.x
            pendingY.element += d.y
            // Slop is tested per axis, not by distance; the totals stay in the refs for the
            // caller.
            if (abs(pendingX.element) > slop || abs(pendingY.element) > slop) return 1
        }
    }
}
