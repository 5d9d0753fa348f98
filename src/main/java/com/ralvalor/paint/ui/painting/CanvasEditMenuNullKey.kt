/*
 * Returns null as the key for every item and ignores its argument.
 */
package com.ralvalor.paint.ui.painting

@Suppress("UNCHECKED_CAST")
object CanvasEditMenuNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
