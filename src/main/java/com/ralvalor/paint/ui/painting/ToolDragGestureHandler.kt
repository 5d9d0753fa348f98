/*
 * Wires the four drag callbacks of one tool row into Compose's detectDragGestures. Start records
 * the grab point, the row's top and a copy of the current order, then marks the tool as dragged.
 * Each move updates the floating row and the auto-scroll speed and may reorder the list. End keeps
 * the new order, while cancel restores the copy. All handlers share the state objects passed in
 * here, so the start handler must run before moves for the grab offset and snapshot to be valid.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralvalor.paint.model.Tool

/**
 * Holds no state of its own; it passes the shared drag state to new handler instances each time
 * the pointer input block runs.
 */
internal class ToolDragGestureHandler(
    private val haptic: HapticFeedback,
    private val listState: LazyListState,
    private val orderedTools: SnapshotStateList<Tool>,
    private val rowPx: Int,
    private val tool: Tool,
    private val dragYOffsetInItem: MutableFloatState,
    private val floatingItemTop: MutableFloatState,
    private val fingerYInViewport: MutableFloatState,
    private val snapshotBeforeDrag: MutableState<List<Tool>?>,
    private val draggingToolId: MutableState<String?>,
    private val autoScrollSpeed: MutableFloatState,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val viewportHeightPx: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = ToolDragStartHandler(
                haptic,
                listState,
                orderedTools,
                rowPx,
                tool,
                dragYOffsetInItem,
                floatingItemTop,
                fingerYInViewport,
                snapshotBeforeDrag,
                draggingToolId,
            ),
            onDragEnd = DragEndHandler(draggingToolId, snapshotBeforeDrag, autoScrollSpeed),
            onDragCancel = DragCancelHandler(
                snapshotBeforeDrag,
                orderedTools,
                draggingToolId,
                autoScrollSpeed,
            ),
            onDrag = DragHandler(
                rowPx,
                autoScrollThreshold,
                maxScrollSpeed,
                fingerYInViewport,
                viewportHeightPx,
                dragYOffsetInItem,
                floatingItemTop,
                autoScrollSpeed,
                orderedTools,
                listState,
                haptic,
                draggingToolId,
            ),
        )
    }
}
