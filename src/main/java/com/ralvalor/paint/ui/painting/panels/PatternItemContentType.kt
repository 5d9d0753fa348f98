package com.ralvalor.paint.ui.painting.panels

import java.io.File

/** Maps a grid index to the content type of the file at that position. */
internal class PatternItemContentType(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    /**
     * index must address items, or this lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
