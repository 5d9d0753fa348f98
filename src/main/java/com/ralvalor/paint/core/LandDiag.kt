package com.ralvalor.paint.core

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * Landscape hold-to-color diagnostic (off by default). Arm with
 * `adb shell setprop debug.ralvalor.landdiag 1`; readback:
 * `adb logcat -d -s LandDiag:I`.
 *
 * Instrumentation only: one hold cycle is [beginHold]/[noteCompose]/[endHold].
 * Detects a compose packet whose first ink rect is SPATIALLY DISJOINT from the
 * span of the packets so far (padded by [CLUSTER_PAD_PX]). Grep for `ev=gap`
 * (max 8/cycle) / `ev=hold_draw`. Does nothing unless enabled.
 */
object LandDiag {
    private const val TAG = "LandDiag"
    private const val CLUSTER_PAD_PX = 48
    private const val MAX_PACKETS = 640
    private const val MAX_INK_RECTS = 8

    /**
     * Volatile because noteCompose, noteRender and noteInvalidate read it without the lock.
     */
    @Volatile
    var armed = false

    // SystemProperties is a hidden API, so it is read via reflection.
    val enabled: Boolean by lazy {
        try {
            @Suppress("PrivateApi")
            val sp = Class.forName("android.os.SystemProperties")
            val get = sp.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            // Only the value 1 enables it; an unset property reads as the default 0.
            get.invoke(null, "debug.ralvalor.landdiag", 0) == 1
        } catch (_: Throwable) {
            false
        }
    }

    fun beginHold() {
        if (!enabled) return
        synchronized(gate) {
            // Cleared before arming so a new cycle never inherits the previous cycle's span, gaps
            // or shot flags.
            clearPacketsLocked()
            armed = true
        }
    }

    fun endHold() {
        if (!enabled) return
        val summary: String?
        val lines: List<String>
        synchronized(gate) {
            armed = false
            val total = packetTotal
            // A cycle with no packets logs nothing.
            if (total == 0) {
                clearPacketsLocked()
                return
            }
            // With 700 packets, stored is 640 and the "last" line shows stored index 639, not
            // packet 699.
            val stored = total.coerceAtMost(MAX_PACKETS)
            summary = buildString(180) {
                append("ev=rects pk=")
                append(packetTotal)
                append(" stored=")
                append(stored)
                append(" gaps=")
                append(gapCount)
                append(" span=")
                append(spanL)
                append(',')
                append(spanT)
                append(',')
                append(spanR)
                append(',')
                append(spanB)
                append(" t=")
                append(SystemClock.uptimeMillis())
            }
            lines = ArrayList<String>(gapLines.size + 2).apply {
                if (stored > 0) add(rectLine("first", 0))
                if (stored > 1) add(rectLine("last", stored - 1))
                addAll(gapLines)
            }
            clearPacketsLocked()
        }
        // Logging happens outside the lock. summary is always set here because the empty case
        // returned early.
        Log.i(TAG, summary!!)
        for (line in lines) Log.i(TAG, line)
    }

    // Per-cycle state, guarded by [gate]. Only the first [MAX_PACKETS] packets'
    // first ink rects are kept in [ink]; the first and last are logged at endHold.

    private val gate = Any()
    private var packetTotal = 0
    private var gapCount = 0
    private val gapLines = ArrayList<String>(MAX_INK_RECTS)
    private var spanL = Int.MAX_VALUE
    private var spanT = Int.MAX_VALUE
    private var spanR = Int.MIN_VALUE
    private var spanB = Int.MIN_VALUE
    private var shotEarly = false
    private var shotFinal = false

    /**
     * Decide whether this packet should take a screen shot while armed: once per
     * cycle for the final packet, and once when the ink span seen so far this
     * cycle first reaches 400px wide.
     */
    fun takeShot(finalPacket: Boolean): Boolean {
        if (!enabled) return false
        synchronized(gate) {
            if (!armed) return false
            if (finalPacket) {
                if (shotFinal) return false
                shotFinal = true
                return true
            }
            if (shotEarly) return false
            // The MIN_VALUE check keeps the sentinel out of the subtraction until at least one
            // packet has widened the span.
            if (spanR != Int.MIN_VALUE && spanR - spanL >= 400) {
                shotEarly = true
                return true
            }
            return false
        }
    }

