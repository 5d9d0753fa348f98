/*
 * Sorts brush presets by their value in the rank map, using map size plus index for presets
 * missing from it.
 */
package com.ralvalor.paint.core

internal class BrushPresetRankComparator(
    private val rank: Map<String, Int>,
) : Comparator<BrushPresetInfo> {
    override fun compare(
        o: BrushPresetInfo,
        o1: BrushPresetInfo,
    ): Int =
        compareValues(
            rank[o.name] ?: (rank.size + o.index),
            rank[o1.name] ?: (rank.size + o1.index),
        )
}
