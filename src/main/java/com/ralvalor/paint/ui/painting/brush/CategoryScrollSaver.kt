/*
 * Flow collector that copies the category list's first visible index and pixel offset into the
 * view model on each false emission; true emissions change nothing.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import com.ralvalor.paint.core.PaintViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Save category scroll position to ViewModel when the observed flag turns false.
 */
internal class CategoryScrollSaver(private val vm: PaintViewModel, private val categoryScrollState: LazyListState) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            // Index and offset are stored as a pair, so a restore can return to the same first row
            // and partial scroll.
            vm.brushCategoryScrollIndex = categoryScrollState.firstVisibleItemIndex
            vm.brushCategoryScrollOffset = categoryScrollState.firstVisibleItemScrollOffset
        }
    }
}
