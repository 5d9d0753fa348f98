/*
 * Adapts a per-template span function to the index-based form a lazy grid calls, looking up the
 * template by index first.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.ralvalor.paint.model.CanvasTemplate

class GridSpanAdapter(
    private val span: (LazyGridItemSpanScope, CanvasTemplate) -> GridItemSpan,
    private val items: List<CanvasTemplate>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The parameter named span is the span scope, so this.span is needed to reach the stored
     * function it shadows.
     */
    override fun invoke(span: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(span, items[index])
    }
}
