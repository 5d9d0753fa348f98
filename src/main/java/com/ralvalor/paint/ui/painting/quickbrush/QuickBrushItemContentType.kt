/*
 * Maps a list position to a content type by applying the supplied function to the preset at that
 * position.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo

// LazyList content-type lambda：按索引取出预设后交给 contentType 函数。
private class QuickBrushItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<BrushPresetInfo>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and a null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
