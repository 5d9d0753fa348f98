/*
 * Converts an action-based content-type function into an index lookup, calling contentType on the
 * action at items[index].
 */
package com.ralvalor.paint.ui.painting

import com.ralvalor.paint.model.CanvasEditAction

@Suppress("UNCHECKED_CAST")
class CanvasEditMenuContentTypeAt2(
    private val contentType: (CanvasEditAction) -> Any,
    private val items: List<CanvasEditAction>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
