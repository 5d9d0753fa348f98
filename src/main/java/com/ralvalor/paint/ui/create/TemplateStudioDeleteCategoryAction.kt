/*
 * Click callback that stores its category in nullable state as the category chosen for deletion.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

class TemplateStudioDeleteCategoryAction(
    private val cat: String,
    private val categoryToDelete: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        categoryToDelete.value = cat
    }
}
