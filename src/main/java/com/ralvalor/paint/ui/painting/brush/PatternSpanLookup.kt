/*
 * Turns a per-item span function into an index lookup for the lazy grid, passing the span scope
 * straight through.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PatternSpanLookup(
    private val span: (LazyGridItemSpanScope, PatternItem) -> GridItemSpan,
    private val items: List<PatternItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
