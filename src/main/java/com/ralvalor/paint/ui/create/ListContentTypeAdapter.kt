/*
 * Bridges an index to a content type for string lists, reading the item at that index first.
 */
package com.ralvalor.paint.ui.create

class ListContentTypeAdapter(
  private val contentType: (String) -> Any?,
  private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
