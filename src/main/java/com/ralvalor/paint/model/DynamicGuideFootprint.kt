package com.ralvalor.paint.model

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Dirty/invalidation footprints for dynamic-guide reveal stamps, computed from the stamp
 * geometry without heap allocations.
 *
 * Accumulators are `[left, top, right, bottom]` int arrays; see [resetAcc] and [isEmptyAcc].
 */
object DynamicGuideFootprint {

    /**
     * Clips the segment [x1,y1]->[x2,y2] to the rect ([l], [t], [r], [b]) using the
     * Liang–Barsky slab method. Writes the clipped endpoints into [out] and returns true iff
     * part of the segment lies in the rect. Non-finite endpoints or an inverted rect yield false.
     */
    fun clipSegment(
        x1: Float, y1: Float, x2: Float, y2: Float,
        l: Float, t: Float, r: Float, b: Float,
        out: FloatArray,
    ): Boolean {
        if (!x1.isFinite() || !y1.isFinite() || !x2.isFinite() || !y2.isFinite()) return false
        // A zero-width or zero-height rect is still accepted; only an inverted one is rejected.
        if (r < l || b < t) return false
        // Doubles keep the q/p ratios and the interpolated endpoints precise on long segments.
        val ax = x1.toDouble(); val ay = y1.toDouble()
        val dx = x2.toDouble() - ax; val dy = y2.toDouble() - ay
        var tMin = 0.0; var tMax = 1.0
        // (p,q) pairs for the left, right, top and bottom edges.
        for (side in 0..3) {
            val p = when (side) { 0 -> -dx; 1 -> dx; 2 -> -dy; else -> dy }
            val q = when (side) { 0 -> ax - l; 1 -> r - ax; 2 -> ay - t; else -> b - ay }
            // A segment parallel to this edge misses if its start lies outside the edge. Otherwise
            // this edge puts no limit on t.
            if (p == 0.0) {
                if (q < 0.0) return false
            } else {
                val tt = q / p
                // When p < 0 the segment enters through this edge, which raises tMin. When p > 0
                // it leaves, which lowers tMax. Crossing limits mean a miss.
                if (p < 0.0) {
                    if (tt > tMax) return false
                    if (tt > tMin) tMin = tt
                } else {
                    if (tt < tMin) return false
                    if (tt < tMax) tMax = tt
                }
            }
        }
        out[0] = (ax + tMin * dx).toFloat(); out[1] = (ay + tMin * dy).toFloat()
        out[2] = (ax + tMax * dx).toFloat(); out[3] = (ay + tMax * dy).toFloat()
        return true
    }

    /**
     * Samples the segment (clipped to the grid bounds inflated by [pad]) about once per grid
     * cell and unions every probe rect that contains a hole into [acc]. [scratch] receives the
     * clipped segment. Returns true iff any probe hit a hole.
     */
    fun accumulateSegmentHoleHits(
        grid: HoleMaskGrid,
        x1: Float, y1: Float, x2: Float, y2: Float,
        pad: Float,
        acc: IntArray,
        scratch: FloatArray,
    ): Boolean {
        if (grid.isEmpty) return false
        // Clipping first caps the probe count by the grid size, even for huge segments.
        if (!clipSegment(x1, y1, x2, y2, -pad, -pad, grid.width + pad, grid.height + pad, scratch)) return false
        val cx1 = scratch[0]; val cy1 = scratch[1]; val cx2 = scratch[2]; val cy2 = scratch[3]
        val dx = cx2 - cx1; val dy = cy2 - cy1
        val len = hypot(dx, dy)
        val cell = grid.cell.toFloat()
        // For example, len 100 with cell 16 gives 7 steps and 8 probes about 14.3px apart. A
        // zero-length segment still gets 2 probes.
        val steps = max(1, ceil(len / cell).toInt())
        var any = false
        // Probes are at most one cell apart, so half a cell on each side covers the gap between
        // them. With pad 4 and cell 16, reach is 13px.
        val reach = pad + cell * 0.5f + EPSILON_PX
        var n = 0
        while (n <= steps) {
            val t = n.toFloat() / steps
            val px = dx * t + cx1; val py = t * dy + cy1
            val probeLeft = floor(px - reach).toInt()
            val probeTop = floor(py - reach).toInt()
            val probeRight = ceil(px + reach).toInt()
            val probeBottom = ceil(py + reach).toInt()
            if (grid.anyInRect(probeLeft, probeTop, probeRight, probeBottom)) {
                union(acc, probeLeft, probeTop, probeRight, probeBottom)
                any = true
            }
            n++
        }
        return any
    }

