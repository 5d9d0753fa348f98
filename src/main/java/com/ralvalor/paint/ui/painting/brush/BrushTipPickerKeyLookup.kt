package com.ralvalor.paint.ui.painting.brush

// Resolves the grid key for a position by applying the key function to the item there.
class BrushTipPickerKeyLookup(
	val key: Function1<BrushTipItem, Any>,
	val items: List<BrushTipItem>,
	): Function1<Int, Any> {
	/**
	 * Keys must be unique across items; index must lie within items.
	 */
	override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
