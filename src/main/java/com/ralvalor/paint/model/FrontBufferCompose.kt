package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Pure geometry for composing the overlay (cursor boxes + snap guides) into
 * the front-buffer stroke packet.
 *
 * Coordinate spaces:
 *  - bmp = doc/bitmap pixels.
 *  - screen = view px; the two map through [CanvasPose].
 *
 * Everything here is plain IntArray/FloatArray/Float math and allocation-free.
 * Rect arrays are packed as (l, t, r, b) quadruples.
 */
object FrontBufferCompose {

    /**
     * Half a thousandth of a pixel. It absorbs float error at corners that land on whole pixels:
     * 10.0004 rounds in to 10, not 11.
     */
    private const val EPS = 0.001f

    /** Length of one guide chunk in view px. */
    const val GUIDE_CHUNK_PX: Float = 96f

    /** Upper bound on chunks per guide segment. */
    const val GUIDE_MAX_CHUNKS: Int = 24

    /** Stroke-box cap before boxes merge into the last slot. */
    const val MAX_PACKET_RECTS: Int = 80

    /** Selection footprint cap. */
    const val MAX_FOOTPRINT_RECTS: Int = 72

    /** Packet flag marking a footprint packet. */
    const val FLAG_FOOTPRINT: Int = 1

    // ---- pose gate ---------------------------------------------------------

    /**
     * True iff the doc→screen pose is an axis-aligned rect transform: rotation
     * within 0.05° of a multiple of 360 and both flip signs non-zero.
     */
    fun isAxisAligned(p: CanvasPose): Boolean {
        // Kotlin's % keeps the dividend's sign, so -30 % 360 is -30. Adding 360 gives 330, which
        // keeps r in [0, 360).
        var r = p.rotation % 360f
        if (r < 0f) r += 360f
        // Angles within 0.05° of either end of the range count as unrotated. For example, 359.97
        // and 0.03 both pass.
        val angled = r > 0.05f && r < 359.95f
        return !angled && p.signX != 0f && p.signY != 0f
    }

    /**
     * Doc rect → view-rect bounds (clamped to the screen) under an
     * axis-aligned pose. An EPS contraction keeps float dust at exact-integer
     * doc corners from widening the rect. Returns false if empty.
     */
    fun docInnerRect(p: CanvasPose, viewW: Int, viewH: Int, out: IntArray): Boolean {
        val s = p.scale
        // These are the bitmap corners (0,0) and (bmpW,bmpH) mapped to the screen. A negative sign
        // flips the order, so min/max below picks the edges.
        val ax = p.centerX + (0f - p.halfW) * s * p.signX
        val ay = p.centerY + (0f - p.halfH) * s * p.signY
        val bx = p.centerX + (p.bmpW - p.halfW) * s * p.signX
        val by = p.centerY + (p.bmpH - p.halfH) * s * p.signY
        // Rounding goes inward (ceil on the low edge, floor on the high edge), so the result stays
        // inside the doc. EPS stops 10.0004 from becoming 11.
        val l = ceil(min(ax, bx) - EPS).toInt().coerceAtLeast(0)
        val t = ceil(min(ay, by) - EPS).toInt().coerceAtLeast(0)
        val r = floor(max(ax, bx) + EPS).toInt().coerceAtMost(viewW)
        val b = floor(max(ay, by) + EPS).toInt().coerceAtMost(viewH)
        out[0] = l; out[1] = t; out[2] = r; out[3] = b
        return r > l && b > t
    }

