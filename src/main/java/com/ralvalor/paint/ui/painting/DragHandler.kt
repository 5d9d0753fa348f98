/*
 * Processes each drag movement of a tool row. It moves the floating row with the finger and sets
 * an auto-scroll speed from how far the row enters an edge zone. It then calls
 * checkAndPerformReorder. The finger position, floating-row top and speed are state shared with
 * the start, end and cancel handlers.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import com.ralvalor.paint.model.Tool

internal class DragHandler(
    private val rowPx: Int,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val fingerYInViewport: MutableFloatState,
    private val viewportHeightPx: MutableFloatState,
    private val dragYOffsetInItem: MutableFloatState,
    private val floatingItemTop: MutableFloatState,
    private val autoScrollSpeed: MutableFloatState,
    private val orderedTools: SnapshotStateList<Tool>,
    private val listState: LazyListState,
    private val haptic: HapticFeedback,
    private val draggingToolId: MutableState<String?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // The offset is the movement since the last event, so the finger position is accumulated
        // rather than set.
        fingerYInViewport.floatValue += offset.y

        // Proactive auto-scroll based on item position hitting the zone
        val maxTop = (viewportHeightPx.floatValue - rowPx).coerceAtLeast(0f)
        // The row top is the finger position minus the grab point, clamped so the whole row stays
        // in the viewport; e.g. viewport 800 and row 100 allow a top from 0 to 700.
        floatingItemTop.floatValue = (fingerYInViewport.floatValue - dragYOffsetInItem.floatValue).coerceIn(0f, maxTop)

        val topOverlap = autoScrollThreshold - floatingItemTop.floatValue
        val bottomOverlap = if (viewportHeightPx.floatValue > 0f) {
            (floatingItemTop.floatValue + rowPx) -
                (viewportHeightPx.floatValue - autoScrollThreshold)
        } else 0f

        autoScrollSpeed.floatValue = when {
            // Speed grows linearly with the overlap and is capped at maxScrollSpeed; with
            // threshold 100 and top 40, overlap 60 gives -0.6 times the maximum, where negative
            // means upward.
            topOverlap > 0 -> -(maxScrollSpeed * (topOverlap / autoScrollThreshold).coerceIn(0f, 1f))
            bottomOverlap > 0 -> maxScrollSpeed * (bottomOverlap / autoScrollThreshold).coerceIn(0f, 1f)
            else -> 0f
        }

        checkAndPerformReorder(
            orderedTools,
            listState,
            rowPx,
            haptic,
            draggingToolId,
            floatingItemTop,
        )
    }
}
