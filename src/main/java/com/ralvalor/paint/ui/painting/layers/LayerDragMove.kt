/*
 * Serves as a layer row's drag-move callback: each pointer position passed to invoke goes to
 * updateDragPos with the view model, row lists, measured geometry and drag state holders stored at
 * construction. LayerDragStart calls updateDragPos with this same argument order for the start
 * point, so the first drop target and every later one come from one routine.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density

import com.ralvalor.paint.core.PaintViewModel

/** Drag-move callback of a layer row: forwards each pointer move to [updateDragPos]. */
internal class LayerDragMove(
    private val displayList: List<PaintViewModel.LayerUiState>,
    private val vm: PaintViewModel,
    private val density: Density,
    private val listState: LazyListState,
    private val rowPx: Int,
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val displayRows: List<PaintViewModel.LayerUiState>,
    private val draggingFrom: MutableIntState,
    private val dragFingerX: MutableFloatState,
    private val dragFingerY: MutableFloatState,
    private val listLeft: MutableFloatState,
    private val listWidth: MutableFloatState,
    private val dragOver: MutableState<Pair<Int, DropMode>?>,
    private val dragTargetIdx: MutableIntState,
    private val listTop: MutableFloatState,
    private val previewDropIdx: MutableIntState,
) : (Float, Float) -> Unit {
    /**
     * moveX and moveY fill the slots where LayerDragStart passes the start finger position, so
     * they are positions, not deltas.
     */
    override fun invoke(moveX: Float, moveY: Float) {
        // Positional and ambiguous by type: displayList and displayRows, the three MutableIntState
        // holders and the five MutableFloatState holders must stay in updateDragPos's parameter
        // order.
        updateDragPos(
            displayList, vm, density, listState, rowPx, rowBounds, displayRows,
            draggingFrom, dragFingerX, dragFingerY, listLeft, listWidth,
            dragOver, dragTargetIdx, listTop, previewDropIdx,
            moveX, moveY
        )
    }
}