    /**
     * View-rect → doc/bmp integer bounds, rounded outwards and clamped to the
     * bitmap. Writes zeros and returns false if the pose is degenerate or the
     * result is empty.
     */
    fun screenToBmpRect(
        p: CanvasPose, l: Int, t: Int, r: Int, b: Int, out: IntArray
    ): Boolean {
        val s = p.scale
        // Written as !(s > 0f) so that a NaN scale is also rejected.
        if (!(s > 0f) || p.signX == 0f || p.signY == 0f) {
            out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 0
            return false
        }
        // This inverts the forward map used in docInnerRect: doc = (screen - center) / (scale *
        // sign) + half.
        val xa = (l.toFloat() - p.centerX) / (s * p.signX) + p.halfW
        val xb = (r.toFloat() - p.centerX) / (s * p.signX) + p.halfW
        val ya = (t.toFloat() - p.centerY) / (s * p.signY) + p.halfH
        val yb = (b.toFloat() - p.centerY) / (s * p.signY) + p.halfH
        val minX = min(xa, xb); val maxX = max(xa, xb)
        val minY = min(ya, yb); val maxY = max(ya, yb)
        // Rounding goes outward here, so every bitmap pixel the view rect touches is included.
        val nl = floor(minX).toInt().coerceIn(0, p.bmpW)
        val nt = floor(minY).toInt().coerceIn(0, p.bmpH)
        val nr = ceil(maxX).toInt().coerceIn(0, p.bmpW)
        val nb = ceil(maxY).toInt().coerceIn(0, p.bmpH)
        if (nr <= nl || nb <= nt) {
            out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 0
            return false
        }
        out[0] = nl; out[1] = nt; out[2] = nr; out[3] = nb
        return true
    }

    // ---- rect math ---------------------------------------------------------

    /** Append a pixel-integer box, clamped to [0,viewW]×[0,viewH]; returns the
     *  new rect count. At cap, union-merges into the last slot so coverage only
     *  ever grows. Empty boxes are skipped. */
    fun appendBox(
        rects: IntArray, count: Int, cap: Int, l: Int, t: Int, r: Int, b: Int,
        viewW: Int, viewH: Int,
    ): Int {
        val nl = l.coerceAtLeast(0)
        val nt = t.coerceAtLeast(0)
        val nr = r.coerceAtMost(viewW)
        val nb = b.coerceAtMost(viewH)
        // Clamping can empty a box that lies entirely off-screen. Such a box is dropped without
        // using a slot.
        if (nr <= nl || nb <= nt) return count
        if (count < cap) {
            val i = count * 4
            rects[i] = nl; rects[i + 1] = nt; rects[i + 2] = nr; rects[i + 3] = nb
            return count + 1
        }
        // With cap 0 there is no last slot, so the box is lost.
        if (count > 0) {
            val i = (count - 1) * 4
            if (nl < rects[i]) rects[i] = nl
            if (nt < rects[i + 1]) rects[i + 1] = nt
            if (nr > rects[i + 2]) rects[i + 2] = nr
            if (nb > rects[i + 3]) rects[i + 3] = nb
        }
        return count
    }

