package com.ralvalor.paint.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.ralvalor.paint.core.PaintViewModel

/**
 * Watches pointer events in the Initial pass and consumes them all while a stroke
 * session is active, so the panel doesn't react during drawing.
 */
internal class EvadablePanelPointerHandler(private val vm: PaintViewModel) {
    suspend fun AwaitPointerEventScope.run() {
        while (true) {
            // The Initial pass sees events before the panel's children do, so consuming here keeps
            // them from reacting during a stroke.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (vm.isStrokeSessionActive) {
                event.changes.forEach { it.consume() }
            }
        }
    }
}
