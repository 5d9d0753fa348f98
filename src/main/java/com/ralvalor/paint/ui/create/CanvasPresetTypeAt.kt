package com.ralvalor.paint.ui.create

/**
 * Maps an item index to the content type of the preset at that index.
 */
internal class CanvasPresetTypeAt(
    private val contentType: (CanvasPresetItem) -> Any?,
    private val items: List<CanvasPresetItem>
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
