/*
 * Returns null for any argument, whatever item it is given.
 */
package com.ralvalor.paint.ui.create

object ListNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
