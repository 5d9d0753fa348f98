package com.ralvalor.paint.ui.painting.canvas

import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.UiClipSnapshot
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Computes the symmetric difference between two clip-rect sets, keyed by slot, as a list of
 * rectangles covering the areas where the two sets differ.
 */
internal fun clipDelta(
    oldBySlot: Map<Int, ClipRect>,
    newBySlot: Map<Int, ClipRect>,
): List<ClipRect> {
    val out = ArrayList<ClipRect>()
    // The key union keeps old keys first, then keys found only in the new map. This makes the
    // output order deterministic.
    for (slot in (oldBySlot.keys + newBySlot.keys)) {
        val a = oldBySlot[slot]
        val b = newBySlot[slot]
        when {
            a == null && b != null -> if (!b.isEmpty) out.add(b)
            a != null && b == null -> if (!a.isEmpty) out.add(a)
            a != null && b != null -> {
                // Identical on both sides — no delta.
                if (a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom) continue
                // No overlap: both rectangles are entirely part of the difference.
                val inter = a.intersect(b)
                if (inter == null || inter.isEmpty) {
                    if (!a.isEmpty) out.add(a)
                    if (!b.isEmpty) out.add(b)
                    continue
                }
                // Partial overlap: yield the strips by which each side sticks out of the
                // intersection; together they cover the symmetric difference.
                if (a.top < inter.top) ClipRect(a.left, a.top, a.right, inter.top).let { if (!it.isEmpty) out.add(it) }
                if (a.bottom > inter.bottom) ClipRect(a.left, inter.bottom, a.right, a.bottom).let { if (!it.isEmpty) out.add(it) }
                if (a.left < inter.left) ClipRect(a.left, inter.top, inter.left, inter.bottom).let { if (!it.isEmpty) out.add(it) }
                if (a.right > inter.right) ClipRect(inter.right, inter.top, a.right, inter.bottom).let { if (!it.isEmpty) out.add(it) }
                if (b.top < inter.top) ClipRect(b.left, b.top, b.right, inter.top).let { if (!it.isEmpty) out.add(it) }
                if (b.bottom > inter.bottom) ClipRect(b.left, inter.bottom, b.right, b.bottom).let { if (!it.isEmpty) out.add(it) }
                if (b.left < inter.left) ClipRect(b.left, inter.top, inter.left, inter.bottom).let { if (!it.isEmpty) out.add(it) }
                if (b.right > inter.right) ClipRect(inter.right, inter.top, b.right, inter.bottom).let { if (!it.isEmpty) out.add(it) }
            }
        }
    }
    return out
}

/**
 * Snapshot form of [clipDelta]: rects are keyed by their slot ordinal, falling back to the
 * index when the ordinal is negative. Equal snapshots yield no delta.
 */
internal fun clipDelta(old: UiClipSnapshot, snapshot: UiClipSnapshot): List<ClipRect> {
    // Identical or equal snapshots return before building maps, so an unchanged snapshot costs no
    // allocation.
    if (old === snapshot || old == snapshot) return emptyList()
    val oldMap = LinkedHashMap<Int, ClipRect>()
    for (i in 0 until old.count) {
        // A negative ordinal falls back to the index. If keys collide, the later rect replaces the
        // earlier one in the map.
        val key = old.slotOrdinal(i).let { if (it >= 0) it else i }
        oldMap[key] = ClipRect(old.left(i), old.top(i), old.right(i), old.bottom(i))
    }
    val newMap = LinkedHashMap<Int, ClipRect>()
    for (i in 0 until snapshot.count) {
        val key = snapshot.slotOrdinal(i).let { if (it >= 0) it else i }
        newMap[key] = ClipRect(snapshot.left(i), snapshot.top(i), snapshot.right(i), snapshot.bottom(i))
    }
    return clipDelta(oldMap, newMap)
}

/**
 * Decides whether a clip change requires a rebake: true when any non-empty changed rect
 * intersects the ink bounds or the live head rect.
 */
internal fun clipChangeAction(
    delta: List<ClipRect>,
    inkBounds: ClipRect?,
    headRect: ClipRect? = null,
): ClipChangeAction {
    if (delta.isEmpty()) return ClipChangeAction.KEEP_UPDATE
    // Nothing drawn and no live head: no clip change can hit ink.
    if (inkBounds == null && headRect == null) return ClipChangeAction.KEEP_UPDATE
    // Empty delta rects are ignored, even when they lie inside the ink or head bounds.
    return if (delta.any {
            !it.isEmpty
                && ((inkBounds != null && it.intersects(inkBounds)) ||
                    (headRect != null && it.intersects(headRect)))
        }) ClipChangeAction.REBAKE else ClipChangeAction.KEEP_UPDATE
}

