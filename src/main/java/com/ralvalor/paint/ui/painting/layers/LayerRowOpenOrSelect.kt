package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.cancelSoloIfSwitchingLayer
import com.ralvalor.paint.core.clearLayerSelection
import com.ralvalor.paint.core.setCurrentLayer

/**
 * Tap handler for a layer row. A tap on the current row opens its detail page; a tap on any other
 * row switches to that row.
 */
internal class LayerRowOpenOrSelect(
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
    private val onOpenDetail: (Int) -> Unit,
    private val revealedIndex: MutableState<Int?>,
    private val selectedIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        revealedIndex.value = null  // tapping the row closes any revealed action pane
        // Tapping an unselected row replaces the selection.
        if (layer.index !in vm.selectedLayerIndices) vm.clearLayerSelection()
        // Tapping the already-selected row opens its detail page; tapping another row
        // selects it and makes it the current layer.
        if (layer.index == selectedIndex.value) {
            onOpenDetail(layer.index)
        } else {
            // Runs before selectedIndex and the current layer change.
            vm.cancelSoloIfSwitchingLayer()
            selectedIndex.value = layer.index
            vm.setCurrentLayer(layer.index)
        }
    }
}
