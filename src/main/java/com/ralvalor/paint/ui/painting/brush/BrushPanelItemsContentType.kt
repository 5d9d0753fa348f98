/*
 * The same index-to-item contentType adapter, but over a list of items of any type rather than
 * presets.
 */
package com.ralvalor.paint.ui.painting.brush

/** LazyGrid items contentType：按索引取项后交给 contentType */
internal class BrushPanelItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
