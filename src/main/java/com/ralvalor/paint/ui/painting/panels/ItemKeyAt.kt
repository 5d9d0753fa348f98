package com.ralvalor.paint.ui.painting.panels

// Maps a list index to the key of the item at that index.
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