    /**
     * Unions the square stamp of half-size [half] centred at ([cx], [cy]) into [acc] if it
     * touches a hole in [grid]. Returns true iff it did.
     */
    fun accumulateBoxHoleHit(grid: HoleMaskGrid, cx: Float, cy: Float, half: Float, acc: IntArray): Boolean {
        if (grid.isEmpty) return false
        if (!cx.isFinite() || !cy.isFinite()) return false
        // Floor and ceil widen the box outward so it covers the fractional stamp.
        val l = floor((cx - half).toDouble()).toInt()
        val t = floor((cy - half).toDouble()).toInt()
        val r = ceil((cx + half).toDouble()).toInt()
        val b = ceil((cy + half).toDouble()).toInt()
        if (!grid.anyInRect(l, t, r, b)) return false
        union(acc, l, t, r, b)
        return true
    }

    /**
     * Conservative dirty rect for a segment against a single rect ([l], [t], [r], [b]): the
     * clipped run's bbox inflated by [pad] and clamped to the rect, unioned into [acc].
     * Returns false when the segment misses the rect or the result has no area.
     */
    fun accumulateSegmentRectHit(
        x1: Float, y1: Float, x2: Float, y2: Float,
        pad: Float,
        l: Float, t: Float, r: Float, b: Float,
        acc: IntArray,
        scratch: FloatArray,
    ): Boolean {
        if (!clipSegment(x1, y1, x2, y2, l - pad, t - pad, r + pad, b + pad, scratch)) return false
        // scratch holds the clipped run; inflate it by pad, then clamp to the rect.
        val hl = max(l, min(scratch[0], scratch[2]) - pad)
        val ht = max(t, min(scratch[1], scratch[3]) - pad)
        val hr = min(r, max(scratch[0], scratch[2]) + pad)
        val hb = min(b, max(scratch[1], scratch[3]) + pad)
        // The result can be empty, e.g. for a horizontal segment at y = t - pad, which clamps to
        // zero height.
        if (hr <= hl || hb <= ht) return false
        union(acc, kotlin.math.floor(hl.toDouble()).toInt(), kotlin.math.floor(ht.toDouble()).toInt(),
            kotlin.math.ceil(hr.toDouble()).toInt(), kotlin.math.ceil(hb.toDouble()).toInt())
        return true
    }

    /** Resets [acc] to the "empty" sentinel (min=MAX, max=MIN). */
    fun resetAcc(acc: IntArray) {
        // This sentinel makes the first union set every side, and isEmptyAcc stays true until
        // then.
        acc[0] = Int.MAX_VALUE; acc[1] = Int.MAX_VALUE
        acc[2] = Int.MIN_VALUE; acc[3] = Int.MIN_VALUE
    }

    /** True iff [acc] has no area (e.g. still the empty sentinel). */
    fun isEmptyAcc(acc: IntArray): Boolean = acc[0] >= acc[2] || acc[1] >= acc[3]

    /**
     * The union only ever grows [acc]; it never shrinks it.
     */
    private fun union(acc: IntArray, l: Int, t: Int, r: Int, b: Int) {
        if (l < acc[0]) acc[0] = l
        if (t < acc[1]) acc[1] = t
        if (r > acc[2]) acc[2] = r
        if (b > acc[3]) acc[3] = b
    }

    /** Extra probe reach (px) added to each sampled point to cover float rounding. */
    private const val EPSILON_PX = 1f
}
