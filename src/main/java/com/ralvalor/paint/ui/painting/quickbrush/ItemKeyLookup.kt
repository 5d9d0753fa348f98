/*
 * Maps an index to the key computed for that list item.
 */
package com.ralvalor.paint.ui.painting.quickbrush

class ItemKeyLookup(private val key: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
  
  override fun invoke(idx: Int): Any? = key(items[idx])
}
