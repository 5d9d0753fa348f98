package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.clearLayerSelection

/** Drag-start callback of a layer row: closes any revealed row, makes sure the dragged layer is
 *  selected, resolves the dragged group, computes the row-anchored finger offsets, publishes the
 *  drag state on the view model and calls [updateDragPos] for the initial target. */
internal class LayerDragStart(
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val displayRows: List<PaintViewModel.LayerUiState>,
    private val rowPx: Int,
    private val density: Density,
    private val revealedIndex: MutableState<Int?>,
    private val draggingFrom: MutableIntState,
    private val dragStartX: MutableFloatState,
    private val dragStartY: MutableFloatState,
    private val listTop: MutableFloatState,
    private val listLeft: MutableFloatState,
    private val listWidth: MutableFloatState,
    private val displayList: List<PaintViewModel.LayerUiState>,
    private val listState: LazyListState,
    private val dragFingerX: MutableFloatState,
    private val dragFingerY: MutableFloatState,
    private val dragOver: MutableState<Pair<Int, DropMode>?>,
    private val dragTargetIdx: MutableIntState,
    private val previewDropIdx: MutableIntState,
) : (Float, Float) -> Unit {
    override fun invoke(startX: Float, startY: Float) {
        revealedIndex.value = null
        // Dragging an unselected row swaps the selection to just it.
        if (layer.index !in vm.selectedLayerIndices) vm.clearLayerSelection()
        draggingFrom.intValue = layer.index
        dragStartX.floatValue = startX
        dragStartY.floatValue = startY
        // The dragged group is the selected rows above index 0 when several are selected,
        // else just this row.
        val isGroup = layer.index in vm.selectedLayerIndices && vm.selectedLayerIndices.size > 1
        // Index 0 is dropped even when it is the dragged row, and the result is sorted ascending.
        // Example: selection {0, 2, 5}, dragging 2 → groupIndices [2, 5], groupCount 2.
        val groupIndices = if (isGroup) vm.selectedLayerIndices.filter { it > 0 }.sorted() else listOf(layer.index)
        // Selected indices with no matching layer add no id, so groupIds can hold fewer entries
        // than groupCount.
        val groupIds = vm.layers.filter { it.index in groupIndices }.map { it.id }.toSet()
        // The dragged row's top edge: its measured bounds, or its position in the list as a fallback.
        val captureTop = rowBounds[layer.index]?.first
            ?: (listTop.floatValue + displayRows.indexOfFirst { it.index == layer.index }.coerceAtLeast(0) * rowPx)
        // The upper bound is at least 1 so the clamp range stays valid while the width is
        // unmeasured. Example: startX 350, listLeft 40, width 300 → dxRow 300.
        val dxRow = (startX - listLeft.floatValue).coerceIn(0f, listWidth.floatValue.coerceAtLeast(1f))
        // Finger offset inside the row, kept within one row height. Example: captureTop 200,
        // startY 230, rowPx 56 → dyRow 30.
        val dyRow = (startY - captureTop).coerceIn(0f, rowPx.toFloat())
        // Start from the finger position and clear any previous drop's settle state.
        vm.layerDragFingerX = startX; vm.layerDragFingerY = startY
        vm.isLayerDragSettling = false
        vm.isLayerDragGroupSettle = false
        vm.layerDragSettleTo = null
        vm.layerDragSettleFrom = null
        // Published only after the settle fields are reset, so the new drag never carries an old
        // target.
        vm.activeLayerDrag = PaintViewModel.LayerDragState(
            layer = layer,
            groupIds = groupIds,
            isGroup = isGroup,
            groupCount = groupIndices.size,
            fingerX = startX,
            fingerY = startY,
            dxRow = dxRow,
            dyRow = dyRow,
            // Fall back to 280dp if the list width has not been measured yet.
            w = if (listWidth.floatValue > 0f) listWidth.floatValue else with(density) { 280.dp.toPx() },
            rowPx = rowPx.toFloat(),
        )
        // Resolve the initial drop target for the start position.
        updateDragPos(
            displayList, vm, density, listState, rowPx, rowBounds, displayRows,
            draggingFrom, dragFingerX, dragFingerY, listLeft, listWidth,
            dragOver, dragTargetIdx, listTop, previewDropIdx,
            startX, startY
        )
    }
}
