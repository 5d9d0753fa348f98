package com.ralvalor.paint.ui.painting.layers

import com.ralvalor.paint.core.PaintViewModel

/** Content type for every layer row: none. */
class LayerItemContentType(
    private val items: List<PaintViewModel.LayerUiState>,
) : (Int) -> Any? {
    /**
     * Always null. items[i] is evaluated only for its bounds check.
     */
    override fun invoke(i: Int): Any? = items[i]?.let { null }
}
