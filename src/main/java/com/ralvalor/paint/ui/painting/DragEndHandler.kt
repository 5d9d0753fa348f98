/*
 * Finishes a completed drag: the reordered list stays as it is, while the dragged id, the saved
 * pre-drag order and the auto-scroll speed are cleared.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Tool

internal class DragEndHandler(
    private val draggingToolId: MutableState<String?>,
    private val snapshotBeforeDrag: MutableState<List<Tool>?>,
    private val autoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingToolId.value = null
        snapshotBeforeDrag.value = null
        autoScrollSpeed.floatValue = 0f
    }
}
