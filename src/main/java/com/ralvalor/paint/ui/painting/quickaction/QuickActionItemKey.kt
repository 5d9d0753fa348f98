/*
 * Turns a key function taking both index and item into the index-only key lookup that a lazy list
 * expects.
 */
package com.ralvalor.paint.ui.painting.quickaction

import com.ralvalor.paint.model.QuickAction

internal class QuickActionItemKey(
    private val key: (Int, QuickAction) -> Any?,
    private val items: List<QuickAction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
