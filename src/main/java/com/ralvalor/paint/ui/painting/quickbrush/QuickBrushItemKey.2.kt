package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo

// LazyList key lambda：按索引取出预设后交给 key 函数。
private class QuickBrushItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<BrushPresetInfo>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the key function receives the preset itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
