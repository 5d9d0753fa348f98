package com.ralvalor.paint.ui.create

// Default content type for list items: none.
object CategoryPickerDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
