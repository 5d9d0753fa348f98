package com.ralvalor.paint.ui.create

/**
 * Maps an index to the key of the item at that index.
 */
internal class PresetGridItemsKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
