/*
 * Orders gradient stops by ascending pos; stops at equal positions compare as zero.
 */
package com.ralvalor.paint.ui.painting.panels

import kotlin.comparisons.compareValues

class StopPosComparatorOne : Comparator<EditableStop> {
    override fun compare(a: EditableStop, b: EditableStop): Int = compareValues(a.pos, b.pos)
}
