/*
 * Tap callback for a category. Switching to a different category updates the local selection and
 * the view model's brush panel category, then leaves batch mode and clears the selected presets.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateBrushPanelCategory

internal class CategoryTapSelect(
    private val cat: String,
    private val vm: PaintViewModel,
    private val selectedCategory: MutableState<String>,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedPresets: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Tapping the category that is already selected does nothing, so a batch selection
        // survives it.
        if (selectedCategory.value != cat) {
            selectedCategory.value = cat
            updateBrushPanelCategory(vm, cat)
            isBatchMode.value = false
            selectedPresets.value = emptySet()
        }
    }
}

internal fun pinnedCategoryClick(
    cat: String, vm: PaintViewModel, selectedCategory: MutableState<String>, isBatchMode: MutableState<Boolean>,
    selectedPresets: MutableState<Set<String>>,
) = CategoryTapSelect(cat, vm, selectedCategory, isBatchMode, selectedPresets)