/**
 * Whether a pose change moves the bitmap on screen: true when the bitmap size differs, or
 * when any bitmap corner is displaced by half a pixel or more between the two poses.
 */
internal fun poseNeedsRelease(old: CanvasPose?, pose: CanvasPose): Boolean {
    // No previous pose: nothing to release.
    if (old == null) return false
    // A different bitmap size always releases.
    if (old.bmpW != pose.bmpW || old.bmpH != pose.bmpH) return true
    val w = pose.bmpW.toFloat()
    val h = pose.bmpH.toFloat()
    val corners = floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
    // Map each corner to screen space under both poses and compare.
    val cosO = cos(Math.toRadians(old.rotation.toDouble())).toFloat()
    val sinO = sin(Math.toRadians(old.rotation.toDouble())).toFloat()
    val cosN = cos(Math.toRadians(pose.rotation.toDouble())).toFloat()
    val sinN = sin(Math.toRadians(pose.rotation.toDouble())).toFloat()
    var k = 0
    while (k < 8) {
        val cx = corners[k]
        val cy = corners[k + 1]
        // Corners are offset from the bitmap centre, then mirrored by sign, scaled, rotated by
        // degrees and moved to the screen centre.
        val lxO = (cx - old.halfW) * old.signX * old.scale
        val lyO = (cy - old.halfH) * old.signY * old.scale
        val oldX = old.centerX + (lxO * cosO - lyO * sinO)
        val oldY = old.centerY + (lxO * sinO + lyO * cosO)
        val lxN = (cx - pose.halfW) * pose.signX * pose.scale
        val lyN = (cy - pose.halfH) * pose.signY * pose.scale
        val newX = pose.centerX + (lxN * cosN - lyN * sinN)
        val newY = pose.centerY + (lxN * sinN + lyN * cosN)
        // The test is >= 0.5, so a pure translation of exactly half a pixel releases and 0.3 px
        // does not.
        if (hypot(newX - oldX, newY - oldY) >= 0.5f) return true
        k += 2
    }
    return false
}

/**
 * A non-positive committedSeq always allows the commit. Otherwise only the matching sequence
 * commits.
 */
internal fun shouldCommitStroke(currentSeq: Long, committedSeq: Long): Boolean =
    if (committedSeq <= 0) true
    else committedSeq == currentSeq

/**
 * Retries until everything is baked, drops stale or released frames, and submits otherwise.
 */
internal fun decidePresentAction(seq: Long, strokeSeq: Long, held: Boolean, allBaked: Boolean): PresentAction =
    if (!allBaked) PresentAction.RETRY
    else if (seq != strokeSeq) PresentAction.DROP
    else if (!held) PresentAction.DROP
    else PresentAction.SUBMIT

/**
 * Writes the intersections of each packed screen rect with each packed UI clip rect
 * (left, top, right, bottom per rect) into [outHoles], up to its capacity, and returns
 * the number of holes written.
 */
internal fun computeRebakeHoles(
    screenRects: IntArray,
    rectCount: Int,
    uiClipRects: FloatArray,
    uiClipCount: Int,
    outHoles: FloatArray,
): Int {
    if (rectCount <= 0 || uiClipCount <= 0) return 0
    val maxHoles = outHoles.size / 4
    var n = 0
    // rectCount and uiClipCount must not exceed their array's size / 4. The arrays are indexed by
    // count, not by size.
    for (r in 0 until rectCount) {
        val rl = screenRects[r * 4].toFloat()
        val rt = screenRects[r * 4 + 1].toFloat()
        val rr = screenRects[r * 4 + 2].toFloat()
        val rb = screenRects[r * 4 + 3].toFloat()
        if (rl >= rr || rt >= rb) continue
        for (c in 0 until uiClipCount) {
            val cl = uiClipRects[c * 4]
            val ct = uiClipRects[c * 4 + 1]
            val cr = uiClipRects[c * 4 + 2]
            val cb = uiClipRects[c * 4 + 3]
            if (cl >= cr || ct >= cb) continue
            // Example: screen (0,0,100,100) with clip (50,50,200,80) gives hole (50,50,100,80).
            val ol = maxOf(rl, cl)
            val ot = maxOf(rt, ct)
            val or = minOf(rr, cr)
            val ob = minOf(rb, cb)
            if (ol >= or || ot >= ob) continue
            // Output stops silently at outHoles.size / 4. Later intersections are dropped, not
            // reported.
            if (n >= maxHoles) return n
            outHoles[n * 4] = ol
            outHoles[n * 4 + 1] = ot
            outHoles[n * 4 + 2] = or
            outHoles[n * 4 + 3] = ob
            n++
        }
    }
    return n
}

