package com.ralvalor.paint.ui.painting.brush

// Resolves the content type for a position by applying the content type function to the item there.
class BrushTipPickerContentType(
	val contentType: Function1<BrushTipItem, Any?>,
	val items: List<BrushTipItem>,
	): Function1<Int, Any?> {
	/**
	 * A null result is allowed; index must lie within items.
	 */
	override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
