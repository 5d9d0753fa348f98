/*
 * Maps a list position to its preset and then to a content type through the supplied function.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import com.ralvalor.paint.core.BrushPresetInfo

// 同 QuickBrushItemContentType：预设列表的 content-type lambda，按索引取出预设后交给 contentType 函数。
private class QuickBrushPresetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<BrushPresetInfo>,
) : (Int) -> Any? {
    /**
     * Whatever contentType returns, including null, is passed straight back, and an out-of-range
     * index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
