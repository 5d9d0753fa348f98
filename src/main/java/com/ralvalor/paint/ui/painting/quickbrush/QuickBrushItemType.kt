package com.ralvalor.paint.ui.painting.quickbrush

// Content type lookup for the indexed quick brush list; every item has no content type
internal class QuickBrushItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the bounds check, so bad indices still throw.
        items[index]
        return null
    }
}
