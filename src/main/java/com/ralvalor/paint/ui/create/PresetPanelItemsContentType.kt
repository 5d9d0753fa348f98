/*
 * Maps a lazy-list index to the content type of the item at that position.
 */
package com.ralvalor.paint.ui.create

internal class PresetPanelItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
