package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Resolves the grid span for a position by applying the span function to the item there.
class BrushTipPickerSpanLookup(
	val span: Function2<LazyGridItemSpanScope, BrushTipItem, GridItemSpan>,
	val items: List<BrushTipItem>,
	): Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
	/**
	 * The scope is passed through unchanged, so span can read maxLineSpan; index must be a valid
	 * position in items.
	 */
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, items.get(index))
}
