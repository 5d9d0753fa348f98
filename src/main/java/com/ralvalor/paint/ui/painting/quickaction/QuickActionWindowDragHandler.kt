/*
 * Moves the floating quick action window by dragging and keeps its coordinates in the view model.
 * Before the first move, it places a window that has no position yet in the middle of the screen,
 * using the measured size from windowSize. Drag deltas are added to the stored coordinates, which
 * never go below zero. The final position is saved whether the drag ends or is cancelled.
 */
package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistQuickActionsState

// On drag start, a window without a position yet (negative coordinates) is
// first centered on screen; the drag deltas are then added to its position.
internal class QuickActionWindowDragHandler(
    private val defaultWidth: Float,
    private val defaultHeight: Float,
    private val viewModel: PaintViewModel,
    private val screenWidthPx: Float,
    private val screenHeightPx: Float,
    private val windowSize: MutableState<IntSize>,
) : PointerInputEventHandler {

    /**
     * The gesture loop runs until the pointer input block is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        // Each change is consumed so that enclosing gesture handlers ignore the drag.
        detectDragGestures(
            onDragStart = {
                val w = if (windowSize.value.width > 0) windowSize.value.width.toFloat() else defaultWidth
                val h = if (windowSize.value.height > 0) windowSize.value.height.toFloat() else defaultHeight
                if (viewModel.quickActionWindowX < 0f) {
                    // An unmeasured width of 0 falls back to defaultWidth. Example: screen 720 and
                    // width 300 give x = 210.
                    viewModel.quickActionWindowX = ((screenWidthPx - w) / 2f).coerceAtLeast(0f)
                }
                if (viewModel.quickActionWindowY < 0f) {
                    // Example: screen 1280 and height 500 give y = 390; a taller window is clamped
                    // to 0.
                    viewModel.quickActionWindowY = ((screenHeightPx - h) / 2f).coerceAtLeast(0f)
                }
            },
            onDrag = { change, pan ->
                change.consume()
                viewModel.quickActionWindowX = (viewModel.quickActionWindowX + pan.x).coerceAtLeast(0f)
                viewModel.quickActionWindowY = (viewModel.quickActionWindowY + pan.y).coerceAtLeast(0f)
            },
            onDragEnd = { viewModel.persistQuickActionsState() },
            onDragCancel = { viewModel.persistQuickActionsState() }
        )
    }
}
