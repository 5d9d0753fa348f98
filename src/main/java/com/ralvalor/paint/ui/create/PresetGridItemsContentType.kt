package com.ralvalor.paint.ui.create

/**
 * Maps a lazy-grid index to the content type of the item at that position.
 */
internal class PresetGridItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