    /** Cursor boxes (main cursor ± symmetry mirrors): squares of half-size
     *  [half] around each center. Non-finite centers are dropped, not boxed. */
    fun appendCursorBoxes(
        x: Float, y: Float, half: Float,
        symX: FloatArray, symY: FloatArray, symCount: Int,
        viewW: Int, viewH: Int,
        rects: IntArray, count: Int, cap: Int,
    ): Int {
        var c = count
        // abs(NaN) <= MAX_VALUE is false, so this one test rejects both NaN and ±infinity.
        if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) {
            c = appendBox(
                rects, c, cap,
                floor(x - half).toInt(), floor(y - half).toInt(),
                ceil(x + half).toInt(), ceil(y + half).toInt(),
                viewW, viewH,
            )
        }
        // Bounding by both array sizes keeps a symCount that is too large from indexing past the
        // end.
        val n = min(symCount, min(symX.size, symY.size))
        for (i in 0 until n) {
            val cx = symX[i]; val cy = symY[i]
            if (abs(cx) > Float.MAX_VALUE || abs(cy) > Float.MAX_VALUE) continue
            c = appendBox(
                rects, c, cap,
                floor(cx - half).toInt(), floor(cy - half).toInt(),
                ceil(cx + half).toInt(), ceil(cy + half).toInt(),
                viewW, viewH,
            )
        }
        return c
    }

    /**
     * Guide segment (x0, y0, x1, y1 at [off]) → view-clipped chunk boxes, each
     * padded by [linePad]. With [hasVp] a box of half-size [vpHalf] is added
     * around the vanishing point stored at off+4 / off+5.
     */
    fun appendGuideChunks(
        seg: FloatArray, off: Int, hasVp: Boolean, linePad: Float, vpHalf: Float,
        viewW: Int, viewH: Int,
        rects: IntArray, count: Int, cap: Int,
        scratch: FloatArray,
        chunkPx: Float = GUIDE_CHUNK_PX,
        maxChunks: Int = GUIDE_MAX_CHUNKS,
    ): Int {
        var c = count
        val x0 = seg[off]; val y0 = seg[off + 1]
        val x1 = seg[off + 2]; val y1 = seg[off + 3]
        // Clipping uses the view grown by linePad. A line just outside the edge still reaches the
        // screen once it is padded.
        val hit = DynamicGuideFootprint.clipSegment(
            x0, y0, x1, y1, -linePad, -linePad, viewW + linePad, viewH + linePad, scratch,
        )
        if (hit) {
            val cx0 = scratch[0]; val cy0 = scratch[1]
            val cx1 = scratch[2]; val cy1 = scratch[3]
            val dx = cx1 - cx0; val dy = cy1 - cy0
            // A segment 300 px long gives ceil(300/96) = 4 chunks. A zero-length segment gives 0,
            // which is raised to 1. A maxChunks of 0 or less also becomes 1. Small chunk boxes hug
            // a diagonal line far tighter than one bounding box would.
            val chunks = ceil(hypot(dx, dy) / chunkPx)
                .toInt().coerceIn(1, maxChunks.coerceAtLeast(1))
            for (i in 0 until chunks) {
                val tA = i.toFloat() / chunks
                val tB = (i + 1).toFloat() / chunks
                val ax = cx0 + dx * tA; val ay = cy0 + dy * tA
                // The last chunk ends exactly at the clipped endpoint.
                val bx = if (i == chunks - 1) cx1 else cx0 + dx * tB
                val by = if (i == chunks - 1) cy1 else cy0 + dy * tB
                c = appendBox(
                    rects, c, cap,
                    floor(min(ax, bx) - linePad).toInt(), floor(min(ay, by) - linePad).toInt(),
                    ceil(max(ax, bx) + linePad).toInt(), ceil(max(ay, by) + linePad).toInt(),
                    viewW, viewH,
                )
            }
        }
        if (hasVp) {
            val vx = seg[off + 4]; val vy = seg[off + 5]
            // The vanishing-point box is added only when the point is finite. It is independent of
            // whether the line itself hit the view.
            if (abs(vx) <= Float.MAX_VALUE && abs(vy) <= Float.MAX_VALUE) {
                return appendBox(
                    rects, c, cap,
                    floor(vx - vpHalf).toInt(), floor(vy - vpHalf).toInt(),
                    ceil(vx + vpHalf).toInt(), ceil(vy + vpHalf).toInt(),
                    viewW, viewH,
                )
            }
        }
        return c
    }

    /** Per-kind guide equality: the line kind compares 4 floats, the vp kind
     *  6; any other kind is equal once the kinds match. */
    fun sameGuide(
        kindA: Int, segA: FloatArray, kindB: Int, segB: FloatArray,
        lineKind: Int, vpKind: Int,
    ): Boolean {
        if (kindA != kindB) return false
        if (kindA == lineKind || kindA == vpKind) {
            // The vp kind also compares the vanishing point at indices 4 and 5. Both arrays must
            // hold at least n floats.
            val n = if (kindA == vpKind) 6 else 4
            for (i in 0 until n) if (segA[i] != segB[i]) return false
        }
        return true
    }

    /**
     * Boxes covering a cursor transition from state 0 to state 1: the main
     * cursor and each symmetry mirror get one box that unions its old and new
     * position. A side that is off or non-finite contributes nothing.
     */
    fun appendCursorTransitionBoxes(
        x0: Float, y0: Float, on0: Boolean, symX0: FloatArray, symY0: FloatArray, n0: Int,
        x1: Float, y1: Float, on1: Boolean, symX1: FloatArray, symY1: FloatArray, n1: Int,
        half: Float, viewW: Int, viewH: Int,
        rects: IntArray, count: Int, cap: Int,
    ): Int {
        var c = appendTipUnion(x0, y0, on0, x1, y1, on1, half, viewW, viewH, rects, count, cap)
        val count0 = n0.coerceAtMost(min(symX0.size, symY0.size))
        val count1 = n1.coerceAtMost(min(symX1.size, symY1.size))
        val n = max(count0, count1)
        for (i in 0 until n) {
            // A mirror whose cursor side is off, absent or non-finite counts as missing. It is
            // passed in as NaN with its flag false, so only the other side is boxed.
            val has0 = i < count0 && abs(symX0[i]) <= Float.MAX_VALUE &&
                abs(symY0[i]) <= Float.MAX_VALUE && on0
            val has1 = i < count1 && abs(symX1[i]) <= Float.MAX_VALUE &&
                abs(symY1[i]) <= Float.MAX_VALUE && on1
            val sx0 = if (has0) symX0[i] else Float.NaN
            val sy0 = if (has0) symY0[i] else Float.NaN
            val sx1 = if (has1) symX1[i] else Float.NaN
            val sy1 = if (has1) symY1[i] else Float.NaN
            c = appendTipUnion(sx0, sy0, has0, sx1, sy1, has1, half, viewW, viewH, rects, c, cap)
        }
        return c
    }

    /** One box covering both enabled, finite tip positions; nothing if neither. */
    private fun appendTipUnion(
        x0: Float, y0: Float, on0: Boolean, x1: Float, y1: Float, on1: Boolean, half: Float,
        viewW: Int, viewH: Int, rects: IntArray, count: Int, cap: Int,
    ): Int {
        if (on0 || on1) {
            var minX = Float.POSITIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            if (on0 && abs(x0) <= Float.MAX_VALUE && abs(y0) <= Float.MAX_VALUE) {
                minX = min(minX, x0 - half)
                minY = min(minY, y0 - half)
                maxX = max(maxX, x0 + half)
                maxY = max(maxY, y0 + half)
            }
            if (on1 && abs(x1) <= Float.MAX_VALUE && abs(y1) <= Float.MAX_VALUE) {
                minX = min(minX, x1 - half)
                minY = min(minY, y1 - half)
                maxX = max(maxX, x1 + half)
                maxY = max(maxY, y1 + half)
            }
            // This fails when neither side was finite and enabled. It also fails when half is 0 or
            // less, since the box then has no area and nothing is added.
            if (minX < maxX && minY < maxY) {
                return appendBox(
                    rects, count, cap,
                    floor(minX).toInt(), floor(minY).toInt(),
                    ceil(maxX).toInt(), ceil(maxY).toInt(),
                    viewW, viewH,
                )
            }
        }
        return count
    }

    /** Drops every rect at index ≥ [inkCount] that lies fully inside one of
     *  the first [inkCount] rects, compacting the rest; returns the new total. */
    fun dropContainedAfter(rects: IntArray, inkCount: Int, total: Int): Int {
        // When there are no ink rects, or nothing follows them, nothing is changed.
        if (inkCount <= 0 || total <= inkCount) return total
        var w = inkCount
        for (i in inkCount until total) {
            val i4 = i * 4
            val l = rects[i4]; val t = rects[i4 + 1]
            val r = rects[i4 + 2]; val b = rects[i4 + 3]
            var contained = false
            // Rects are tested only against the ink rects, never against each other, so duplicates
            // past inkCount both survive.
            for (k in 0 until inkCount) {
                val k4 = k * 4
                if (l >= rects[k4] && t >= rects[k4 + 1] &&
                    r <= rects[k4 + 2] && b <= rects[k4 + 3]
                ) {
                    contained = true
                    break
                }
            }
            if (contained) continue
            // w never exceeds i. Writing in place therefore never overwrites a rect that has not
            // been read yet.
            if (w != i) {
                val w4 = w * 4
                rects[w4] = l; rects[w4 + 1] = t; rects[w4 + 2] = r; rects[w4 + 3] = b
            }
            w++
        }
        return w
    }

    /** Each rect at index ≥ [inkCount] that overlaps one of the first
     *  [inkCount] rects is merged into the first such rect and removed; the
     *  rest are compacted. Returns the new total. */
    fun absorbOverlappingAfter(rects: IntArray, inkCount: Int, total: Int): Int {
        if (inkCount <= 0 || total <= inkCount) return total
        var w = inkCount
        for (i in inkCount until total) {
            val i4 = i * 4
            val l = rects[i4]; val t = rects[i4 + 1]
            val r = rects[i4 + 2]; val b = rects[i4 + 3]
            var absorbed = false
            for (k in 0 until inkCount) {
                val k4 = k * 4
                val kl = rects[k4]; val kt = rects[k4 + 1]
                val kr = rects[k4 + 2]; val kb = rects[k4 + 3]
                // Overlap is strict, so rects that only share an edge (r == kl) are not merged. A
                // grown ink rect can absorb later rects it previously missed.
                if (r <= kl || l >= kr || b <= kt || t >= kb) continue
                if (l < kl) rects[k4] = l
                if (t < kt) rects[k4 + 1] = t
                if (r > kr) rects[k4 + 2] = r
                if (b > kb) rects[k4 + 3] = b
                absorbed = true
                break
            }
            if (absorbed) continue
            if (w != i) {
                val w4 = w * 4
                rects[w4] = l; rects[w4 + 1] = t; rects[w4 + 2] = r; rects[w4 + 3] = b
            }
            w++
        }
        return w
    }

    /** Shelf packing in insertion order: rects fill shelves left→right, a new
     *  shelf starts when the next rect would pass [maxW]. Empty rects get
     *  (0,0). Writes each rect's origin to [outXY] and the packed size to
     *  [outWH]; false when a rect is wider than [maxW] or the shelves exceed
     *  [maxH]. */
    fun packShelves(
        rects: IntArray, count: Int, maxW: Int, maxH: Int,
        outXY: IntArray, outWH: IntArray,
    ): Boolean {
        var shelfY = 0
        var shelfH = 0
        var cursorX = 0
        var usedW = 0

        for (i in 0 until count) {
            val i4 = i * 4
            val w = rects[i4+2] - rects[i4]
            val h = rects[i4+3] - rects[i4+1]
            if (w <= 0 || h <= 0) {
                outXY[i * 2] = 0; outXY[i * 2 + 1] = 0; continue
            }
            if (w > maxW) {
                return false
            }
            // Because w <= maxW, the first rect on a new shelf always fits at cursorX 0.
            if (cursorX + w > maxW) {
                shelfY += shelfH; shelfH = 0; cursorX = 0
            }
            outXY[i * 2] = cursorX
            outXY[i * 2 + 1] = shelfY
            cursorX += w
            if (cursorX > usedW) usedW = cursorX
            if (h > shelfH) shelfH = h
        }

        // Height is checked only after every rect is placed. On false, outXY may already be partly
        // written.
        val usedH = shelfY + shelfH
        if (usedH > maxH) {
            return false
        }
        // If every rect is empty, the packed size is reported as 1×1, never 0.
        outWH[0] = usedW.coerceAtLeast(1)
        outWH[1] = usedH.coerceAtLeast(1)
        return true
    }
}
