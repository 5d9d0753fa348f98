/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.ralvalor.paint.ui.painting.brush

class MoveBrushGroupItemKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
