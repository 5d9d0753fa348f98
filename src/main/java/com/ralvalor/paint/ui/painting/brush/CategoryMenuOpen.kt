/*
 * Long-click callback for a pinned category; it only makes that category the menu target and
 * leaves drag and scroll state untouched.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState

internal class CategoryMenuOpen(private val cat: String, private val categoryMenuTarget: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        categoryMenuTarget.value = cat
    }
}

internal fun pinnedCategoryLongClick(cat: String, categoryMenuTarget: MutableState<String?>) = CategoryMenuOpen(cat, categoryMenuTarget)
