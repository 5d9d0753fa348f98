/*
 * Click action that writes cat into the shared selectedCategory state, so readers of that state
 * recompose.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState

internal class CategorySelectAction(
    private val cat: JointCategory,
    private val selectedCategory: MutableState<JointCategory>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
