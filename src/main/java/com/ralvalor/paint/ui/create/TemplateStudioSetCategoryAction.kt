/*
 * Click callback that writes its fixed category into the selected-category state, replacing any
 * earlier choice.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

class TemplateStudioSetCategoryAction(
    private val cat: String,
    private val selectedCategory: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
