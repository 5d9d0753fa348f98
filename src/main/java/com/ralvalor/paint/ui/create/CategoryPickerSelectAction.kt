/*
 * Click callback that writes its fixed category into the shared selection state when invoked.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

class CategoryPickerSelectAction(
    private val cat: String,
    private val selected: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        selected.value = cat
    }
}
