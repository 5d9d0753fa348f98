/*
 * Adapts a key lambda taking an index and an item into a function taking only the index, by
 * looking the item up in the list.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.SavedSelectionUiItem

class SavedSelectionsItemKeyFunction(
    private val key: (Int, SavedSelectionUiItem) -> Any,
    private val items: List<SavedSelectionUiItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
