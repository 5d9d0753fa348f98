package com.ralvalor.paint.ui.create

// Maps a list index to the key of the item at that index.
class CategoryPickerKeyAdapter(
    private val key: ((String) -> Any),
    private val items: List<String>,
) : ((Int) -> Any) {
    /**
     * index must be within items, else List.get throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
