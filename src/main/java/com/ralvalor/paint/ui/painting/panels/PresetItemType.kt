/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.ralvalor.paint.ui.painting.panels

internal class PresetItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
