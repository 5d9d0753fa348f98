/*
 * Returns null as the content type for every item, whatever is passed in.
 */
package com.ralvalor.paint.ui.painting

@Suppress("UNCHECKED_CAST")
object CanvasEditMenuNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
