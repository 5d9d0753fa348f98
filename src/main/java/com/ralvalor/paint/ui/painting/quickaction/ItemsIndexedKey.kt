/*
 * Supplies a lazy list key per position by passing the index and its item to key.
 */
package com.ralvalor.paint.ui.painting.quickaction

import com.ralvalor.paint.model.QuickAction

internal class ItemsIndexedKey(
    private val key: (index: Int, item: QuickAction) -> Any,
    private val items: List<QuickAction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
