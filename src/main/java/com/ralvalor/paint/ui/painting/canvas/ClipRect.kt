package com.ralvalor.paint.ui.painting.canvas

/** Compact clip rectangle. */
data class ClipRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Zero or negative width or height counts as empty.
     */
    val isEmpty get() = left >= right || top >= bottom
    /**
     * Comparisons are strict, so rects that only share an edge do not intersect.
     */
    fun intersects(l: Float, t: Float, r: Float, b: Float) = right > l && left < r && bottom > t && top < b
    fun intersects(other: ClipRect) = intersects(other.left, other.top, other.right, other.bottom)

    /** Intersection of two rects, or `null` when they don't overlap. */
    fun intersect(other: ClipRect): ClipRect? {
        val nl = maxOf(left, other.left)
        val nt = maxOf(top, other.top)
        val nr = minOf(right, other.right)
        val nb = minOf(bottom, other.bottom)
        return if (nl < nr && nt < nb) ClipRect(nl, nt, nr, nb) else null
    }

    /**
     * Gives the bounding box of both rects. It covers any gap between them, and an empty rect
     * still extends it.
     */
    fun union(other: ClipRect) = ClipRect(
        minOf(left, other.left), minOf(top, other.top), maxOf(right, other.right), maxOf(bottom, other.bottom)
    )
}
