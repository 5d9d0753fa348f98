/*
 * Flow collector that, on a false emission while the panel shows the grid, saves the preset grid's
 * first visible index and offset under the selected category.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Save preset grid scroll position to ViewModel when the observed flag turns false (grid mode).
 */
internal class PresetGridScrollSaver(private val vm: PaintViewModel, private val presetGridScrollState: LazyGridState, private val selectedCategory: MutableState<String>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Because both collectors check brushPanelGridView, at most one of this and
        // PresetScrollSaver writes on a given emission.
        if (!value && vm.brushPanelGridView) {
            vm.saveCategoryPresetScroll(
                selectedCategory.value,
                presetGridScrollState.firstVisibleItemIndex,
                presetGridScrollState.firstVisibleItemScrollOffset,
                false
            )
        }
    }
}
