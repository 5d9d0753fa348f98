/*
 * Saves the brush panel's UI state into the view model when the surrounding effect leaves
 * composition. It stores the selected category, the category strip's scroll position, the scroll
 * position of the visible preset layout and the detail index, then asks the view model to persist
 * them all.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel

internal class BrushPanelCategoryDispose(
    private val vm: PaintViewModel,
    private val categoryScrollState: LazyListState,
    private val presetGridScrollState: LazyGridState,
    private val presetScrollState: LazyListState,
    private val selectedCategoryDelegate: MutableState<String>,
    private val viewDelegate: MutableState<BrushView?>,
) : DisposableEffectResult {
    override fun dispose() {
        vm.brushPanelSelectedCategory = selectedCategoryDelegate.value
        vm.brushCategoryScrollIndex = categoryScrollState.firstVisibleItemIndex
        vm.brushCategoryScrollOffset = categoryScrollState.firstVisibleItemScrollOffset
        // Only the layout being shown, grid or list as set by the view model's grid flag, has a
        // scroll position worth saving.
        val activeScroll = if (vm.brushPanelGridView) {
            presetGridScrollState.firstVisibleItemIndex to presetGridScrollState.firstVisibleItemScrollOffset
        } else {
            presetScrollState.firstVisibleItemIndex to presetScrollState.firstVisibleItemScrollOffset
        }
        // The preset scroll position is keyed by the selected category's name.
        vm.saveCategoryPresetScroll(
            selectedCategoryDelegate.value,
            activeScroll.first,
            activeScroll.second,
            true,
        )
        // Null unless the panel is on a detail view.
        vm.brushPanelDetailIndex = (viewDelegate.value as? BrushView.Detail)?.index
        // Comes last, so everything assigned above is included.
        vm.persistBrushPanelState()
    }
}
