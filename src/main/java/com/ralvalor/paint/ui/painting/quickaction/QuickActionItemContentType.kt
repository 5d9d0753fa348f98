package com.ralvalor.paint.ui.painting.quickaction

import com.ralvalor.paint.model.QuickAction

// Every item shares the same (null) content type.
internal class QuickActionItemContentType(
    private val items: List<QuickAction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, even though the item is not used.
        items[index]
        return null
    }
}
