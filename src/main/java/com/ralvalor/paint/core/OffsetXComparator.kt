package com.ralvalor.paint.core

import androidx.compose.ui.geometry.Offset

// Orders offsets by their x coordinate, as evaluatePressure's sort does.
internal class OffsetXComparator : Comparator<Offset> {
    /**
     * Only x is compared, so offsets with equal x compare as equal.
     */
    override fun compare(a: Offset, b: Offset): Int = compareValues(a.x, b.x)
}
