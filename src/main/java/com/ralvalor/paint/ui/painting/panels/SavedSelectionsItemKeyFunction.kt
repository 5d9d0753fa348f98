package com.ralvalor.paint.ui.painting.panels

/**
 * Maps a list index to the key given by the caller for that item.
 */
class SavedSelectionsItemKeyFunction(
    private val key: (Int, SavedSelection) -> Any,
    private val items: List<SavedSelection>,
) : (Int) -> Any {

    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
