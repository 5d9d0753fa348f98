/*
 * Orders items by their pos, treating each item as a CustomGradStop.
 */
package com.ralvalor.paint.ui.painting.layers

private class StopPosComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val left = o1 as CustomGradStop
        val right = o2 as CustomGradStop
        return compareValues(left.pos, right.pos)
    }
}
