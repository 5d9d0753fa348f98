/*
 * Builds a click handler for a brush category tab that switches the shown category, tells the view
 * model about it, and leaves batch selection mode with an empty selection; categoryTap only
 * constructs the handler.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateBrushPanelCategory

internal class CategoryTapAction(
    private val cat: String,
    private val vm: PaintViewModel,
    private val selectedCategory: MutableState<String>,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedPresets: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the category that is already shown does nothing, so an ongoing batch selection
        // survives a repeated tap.
        if (selectedCategory.value != cat) {
            selectedCategory.value = cat
            vm.updateBrushPanelCategory(cat)
            isBatchMode.value = false
            selectedPresets.value = emptySet()
        }
    }
}

internal fun categoryTap(
    cat: String, vm: PaintViewModel, selectedCategory: MutableState<String>, isBatchMode: MutableState<Boolean>,
    selectedPresets: MutableState<Set<String>>,
) = CategoryTapAction(cat, vm, selectedCategory, isBatchMode, selectedPresets)