    fun noteCompose(
        finalPacket: Boolean,
        baked: Int,
        packetN: Int,
        screenRects: IntArray,
        bmpRects: IntArray,
        packXY: IntArray,
        slotW: Int,
        slotH: Int,
    ) {
        if (!enabled || !armed) return
        // At most MAX_INK_RECTS rects are copied; baked <= 0 means no ink, so nothing is recorded.
        val k = baked.coerceAtMost(MAX_INK_RECTS)
        if (k <= 0) return
        // Precondition: the arrays hold at least k rects (k*4 and k*2 ints), or copyOfRange
        // throws. Copying happens before taking the lock so it stays short.
        val screen = screenRects.copyOfRange(0, k * 4)
        val bmp = bmpRects.copyOfRange(0, k * 4)
        val pack = packXY.copyOfRange(0, k * 2)
        val l = screen[0]
        val t = screen[1]
        val r = screen[2]
        val b = screen[3]
        synchronized(gate) {
            // Checked again under the lock because endHold may have disarmed between the unlocked
            // check and here; a late packet must not leak into the next cycle.
            if (!armed) return
            // Disjoint from everything seen so far = a separate island no
            // earlier packet touched.
            if (packetTotal > 0 &&
                (r < spanL - CLUSTER_PAD_PX || l > spanR + CLUSTER_PAD_PX ||
                    b < spanT - CLUSTER_PAD_PX || t > spanB + CLUSTER_PAD_PX)
            ) {
                // Every gap is counted, but only the first MAX_INK_RECTS get a detail line.
                gapCount++
                if (gapLines.size < MAX_INK_RECTS) gapLines.add(
                    "ev=gap i=$packetTotal s=$l,$t,$r,$b b=${bmp[0]},${bmp[1]},${bmp[2]},${bmp[3]}" +
                        " slot=${slotW}x$slotH f=${if (finalPacket) 1 else 0}",
                )
            }
            // The span grows only after the gap test, so each packet is compared against earlier
            // packets alone.
            if (l < spanL) spanL = l
            if (t < spanT) spanT = t
            if (r > spanR) spanR = r
            if (b > spanB) spanB = b
            // Past MAX_PACKETS the count and span keep growing but the rect is not stored, which
            // keeps ink indexes in bounds.
            if (packetTotal < MAX_PACKETS) {
                val off = packetTotal * 4
                ink[off] = l
                ink[off + 1] = t
                ink[off + 2] = r
                ink[off + 3] = b
            }
            packetTotal++
        }
    }

    /** Detail line for stored packet [i] (first/last). */
    private fun rectLine(which: String, i: Int): String {
        // i must be below the stored count, or the ink read falls outside the filled slots.
        val k = i * 4
        return "ev=rect which=$which i=$i s=${ink[k]},${ink[k + 1]},${ink[k + 2]},${ink[k + 3]}"
    }

    /**
     * Caller must hold gate. ink is not zeroed because reads are bounded by packetTotal.
     */
    private fun clearPacketsLocked() {
        packetTotal = 0
        gapCount = 0
        gapLines.clear()
        spanL = Int.MAX_VALUE
        spanT = Int.MAX_VALUE
        spanR = Int.MIN_VALUE
        spanB = Int.MIN_VALUE
        shotEarly = false
        shotFinal = false
    }

    // ---- clustering of a cycle's screen rects ------------------------------

    private class ClusterBox(var l: Int, var t: Int, var r: Int, var b: Int, var n: Int)

    // One compose packet: screen and bmp ink rects plus pack points.
    private class ComposePkt(
        val finalPacket: Boolean,
        val baked: Int,
        val packetN: Int,
        val slotW: Int,
        val slotH: Int,
        val screen: IntArray,
        val bmp: IntArray,
        val pack: IntArray,
    ) {
        fun line(): String = buildString(256) {
            append("ev=rect f=")
            append(if (finalPacket) 1 else 0)
            append(" ink=")
            append(screen.size / 4)
            append('/')
            append(baked)
            append(" n=")
            append(packetN)
            append(" slot=")
            append(slotW)
            append('x')
            append(slotH)
            append(' ')
            val count = screen.size / 4
            for (j in 0 until count) {
                val o = j * 4
                val p = j * 2
                if (j > 0) append(';')
                append(screen[o])
                append(',')
                append(screen[o + 1])
                append(',')
                append(screen[o + 2])
                append(',')
                append(screen[o + 3])
                append('/')
                append(bmp[o])
                append(',')
                append(bmp[o + 1])
                append(',')
                append(bmp[o + 2])
                append(',')
                append(bmp[o + 3])
                append('@')
                append(pack[p])
                append(',')
                append(pack[p + 1])
            }
        }
    }

