package com.ralvalor.paint.ui.painting.quickbrush

// Item key lookup for the indexed quick brush list
internal class QuickBrushItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws; the key gets both index and item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
