package com.ralvalor.paint.ui.painting.layers

import com.ralvalor.paint.core.PaintViewModel

/** Item key: applies [key] to the row at the given position. */
class LayerItemKey(
    private val key: (Int, PaintViewModel.LayerUiState) -> Any,
    private val items: List<PaintViewModel.LayerUiState>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
