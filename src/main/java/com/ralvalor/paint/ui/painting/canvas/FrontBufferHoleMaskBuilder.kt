/*
 * Builds a hole mask for the view from the decoration Pictures that FrontBufferDecorRecorder
 * records for the current view model and pose, and publishes it. UI-thread callers use
 * scheduleIfStale to debounce a rebuild, readyFor to get a mask only while it still matches the
 * live pose, generation and view size, and shutdown to stop the worker. buildNow records the decor
 * on the UI thread, raises the generation and passes rasterizing to a HandlerThread started on
 * first use. That thread draws the Pictures into an ALPHA_8 bitmap, derives a HoleMaskGrid and
 * publishes the result through a volatile field, while the generation check makes any older queued
 * job return without publishing.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.ralvalor.paint.core.FrontBufferFeatureFlags
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.FrontBufferHolePolicy
import com.ralvalor.paint.model.HoleMaskGrid
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.perf.FbGeomLog
import java.nio.ByteBuffer

internal class FrontBufferHoleMaskBuilder(private val view: CanvasTouchView) {

    private val recorder = FrontBufferDecorRecorder(view)

    /**
     * The worker thread writes this and the UI thread reads it, hence volatile; it can still hold
     * a superseded mask, which readyFor filters out.
     */
    @Volatile var published: HoleMask? = null
        private set
    /**
     * Raised by each buildNow; rasterize jobs and readyFor compare against it so results from
     * superseded builds are dropped.
     */
    @Volatile private var gen = 0

    private var scheduled = false
    /**
     * Starts far in the past; using half of Long.MIN_VALUE keeps now minus this value inside the
     * Long range.
     */
    private var lastStaleMs = Long.MIN_VALUE / 2

    // Waits until the current stroke has ended before building.
    private val buildRunnable: Runnable = object : Runnable {
        override fun run() {
            if (view.strokeInProgress) {
                view.postDelayed(this, DEBOUNCE_MS); return
            }
            scheduled = false
            buildNow()
        }
    }

    fun scheduleIfStale(
        v: PaintViewModel,
        pose: CanvasPose,
        settled: Boolean = false,
        immediate: Boolean = false,
    ) {
        if (!recorder.isStale(v, pose, isTransform())) return
        val now = SystemClock.uptimeMillis()
        // An immediate request, or the policy's verdict on settle state and quiet time, posts with
        // no delay; otherwise the build waits DEBOUNCE_MS, and each new stale call cancels and
        // re-posts it, so a run of changes keeps pushing it back.
        val fresh = immediate || FrontBufferHolePolicy.buildImmediately(
            settled,
            now,
            lastStaleMs,
            QUIET_MS,
        )
        lastStaleMs = now
        if (scheduled) view.removeCallbacks(buildRunnable)
        scheduled = true
        if (fresh) view.post(buildRunnable) else view.postDelayed(buildRunnable, DEBOUNCE_MS)
    }

    fun readyFor(v: PaintViewModel, pose: CanvasPose): HoleMask? {
        if (recorder.isStale(v, pose, isTransform())) return null
        val m = published ?: return null
        // The view size is checked as well because the mask bitmap is sized to the view at build
        // time.
        return if (m.gen == gen && m.pose == pose && m.viewW == view.width && m.viewH == view.height)
            m else null
    }

    fun anyDecorVisible(v: PaintViewModel, pose: CanvasPose) =
        recorder.anyVisible(v, pose, isTransform())

    fun buildNow() {
        val v = view.vm ?: return
        val pose = view.realInk.pose ?: return
        val isTransform = isTransform()
        if (!recorder.isStale(v, pose, isTransform)) return
        if (scheduled) { view.removeCallbacks(buildRunnable); scheduled = false }
        gen++
        val g = gen
        val w = view.width
        val h = view.height
        val decor = recorder.record(v, pose, isTransform, true)
        // With nothing to rasterize, an empty mask is published synchronously so readyFor succeeds
        // at once for this pose.
        if (decor == null || w <= 0 || h <= 0) {
            published = HoleMask(null, HoleMaskGrid.EMPTY, pose, w, h, g)
            return
        }
        val margin = FrontBufferFeatureFlags.holeMargin
        ensureHandler().post { rasterize(decor, pose, w, h, g, margin) }
    }

    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    private var scratch = ByteArray(0)

    private fun rasterize(decor: FrontBufferDecor, pose: CanvasPose, w: Int, h: Int, g: Int, margin: Int) {
        // A newer buildNow has run since this job was posted.
        if (g != gen) return
        val t0 = SystemClock.elapsedRealtimeNanos()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        val c = Canvas(bmp)
        decor.under?.let { c.drawPicture(it) }
        decor.over?.let { c.drawPicture(it) }
        val rowBytes = bmp.rowBytes
        val need = rowBytes * h
        // scratch only grows and is used only on the worker thread; e.g. rowBytes 1080 and h 2400
        // need 2,592,000 bytes.
        if (scratch.size < need) scratch = ByteArray(need)
        val buf = ByteBuffer.wrap(scratch, 0, need)
        bmp.copyPixelsToBuffer(buf)
        val grid = HoleMaskGrid.build(scratch, rowBytes, w, h, margin)
        buf.rewind()
        bmp.copyPixelsFromBuffer(buf)
        bmp.prepareToDraw()
        // An empty grid needs no bitmap, so the bitmap is recycled and the mask carries only the
        // grid.
        val out = if (grid.isEmpty) { bmp.recycle(); HoleMask(null, grid, pose, w, h, g) }
        else HoleMask(bmp, grid, pose, w, h, g)
        published = out
        FbGeomLog.holeMaskBuilt(g, w, h, grid.holePixels, grid.coverage, SystemClock.elapsedRealtimeNanos() - t0)
    }

    private fun ensureHandler(): Handler {
        handler?.let { return it }
        val t = HandlerThread("ralvalor-holes").apply { start() }
        thread = t
        return Handler(t.looper).also { handler = it }
    }

    fun shutdown() {
        if (scheduled) view.removeCallbacks(buildRunnable); scheduled = false
        // Setting handler to null makes the next buildNow start a new thread.
        thread?.quitSafely(); thread = null; handler = null
        recorder.invalidate()
    }

    private fun isTransform() = view.tool == Tool.TRANSFORM

    companion object {
        const val DEBOUNCE_MS = 100L
        const val QUIET_MS = 50L
    }
}
