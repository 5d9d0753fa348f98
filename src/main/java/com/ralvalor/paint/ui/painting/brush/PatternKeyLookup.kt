package com.ralvalor.paint.ui.painting.brush

/**
 * Maps a grid index to the key of the pattern item at that index.
 */
class PatternKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<PatternItem>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and keys must be unique, since Compose grids reject
     * duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
