package com.ralvalor.paint.model

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Rect bookkeeping of the real-ink front-buffer present. Rects are packed (l, t, r, b). */
object RealInkPresent {
    /**
     * Appends a rect, skipping empty ones; when the array is full it is merged into the last slot
     * so coverage only grows. Returns the new count.
     */
    fun appendDiscrete(rects: IntArray, count: Int, l: Int, t: Int, r: Int, b: Int): Int {
        if (r <= l || b <= t) return count
        val cap = rects.size / 4
        if (count < cap) {
            val i = count * 4
            rects[i] = l; rects[i + 1] = t; rects[i + 2] = r; rects[i + 3] = b
            return count + 1
        }
        if (count > 0) unionInto(rects, l, t, r, b, (count - 1) * 4)
        return count
    }

    /** Grows the rect at [off] of [bounds] to cover (l, t, r, b). */
    fun unionInto(bounds: IntArray, l: Int, t: Int, r: Int, b: Int, off: Int = 0) {
        if (l < bounds[off]) bounds[off] = l
        if (t < bounds[off + 1]) bounds[off + 1] = t
        if (r > bounds[off + 2]) bounds[off + 2] = r
        if (b > bounds[off + 3]) bounds[off + 3] = b
    }

    /** The overlay keeps the frame while it wants to hold and has ink on it or still queued. */
    fun keepAfterPresent(wantsHold: Boolean, presented: Boolean, keptPending: Boolean): Boolean =
        wantsHold && (presented || keptPending)

    private fun toScreen(p: CanvasPose, x: Float, y: Float, out: FloatArray) {
        val ux = (x - p.halfW) * p.scale * p.signX
        val uy = (y - p.halfH) * p.scale * p.signY
        val a = Math.toRadians(p.rotation.toDouble())
        val c = cos(a).toFloat(); val s = sin(a).toFloat()
        out[0] = p.centerX + ux * c - uy * s
        out[1] = p.centerY + ux * s + uy * c
    }

    /**
     * Screen bounds of a bitmap rect (all four corners, so rotation is covered), grown by [pad]
     * and clamped to the view. False when nothing is left.
     */
    fun bmpRectToScreenBounds(p: CanvasPose, l: Number, t: Number, r: Number, b: Number, viewW: Int, viewH: Int, pad: Int, out: IntArray): Boolean {
        if (!(p.scale > 0f)) return false
        val pt = FloatArray(2)
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for ((x, y) in listOf(l to t, r to t, r to b, l to b)) {
            toScreen(p, x.toFloat(), y.toFloat(), pt)
            minX = min(minX, pt[0]); minY = min(minY, pt[1]); maxX = max(maxX, pt[0]); maxY = max(maxY, pt[1])
        }
        out[0] = (floor(minX).toInt() - pad).coerceAtLeast(0)
        out[1] = (floor(minY).toInt() - pad).coerceAtLeast(0)
        out[2] = (ceil(maxX).toInt() + pad).coerceAtMost(viewW)
        out[3] = (ceil(maxY).toInt() + pad).coerceAtMost(viewH)
        return out[2] > out[0] && out[3] > out[1]
    }

    /**
     * The bitmap area to redraw for a dirty rect: grown by one source pixel per screen pixel of
     * filtering (more when zoomed out) and clamped to the bitmap. False when empty.
     */
    fun bakeSrcRect(l: Int, t: Int, r: Int, b: Int, scale: Float, bmpW: Int, bmpH: Int, out: IntArray): Boolean {
        val pad = if (scale > 0f && scale < 1f) ceil(1f / scale).toInt() + 1 else 2
        out[0] = (l - pad).coerceIn(0, bmpW)
        out[1] = (t - pad).coerceIn(0, bmpH)
        out[2] = (r + pad).coerceIn(0, bmpW)
        out[3] = (b + pad).coerceIn(0, bmpH)
        return out[2] > out[0] && out[3] > out[1]
    }

    /** True when the source rect, drawn through the pose, covers the whole screen rect. */
    fun bakeCoversScreenRect(p: CanvasPose, l: Int, t: Int, r: Int, b: Int, sl: Int, st: Int, sr: Int, sb: Int): Boolean {
        if (!(p.scale > 0f) || p.signX == 0f || p.signY == 0f) return false
        // Each screen corner is mapped back into the bitmap and must fall inside the source rect.
        val a = Math.toRadians(-p.rotation.toDouble())
        val c = cos(a).toFloat(); val s = sin(a).toFloat()
        for ((x, y) in listOf(sl to st, sr to st, sr to sb, sl to sb)) {
            val dx = x - p.centerX; val dy = y - p.centerY
            val bx = (dx * c - dy * s) / (p.scale * p.signX) + p.halfW
            val by = (dx * s + dy * c) / (p.scale * p.signY) + p.halfH
            if (bx < l || bx > r || by < t || by > b) return false
        }
        return true
    }
}
