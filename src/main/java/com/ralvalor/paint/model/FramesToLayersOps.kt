package com.ralvalor.paint.model

/** Layer-row helpers of the animation timeline. */
object FramesToLayersOps {
    /**
     * Indices of the layers inside collapsed groups. The lists run bottom to top, so a group's
     * children (deeper rows) come right before it; rows are walked from the top.
     */
    fun hiddenIndices(
        indices: List<Int>,
        depths: List<Int>,
        names: List<String>,
        isGroup: List<Boolean>,
        collapsed: Set<String>,
    ): Set<Int> {
        val out = HashSet<Int>()
        var hideBelowDepth = -1
        for (i in indices.indices.reversed()) {
            if (hideBelowDepth >= 0 && depths[i] > hideBelowDepth) { out += indices[i]; continue }
            hideBelowDepth = if (isGroup[i] && names[i] in collapsed) depths[i] else -1
        }
        return out
    }
}
