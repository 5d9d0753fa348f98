/*
 * A function object that ignores its argument and returns null for every item.
 */
package com.ralvalor.paint.ui.create

object GridNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
