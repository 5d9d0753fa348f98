/*
 * Turns an item-based contentType lambda into the index-based callback a lazy grid asks for by
 * looking up each preset.
 */
package com.ralvalor.paint.ui.painting.brush

import com.ralvalor.paint.core.BrushPresetInfo

/** 预设网格 items contentType */
internal class BrushPanelGridItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<BrushPresetInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
