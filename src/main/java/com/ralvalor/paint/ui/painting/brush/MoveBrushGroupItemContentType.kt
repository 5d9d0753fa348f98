/*
 * Adapts a name-based content-type function to an index-based one by looking up items[index].
 */
package com.ralvalor.paint.ui.painting.brush

class MoveBrushGroupItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
