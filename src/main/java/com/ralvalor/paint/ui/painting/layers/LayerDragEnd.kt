/*
 * Serves as a layer row's drag-end callback: a no-argument function object that stores the view
 * model, the row lists, the measured geometry and the drag's mutable state holders, and hands all
 * of them to endDrag when invoked. The holders are stored as references, so endDrag reads their
 * values at the moment the drag ends, not at construction.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density

import com.ralvalor.paint.core.PaintViewModel

/** Drag-end callback of a layer row: delegates to [endDrag]. */
internal class LayerDragEnd(
    private val vm: PaintViewModel,
    private val displayRows: List<PaintViewModel.LayerUiState>,
    private val density: Density,
    private val collapsedGroupNames: Set<String>,
    private val listState: LazyListState,
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val rowPx: Int,
    private val draggingFrom: MutableIntState,
    private val dragTargetIdx: MutableIntState,
    private val dragOver: MutableState<Pair<Int, DropMode>?>,
    private val dragFingerX: MutableFloatState,
    private val listLeft: MutableFloatState,
    private val dragFingerY: MutableFloatState,
    private val listTop: MutableFloatState,
    private val dragStartX: MutableFloatState,
    private val previewDropIdx: MutableIntState,
    private val dragStartY: MutableFloatState,
) : () -> Unit {
    /**
     * Takes no arguments, so any final position reaches endDrag only through stored holders such
     * as dragFingerX and dragFingerY.
     */
    override fun invoke() {
        // Arguments are positional and the six MutableFloatState holders share one type, so
        // swapping two would still compile; keep this order aligned with endDrag's parameters.
        endDrag(
            vm, displayRows, density, collapsedGroupNames, listState, rowBounds, rowPx,
            draggingFrom, dragTargetIdx, dragOver,
            dragFingerX, listLeft, dragFingerY, listTop,
            dragStartX, previewDropIdx, dragStartY
        )
    }
}
