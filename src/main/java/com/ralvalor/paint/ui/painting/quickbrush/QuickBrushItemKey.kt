package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo

// Item key lookup for the indexed quick brush list
internal class QuickBrushItemKey(
    private val key: (index: Int, item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    // LazyList key lambda：按索引取出预设后交给 key 函数。
    /**
     * Index must lie within items; the key function receives the preset itself.
     */
    constructor(key: (Any?) -> Any?, items: List<BrushPresetInfo>) : this({ _, item -> key(item) }, items)

    /**
     * An index outside items throws; the key gets both index and item.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
