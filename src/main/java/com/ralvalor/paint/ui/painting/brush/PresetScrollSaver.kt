/*
 * Flow collector that, on a false emission while the panel is in list view, saves the preset
 * list's first visible index and offset under the selected category.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Save preset scroll position to ViewModel when the observed flag turns false (list mode).
 */
internal class PresetScrollSaver(private val vm: PaintViewModel, private val presetScrollState: LazyListState, private val selectedCategory: MutableState<String>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && !vm.brushPanelGridView) {
            // The category is read when the value is emitted, so the position is stored under
            // whichever category is selected at that moment.
            vm.saveCategoryPresetScroll(
                selectedCategory.value,
                presetScrollState.firstVisibleItemIndex,
                presetScrollState.firstVisibleItemScrollOffset,
                false
            )
        }
    }
}
