package com.ralvalor.paint.ui.painting.quickaction

import com.ralvalor.paint.model.QuickAction

internal class ItemsIndexedContentType(
    private val items: List<QuickAction>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An index past the end throws IndexOutOfBoundsException instead of returning null.
        items[index]
        return null
    }
}
