/*
 * Maps an index to the key of the item at that index.
 */
package com.ralvalor.paint.ui.create

internal class PresetPanelItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
