package com.ralvalor.paint.ui.create

/**
 * Maps an item index to the key of the preset at that index.
 */
internal class CanvasPresetKeyAt(
    private val key: (CanvasPresetItem) -> Any,
    private val items: List<CanvasPresetItem>
) : (Int) -> Any {
    /**
     * The lazy list needs unique keys, so key must differ per preset.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
