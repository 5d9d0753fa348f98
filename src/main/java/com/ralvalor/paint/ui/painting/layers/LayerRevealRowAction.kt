/*
 * Callable as a no-argument function, it stores this row's layer index, not its display position,
 * through setRevealedIndex.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel

/** 将本行设为当前揭示行。 */
internal class LayerRevealRowAction(
    private val layer: PaintViewModel.LayerUiState,
    private val revealedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setRevealedIndex(revealedIndex, layer.index)
    }
}
