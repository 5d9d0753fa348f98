package com.ralvalor.paint.ui.painting.panels

// Default content type for list items: every item maps to null.
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
