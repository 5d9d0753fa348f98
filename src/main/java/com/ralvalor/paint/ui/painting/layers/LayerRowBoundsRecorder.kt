/*
 * Callback that takes a row's top and bottom edges and stores them in the shared snapshot map,
 * keyed by layer index, so each re-layout overwrites that row's entry.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ralvalor.paint.core.PaintViewModel

/**
 * 按图层 index 登记行的 (top, bottom) 边界，供拖排做 y→index 命中。
 */
internal class LayerRowBoundsRecorder(
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val layer: PaintViewModel.LayerUiState,
) : (Float, Float) -> Unit {
    override fun invoke(top: Float, bottom: Float) {
        rowBounds[layer.index] = top to bottom
    }
}
