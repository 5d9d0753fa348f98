/*
 * Sorts gradient stops from lowest to highest pos, treating equal positions as equal.
 */
package com.ralvalor.paint.ui.painting.panels

import kotlin.comparisons.compareValues

class StopPosComparatorTwo : Comparator<EditableStop> {
    override fun compare(a: EditableStop, b: EditableStop): Int = compareValues(a.pos, b.pos)
}
