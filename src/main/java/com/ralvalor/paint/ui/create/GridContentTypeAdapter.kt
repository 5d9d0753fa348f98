/*
 * Turns an index-based content-type lookup into a per-template one by fetching the template at
 * that index; an out-of-range index throws.
 */
package com.ralvalor.paint.ui.create

import com.ralvalor.paint.model.CanvasTemplate

class GridContentTypeAdapter(
  private val contentType: (CanvasTemplate) -> Any?,
  private val items: List<CanvasTemplate>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
