/*
 * Turns a list index into an item key by applying key to items[index].
 */
package com.ralvalor.paint.ui.painting.panels

internal class CategoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
