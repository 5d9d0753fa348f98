/*
 * Turns a per-action key function into an index-based lookup for a lazy list, reading
 * items[index].
 */
package com.ralvalor.paint.ui.painting

import com.ralvalor.paint.model.CanvasEditAction

@Suppress("UNCHECKED_CAST")
class CanvasEditMenuKeyAt(private val key: (CanvasEditAction) -> Any, private val items: List<CanvasEditAction>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