    private fun summarize(kept: List<ComposePkt>): String {
        val boxes = ArrayList<ClusterBox>(4)
        var inkRects = 0
        for (pkt in kept) {
            val count = pkt.screen.size / 4
            inkRects += count
            for (j in 0 until count) {
                val o = j * 4
                absorb(boxes, pkt.screen[o], pkt.screen[o + 1], pkt.screen[o + 2], pkt.screen[o + 3])
            }
        }
        val dropMid = (packetTotal - kept.size).coerceAtLeast(0)
        return buildString(160) {
            append("ev=rects pk=")
            append(packetTotal)
            append(" kept=")
            append(kept.size)
            append(" dropMid=")
            append(dropMid)
            append(" ink=")
            append(inkRects)
            append(" clusters=")
            append(boxes.size)
            for (i in boxes.indices) {
                val box = boxes[i]
                append(" c")
                append(i)
                append('=')
                append(box.l)
                append(',')
                append(box.t)
                append(',')
                append(box.r)
                append(',')
                append(box.b)
                append(" n=")
                append(box.n)
            }
            append(" t=")
            append(SystemClock.uptimeMillis())
        }
    }

    // Grows the first box within CLUSTER_PAD_PX of the rect, or starts a new one.
    private fun absorb(boxes: MutableList<ClusterBox>, l: Int, t: Int, r: Int, b: Int) {
        // The first matching box takes the rect and boxes are never merged afterwards, so the
        // result depends on rect order. Example: two boxes can later grow until they overlap and
        // still stay separate.
        for (box in boxes) {
            if (r >= box.l - CLUSTER_PAD_PX && l <= box.r + CLUSTER_PAD_PX &&
                b >= box.t - CLUSTER_PAD_PX && t <= box.b + CLUSTER_PAD_PX
            ) {
                if (l < box.l) box.l = l
                if (t < box.t) box.t = t
                if (r > box.r) box.r = r
                if (b > box.b) box.b = b
                box.n = box.n + 1
                return
            }
        }
        boxes.add(ClusterBox(l, t, r, b, 1))
    }

    // ---- per-render-pass accumulation --------------------------------------

    private val inPlaceAccum = AtomicInteger(0)
    private val tornAccum = AtomicInteger(0)

    // Accumulates in-place and torn render passes while armed; flushed by holdDraw.
    fun noteRender(inPlace: Int, torn: Boolean) {
        if (!enabled) return
        if (!armed) return
        if (inPlace > 0) inPlaceAccum.addAndGet(inPlace)
        if (torn) tornAccum.incrementAndGet()
    }

    // ---- invalidate cause tally --------------------------------------------

    private val invCount = AtomicInteger(0)

    @Volatile
    private var firstTrigger: String = ""

    // Counts invalidates between hold draws and remembers the trigger of the
    // first one; reported by holdDraw.
    fun noteInvalidate(trigger: String) {
        if (!enabled) return
        if (!armed) return
        // getAndIncrement returns 0 only for the first invalidate since the last holdDraw, so only
        // that trigger is kept.
        synchronized(gate) {
            if (invCount.getAndIncrement() == 0) firstTrigger = trigger
        }
    }

    fun shortCaller(): String {
        if (!enabled) return ""
        var e: StackTraceElement? = null
        val st = Throwable().stackTrace
        // Index 0 is shortCaller itself; the scan then skips LandDiag, non-app and
        // invalidate-wrapper frames.
        for (i in 2 until st.size) {
            val el = st[i]
            if (!el.className.startsWith("com.ralvalor.paint") ||
                el.className.endsWith("LandDiag")
            ) continue
            if (el.methodName !in setOf(
                    "invalidate", "noteInvalidate", "postInvalidateOnAnimation",
                    "shortCaller", "postInvalidate",
                )
            ) {
                e = el
                break
            }
        }
        if (e == null) e = st.getOrNull(3) // no app frame found: fall back to a fixed depth
        if (e == null) return "unknown"
        return e.className.substringAfterLast('.') + '.' + e.methodName + ':' + e.lineNumber
    }

    /** Mark one hold draw and flush the accumulators into a single line. */
    fun holdDraw(drewTiles: Boolean, generation: Int, tileRev: Long, interacting: Boolean) {
        if (!enabled) return
        // getAndSet(0) reads and resets in one step, so counts from concurrent noteRender calls
        // land in this line or the next and are never lost.
        val ip = inPlaceAccum.getAndSet(0)
        val torn = tornAccum.getAndSet(0)
        val inv: Int
        val trig: String
        synchronized(gate) {
            inv = invCount.getAndSet(0)
            // A draw with no invalidate since the last one is reported as "parent-redraw".
            trig = if (inv == 0) "parent-redraw" else firstTrigger.ifEmpty { "invalidate" }
            firstTrigger = ""
        }
        Log.i(
            TAG,
            "ev=hold_draw tiles=${if (drewTiles) 1 else 0} gen=$generation rev=$tileRev" +
                " inPlace=$ip torn=$torn interacting=${if (interacting) 1 else 0} inv=$inv" +
                " trigger=$trig t=${SystemClock.uptimeMillis()}",
        )
    }

    private val ink = IntArray(MAX_PACKETS * 4)
}
