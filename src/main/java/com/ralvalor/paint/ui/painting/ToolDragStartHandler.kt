/*
 * Begins a tool drag. It gives haptic feedback, finds where the pressed row sits in the viewport,
 * and sets the shared finger, grab-offset and floating-row positions that later drag moves update.
 * It also saves the order before the drag so that a cancel can restore it.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.model.Tool

internal class ToolDragStartHandler(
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
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // A laid-out item is found only when the list items use the tool id as their key.
        val visibleItem = listState.layoutInfo.visibleItemsInfo.find { it.key == tool.id }
        // Fall back to the row position in the list when the item is not laid out
        val itemTopInViewport = visibleItem?.offset?.toFloat()
            ?: orderedTools.indexOfFirst { it.id == tool.id }
                .let { index -> (index * rowPx).toFloat() }

        dragYOffsetInItem.floatValue = offset.y
        floatingItemTop.floatValue = itemTopInViewport
        // The finger position is the row top plus the touch offset inside the row; e.g. a row top
        // of 200 and a touch at 30 give 230.
        fingerYInViewport.floatValue = itemTopInViewport + offset.y

        snapshotBeforeDrag.value = orderedTools.toList()
        draggingToolId.value = tool.id
    }
}
