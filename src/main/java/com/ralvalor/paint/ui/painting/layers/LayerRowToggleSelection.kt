/*
 * Toggles one layer's membership in the view model's selection when a row invokes it as a
 * callback.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.toggleLayerSelection

internal class LayerRowToggleSelection(
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
    private val revealedIndex: MutableState<Int?>,
) : () -> Unit {
    /**
     * Unlike a plain tap, this does not clear the selection first.
     */
    override fun invoke() { revealedIndex.value = null; vm.toggleLayerSelection(layer.index) }
}
