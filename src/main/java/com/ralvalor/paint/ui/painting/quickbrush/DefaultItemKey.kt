/*
 * Key function that ignores its argument and always returns null.
 */
package com.ralvalor.paint.ui.painting.quickbrush

object DefaultItemKey : Function1<Any, Any?> {
  
  override fun invoke(it: Any): Any? = null
}
