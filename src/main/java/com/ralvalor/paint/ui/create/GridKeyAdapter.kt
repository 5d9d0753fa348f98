/*
 * Maps a grid index to the key computed from the template there, so the key follows the item
 * rather than its position.
 */
package com.ralvalor.paint.ui.create

import com.ralvalor.paint.model.CanvasTemplate

class GridKeyAdapter(
    private val key: (CanvasTemplate) -> Any,
    private val items: List<CanvasTemplate>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
