/*
 * Maps a list index to a content type, and every index yields null. Reading the item first still
 * throws for an index outside the list.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.SavedSelectionUiItem

class SavedSelectionsItemTypeFunction(
    private val items: List<SavedSelectionUiItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
