/*
 * Click callback that stores its category in nullable state as the category chosen for renaming.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

class TemplateStudioRenameCategoryAction(
    private val cat: String,
    private val categoryToRename: MutableState<String?>,
) : (() -> Unit) {
    override fun invoke() {
        categoryToRename.value = cat
    }
}
