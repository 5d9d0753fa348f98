/*
 * Turns a per-item span lambda into the lazy grid's index-based span callback. The span scope is
 * passed through unchanged, together with the preset found at that index.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.ralvalor.paint.core.BrushPresetInfo

/** 预设网格 items span 提供器 */
internal class BrushPanelGridItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<BrushPresetInfo>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
