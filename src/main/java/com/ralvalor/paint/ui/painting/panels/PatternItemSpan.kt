package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import java.io.File

/** Maps a grid index to the span computed for the file at that position. */
internal class PatternItemSpan(
    private val span: (LazyGridItemSpanScope, File) -> GridItemSpan,
    private val items: List<File>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index must lie within items, the same list the grid counts, or this lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
