/*
 * Long-press callback for a category row: it ends any drag in progress, stops auto-scroll and then
 * makes this category the menu target.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class CategoryLongPressReset(
    private val cat: String,
    private val draggingCategory: MutableState<String?>,
    private val categoryAutoScrollSpeed: MutableFloatState,
    private val categoryMenuTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        draggingCategory.value = null
        categoryAutoScrollSpeed.floatValue = 0f
        // This is the same menu-target write as CategoryMenuOpen, made here after the drag state
        // has been cleared.
        categoryMenuTarget.value = cat
    }
}

internal fun categoryLongPress(
    cat: String, draggingCategory: MutableState<String?>, categoryAutoScrollSpeed: MutableFloatState,
    categoryMenuTarget: MutableState<String?>,
) = CategoryLongPressReset(cat, draggingCategory, categoryAutoScrollSpeed, categoryMenuTarget)