/**
 * List form of [computeRebakeHoles]: the non-empty intersections of each packet rect with
 * each UI clip rect, ordered packet rect first, then clip rect.
 */
internal fun computeRebakeHoleRects(
    packetRects: List<ClipRect>,
    uiClips: List<ClipRect>,
): List<ClipRect> {
    if (packetRects.isEmpty() || uiClips.isEmpty()) return emptyList()
    val out = ArrayList<ClipRect>()
    for (p in packetRects) {
        if (p.isEmpty) continue
        for (u in uiClips) {
            if (u.isEmpty) continue
            val o = p.intersect(u)
            if (o != null && !o.isEmpty) out.add(o)
        }
    }
    return out
}

/**
 * Packs ink bounds into one Long as four 16-bit fields (left, top, right, bottom from the
 * high bits down), each clamped to the short range. Empty bounds pack to 0.
 */
internal fun packInkBounds(l: Int, t: Int, r: Int, b: Int): Long {
    if (l >= r || t >= b) return 0L
    // Clamping can turn non-empty bounds empty. For example, l=40000 and r=50000 both clamp to
    // 32767, and unpacking then returns null.
    val pl = l.coerceIn(-32768, 32767) and 0xffff
    val pt = t.coerceIn(-32768, 32767) and 0xffff
    val pr = r.coerceIn(-32768, 32767) and 0xffff
    val pb = b.coerceIn(-32768, 32767) and 0xffff
    // Example: (1,2,3,4) packs to 0x0001_0002_0003_0004L. A non-empty rect never packs to 0,
    // because l == r would make it empty.
    return (pt.toLong() shl 32) or (pl.toLong() shl 48) or (pr.toLong() shl 16) or pb.toLong()
}

/** Reverses [packInkBounds]; returns null for 0 or for bounds that unpack empty. */
internal fun unpackInkBounds(packed: Long): ClipRect? {
    if (packed == 0L) return null
    // Here ushr 48 leaves only the top 16 bits, so no mask is needed. toShort restores the sign,
    // so a stored 0xffff reads back as -1.
    val l = (packed ushr 48).toInt().toShort().toFloat()
    val t = (packed ushr 32 and 0xffffL).toInt().toShort().toFloat()
    val r = (packed ushr 16 and 0xffffL).toInt().toShort().toFloat()
    val b = (packed and 0xffffL).toInt().toShort().toFloat()
    if (l >= r || t >= b) return null
    return ClipRect(l, t, r, b)
}

/**
 * Surface size clamped to [minPx, maxThreshold] per side, then rounded up to a multiple
 * of 256 (and kept at least [minPx]).
 */
internal fun sensiblePreallocateSize(
    surfaceW: Int,
    surfaceH: Int,
    minPx: Int = 512,
    maxThreshold: Int = 1024,
): Pair<Int, Int> {
    val w = minOf(surfaceW, maxThreshold).coerceAtLeast(minPx)
    val h = minOf(surfaceH, maxThreshold).coerceAtLeast(minPx)
    // Adding 255 and clearing the low 8 bits rounds up to a multiple of 256. Example: 700x2000
    // gives 768x1024. If maxThreshold is not a multiple of 256, the result can exceed it.
    val alignedW = ((w + 255) and 0xff.inv()).coerceAtLeast(minPx)
    val alignedH = ((h + 255) and 0xff.inv()).coerceAtLeast(minPx)
    return Pair(alignedW, alignedH)
}

internal fun shouldShrinkSlot(held: Boolean, isBusy: Boolean, width: Int, height: Int, threshold: Int = 1024): Boolean {
    // A held or busy slot never shrinks. Otherwise only a side strictly above threshold triggers a
    // shrink.
    if (held || isBusy) return false
    return width > threshold || height > threshold
}
