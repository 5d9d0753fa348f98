/*
 * Maps a list index to the content type of the item at that position.
 */
package com.ralvalor.paint.ui.painting.panels

class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
