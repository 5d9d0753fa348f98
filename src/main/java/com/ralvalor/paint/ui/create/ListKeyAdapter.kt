/*
 * Resolves a list index to the key of the string at that index.
 */
package com.ralvalor.paint.ui.create

class ListKeyAdapter(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
