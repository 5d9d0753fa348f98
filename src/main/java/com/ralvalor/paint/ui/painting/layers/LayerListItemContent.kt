/*
 * Renders one layer-list row. invoke reads the layer at position i, derives its tree-line flags
 * from the depths of the rows after it in displayList, and reads selection, reveal and drag flags
 * from the shared state holders and the view model. It then builds remembered callback objects for
 * reveal, bounds recording, drag, selection and rename. Each of these captures the same state
 * holders, so a change made by one is seen by the others and by every other row. Everything is
 * passed to LayerRow along with an animateItem modifier.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import com.ralvalor.paint.core.PaintViewModel

/** Content of a single entry in the layer list: derives the row state and wires the row callbacks. */
internal class LayerListItemContent(
    private val items: List<PaintViewModel.LayerUiState>,
    private val displayList: List<PaintViewModel.LayerUiState>,
    private val collapsedGroupNames: Set<String>,
    private val vm: PaintViewModel,
    private val displayRows: List<LayerPanelRow>,
    private val rowPx: Int,
    private val density: Density,
    private val listState: LazyListState,
    private val onOpenDetail: (Int) -> Unit,
    private val onRenameLayer: (Int, String) -> Unit,
    private val selectedIndexDelegate: MutableState<Int>,
    private val revealedIndexDelegate: MutableState<Int?>,
    private val dragOverDelegate: MutableState<Pair<Int, DropMode>?>,
    private val draggingFromDelegate: MutableIntState,
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val dragStartXDelegate: MutableFloatState,
    private val dragStartYDelegate: MutableFloatState,
    private val listTopDelegate: MutableFloatState,
    private val listLeftDelegate: MutableFloatState,
    private val listWidthDelegate: MutableFloatState,
    private val dragFingerXDelegate: MutableFloatState,
    private val dragFingerYDelegate: MutableFloatState,
    private val dragTargetIdxDelegate: MutableIntState,
    private val previewDropIdxDelegate: MutableIntState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val layer = items[i]
        // A following row at the same depth (before the subtree ends) means this row has a sibling below it.
        val hasChild: Boolean = run {
            // Top-level rows always get false. Example with depths 1, 2, 1 at i = 0: the depth-2
            // row is skipped and the next depth-1 row returns true, while depths 1, 0 return false
            // at the break.
            val r = if (layer.depth > 0) {
                run {
                    for (ni in (i + 1) until displayList.size) {
                        val n = displayList[ni]
                        if (n.depth < layer.depth) break
                        if (n.depth == layer.depth) return@run true
                    }
                    return@run false
                }
            } else false
            r
        }
        // For each depth d the scan stops at the first row shallower than d, and d is added when a row
        // at depth d comes first. For example, depth 3 followed by 3, 2 gives {2}, and the last row
        // gives an empty set.
        val openAncestorDepths: Set<Int> = run {
            // At depth 0 or 1 the range 1 until depth is empty, so no scan is needed.
            if (layer.depth <= 1) emptySet() else {
                val s = LinkedHashSet<Int>()
                for (d in 1 until layer.depth) {
                    for (ni in (i + 1) until displayList.size) {
                        val n = displayList[ni]
                        if (n.depth < d) break
                        if (n.depth == d) {
                            s.add(d)
                            break
                        }
                    }
                }
                s
            }
        }
        // Compares the layer's own index field, not the list position i.
        val isSel = layer.index == selectedIndexDelegate.value
        val isCollapsed = collapsedGroupNames.contains(layer.name)
        // A null reveal index means no row is revealed.
        val revealOpen = revealedIndexDelegate.value != null && layer.index == revealedIndexDelegate.value
        // Only the OnGroup drop mode marks this row as a group target. With no drag, the null
        // result becomes false through == true.
        val groupDropHere = dragOverDelegate.value?.let { it.first == layer.index && it.second == DropMode.OnGroup } == true
        // Dims the row if its id is among the dragged ids, if it is the drag source, or if the
        // source belongs to a selection of two or more and this row is also selected. For example,
        // selection {2, 5} dragged from 2 dims both 2 and 5, while selection {2} dims only 2.
        val dimForGroupMerge = (layer.id in (vm.activeLayerDrag?.draggedIds ?: emptySet()))
            || (draggingFromDelegate.intValue == layer.index)
            || (vm.selectedLayerIndices.contains(draggingFromDelegate.intValue) && vm.selectedLayerIndices.size > 1 && (layer.index in vm.selectedLayerIndices))
        // True for any selected row, even when it is the only one selected.
        val isMulti = vm.selectedLayerIndices.contains(layer.index)
        val itemSpring = spring<IntOffset>(
            dampingRatio = 0.85f,
            stiffness = 500f,
        )
        val itemFadeIn = tween<Float>(150)
        val itemFadeOut = tween<Float>(150)
        // animateItem is a LazyItemScope extension, hence the with(scope) block.
        val itemMod = with(scope) {
            Modifier.animateItem(
                fadeInSpec = itemFadeIn,
                placementSpec = itemSpring,
                fadeOutSpec = itemFadeOut,
            )
        }
        // The remember keys decide when a callback is rebuilt. The state holders are not keys, so
        // each callback keeps the holders it captured until a key changes.
        val onClearRev = remember(vm, layer) { LayerGroupToggleAction(vm, layer, revealedIndexDelegate) }
        val onReveal = remember(layer) { LayerRevealRowAction(layer, revealedIndexDelegate) }
        // Has no keys, so it is built once and kept while this item stays composed.
        val onHideReveal = remember { LayerRevealClearAction(revealedIndexDelegate) }
        val onRec = remember(layer) { LayerRowBoundsRecorder(rowBounds, layer) }
        val onDStart = remember(vm, layer, displayRows, rowPx, density, displayList, listState) {
            LayerDragStart(
                vm, layer, rowBounds, displayRows, rowPx, density, revealedIndexDelegate,
                draggingFromDelegate, dragStartXDelegate, dragStartYDelegate, listTopDelegate, listLeftDelegate, listWidthDelegate,
                displayList, listState, dragFingerXDelegate, dragFingerYDelegate, dragOverDelegate, dragTargetIdxDelegate,
                previewDropIdxDelegate,
            )
        }
        // Keyed without layer, so the same move handler is kept when only the row's layer changes.
        val onDMove = remember(displayList, vm, density, listState, rowPx, displayRows) {
            LayerDragMove(
                displayList, vm, density, listState, rowPx, rowBounds, displayRows, draggingFromDelegate,
                dragFingerXDelegate, dragFingerYDelegate, listLeftDelegate, listWidthDelegate, dragOverDelegate,
                dragTargetIdxDelegate, listTopDelegate, previewDropIdxDelegate,
            )
        }
        // Also keyed on collapsedGroupNames, so a collapse change rebuilds the end handler.
        val onDEnd = remember(vm, displayRows, density, collapsedGroupNames, listState, rowPx) {
            LayerDragEnd(
                vm, displayRows, density, collapsedGroupNames, listState, rowBounds, rowPx, draggingFromDelegate,
                dragTargetIdxDelegate, dragOverDelegate, dragFingerXDelegate, listLeftDelegate, dragFingerYDelegate,
                listTopDelegate, dragStartXDelegate, previewDropIdxDelegate, dragStartYDelegate,
            )
        }
        val onSel = remember(vm, layer, onOpenDetail) {
            LayerRowOpenOrSelect(vm, layer, onOpenDetail, revealedIndexDelegate, selectedIndexDelegate)
        }
        val onTapRev = remember(vm, layer) { LayerRowToggleSelection(vm, layer, revealedIndexDelegate) }
        LayerRow(
            vm = vm,
            layer = layer,
            isSel = isSel,
            isCollapsed = isCollapsed,
            onClearRev = onClearRev,
            revealOpen = revealOpen,
            onReveal = onReveal,
            onHideReveal = onHideReveal,
            onRec = onRec,
            onDStart = onDStart,
            onDMove = onDMove,
            onDEnd = onDEnd,
            groupDropHere = groupDropHere,
            dimForGroupMerge = dimForGroupMerge,
            onSel = onSel,
            onTapRev = onTapRev,
            isMulti = isMulti,
            onRenameLayer = onRenameLayer,
            itemMod = itemMod,
            hasChild = hasChild,
            openAncestorDepths = openAncestorDepths,
        )
    }
}
