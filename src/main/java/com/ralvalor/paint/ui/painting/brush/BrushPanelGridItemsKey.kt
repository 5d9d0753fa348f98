/*
 * Turns an item-based key lambda into the index-based form by looking up the preset at each grid
 * index.
 */
package com.ralvalor.paint.ui.painting.brush

import com.ralvalor.paint.core.BrushPresetInfo

/** 预设网格 items key */
internal class BrushPanelGridItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<BrushPresetInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
