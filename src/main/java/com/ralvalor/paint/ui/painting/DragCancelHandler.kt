/*
 * Handles a cancelled drag by putting the tool list back in its pre-drag order, then clearing the
 * dragged id and saved order and stopping auto-scroll.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralvalor.paint.model.Tool

internal class DragCancelHandler(
    private val snapshotBeforeDrag: MutableState<List<Tool>?>,
    private val orderedTools: SnapshotStateList<Tool>,
    private val draggingToolId: MutableState<String?>,
    private val autoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // A restore happens only when a snapshot was saved at drag start; with none, the list is
        // left as it is.
        snapshotBeforeDrag.value?.let { snapshot ->
            orderedTools.clear()
            orderedTools.addAll(snapshot)
        }
        draggingToolId.value = null
        snapshotBeforeDrag.value = null
        autoScrollSpeed.floatValue = 0f
    }
}
