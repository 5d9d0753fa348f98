package com.ralvalor.paint.ui.painting

// Default content type for list items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
