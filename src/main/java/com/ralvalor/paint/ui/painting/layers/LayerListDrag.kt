package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.clearLayerSelection
import com.ralvalor.paint.core.moveLayerTo
import kotlinx.coroutines.CoroutineScope

// The layer list's drag and drop: the row under the finger and where the dragged rows land.
// Positions (fingers, rows, the list) are all in root coordinates.

/** One row of the layer panel's list. */
typealias LayerPanelRow = PaintViewModel.LayerUiState

/** Where a dragged row lands: above or below the row under the finger, or into the group there. */
enum class DropMode { Above, Below, OnGroup }

internal fun setRevealedIndex(revealedIndex: MutableState<Int?>, value: Int?) { revealedIndex.value = value }
internal fun draggedRowIndex(draggingFrom: MutableIntState): Int = draggingFrom.intValue
internal fun listLeftPx(listLeft: MutableFloatState): Float = listLeft.floatValue
internal fun listTopPx(listTop: MutableFloatState): Float = listTop.floatValue

/** Press feedback of the background row. */
internal fun layerRowBackgroundPress(
    coroutineScope: CoroutineScope,
    rowInteraction: MutableInteractionSource,
): suspend PressGestureScope.(Offset) -> Unit = { layerRowPressGesture(coroutineScope, rowInteraction, it) }

/** The end of the layer at [index]'s group (or of the layer alone): the first later index no deeper than it. */
private fun subtreeEnd(layers: List<PaintViewModel.LayerUiState>, index: Int): Int {
    var end = index + 1
    while (end < layers.size && layers[end].depth > layers[index].depth) end++
    return end
}

/**
 * Follows the finger to ([fx], [fy]): the row under it and the drop mode (a group's middle half
 * takes the row into the group, else the upper half drops above and the lower half below).
 */
internal fun updateDragPos(
    displayList: List<PaintViewModel.LayerUiState>,
    vm: PaintViewModel,
    density: Density,
    listState: LazyListState,
    rowPx: Int,
    rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    displayRows: List<PaintViewModel.LayerUiState>,
    draggingFrom: MutableIntState,
    dragFingerX: MutableFloatState,
    dragFingerY: MutableFloatState,
    listLeft: MutableFloatState,
    listWidth: MutableFloatState,
    dragOver: MutableState<Pair<Int, DropMode>?>,
    dragTargetIdx: MutableIntState,
    listTop: MutableFloatState,
    previewDropIdx: MutableIntState,
    fx: Float,
    fy: Float,
) {
    dragFingerX.floatValue = fx
    dragFingerY.floatValue = fy
    vm.layerDragFingerX = fx
    vm.layerDragFingerY = fy
    // The row whose recorded bounds hold the finger; rows not laid out yet fall back to their
    // place below the list's first visible row.
    val fallbackPos = listState.firstVisibleItemIndex + ((fy - listTop.floatValue) / rowPx).toInt()
    val pos = displayRows.indexOfFirst { r -> rowBounds[r.index]?.let { fy >= it.first && fy < it.second } == true }
        .takeIf { it >= 0 } ?: fallbackPos.takeIf { fy >= listTop.floatValue && it in displayRows.indices } ?: -1
    val hit = displayRows.getOrNull(pos)
    if (hit == null || hit.index == draggingFrom.intValue) {
        dragOver.value = null
        dragTargetIdx.intValue = -1
        previewDropIdx.intValue = -1
        return
    }
    val top = rowBounds[hit.index]?.first ?: (listTop.floatValue + (pos - listState.firstVisibleItemIndex) * rowPx)
    val bottom = rowBounds[hit.index]?.second ?: (top + rowPx)
    val rel = ((fy - top) / (bottom - top).coerceAtLeast(1f)).coerceIn(0f, 1f)
    val mode = when {
        hit.isGroup && rel >= 0.25f && rel <= 0.75f -> DropMode.OnGroup
        rel < 0.5f -> DropMode.Above
        else -> DropMode.Below
    }
    dragOver.value = hit.index to mode
    dragTargetIdx.intValue = hit.index
    previewDropIdx.intValue = if (mode == DropMode.Below) pos + 1 else pos
}

/**
 * Drops the dragged rows where [updateDragPos] last pointed: above or below that row at its
 * level, or on top of a group's layers (into it; below an open group's row is the same). Several
 * selected rows keep their order. The floating card then settles onto the drop row (or back).
 */
internal fun endDrag(
    vm: PaintViewModel,
    displayRows: List<PaintViewModel.LayerUiState>,
    density: Density,
    collapsedGroupNames: Set<String>,
    listState: LazyListState,
    rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    rowPx: Int,
    draggingFrom: MutableIntState,
    dragTargetIdx: MutableIntState,
    dragOver: MutableState<Pair<Int, DropMode>?>,
    dragFingerX: MutableFloatState,
    listLeft: MutableFloatState,
    dragFingerY: MutableFloatState,
    listTop: MutableFloatState,
    dragStartX: MutableFloatState,
    previewDropIdx: MutableIntState,
    dragStartY: MutableFloatState,
) {
    val from = draggingFrom.intValue
    if (from < 0) return
    val over = dragOver.value
    draggingFrom.intValue = -1
    dragOver.value = null
    dragTargetIdx.intValue = -1
    previewDropIdx.intValue = -1
    val drag = vm.activeLayerDrag
    val target = over?.let { vm.layers.getOrNull(it.first) }
    if (target != null) {
        val mode = over.second
        val into = mode == DropMode.OnGroup || (mode == DropMode.Below && target.isGroup && target.name !in collapsedGroupNames)
        val ids = drag?.draggedIds?.takeIf { it.isNotEmpty() } ?: setOfNotNull(vm.layers.getOrNull(from)?.id)
        val moving = vm.layers.filter { it.id in ids && it.id != target.id }.let { l -> if (!into && mode == DropMode.Above) l.reversed() else l }
        for (m in moving) {
            val i = vm.layers.indexOfFirst { it.id == m.id }
            val t = vm.layers.indexOfFirst { it.id == target.id }
            if (i < 0 || t < 0) continue
            when {
                into -> vm.moveLayerTo(i, subtreeEnd(vm.layers, t), vm.layers[t].depth + 1)
                mode == DropMode.Above -> vm.moveLayerTo(i, subtreeEnd(vm.layers, t), vm.layers[t].depth)
                else -> vm.moveLayerTo(i, t, vm.layers[t].depth)
            }
        }
        vm.clearLayerSelection()
    }
    if (drag == null) return
    // The card flies from under the finger to the drop row (or back to where it came from).
    val landRow = target?.index ?: from
    val landTop = rowBounds[landRow]?.first ?: (dragStartY.floatValue - drag.grabOffsetY)
    vm.layerDragSettleFrom = Offset(dragFingerX.floatValue - drag.grabOffsetX, dragFingerY.floatValue - drag.grabOffsetY)
    vm.layerDragSettleTo = Offset(listLeft.floatValue, landTop)
    vm.isLayerDragGroupSettle = over?.second == DropMode.OnGroup
    vm.isLayerDragSettling = true
}
