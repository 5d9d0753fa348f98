package com.ralvalor.paint.ui.create

// Maps a list index to the content type of the item at that index.
class CategoryPickerContentTypeAdapter(
    private val contentType: ((String) -> Any?),
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key adapter; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
