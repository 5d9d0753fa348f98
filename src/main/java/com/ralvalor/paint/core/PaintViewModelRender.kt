package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView

// Rendering: one render thread turns the engine's changes into what the canvas view draws, the
// tile grid of PaintViewModelTiles.kt or, where tiles don't apply, one full-canvas bitmap
// (displayBitmap). The engine renders at document size, so the render size is the core size.

/** The document box (x, y, w, h) the last render wrote. Render thread only. */
private val renderWrittenRect = IntArray(4)

/**
 * The canvas view is [w] x [h]: starts the render thread on first use, follows the document's
 * size and renders what changed.
 */
fun PaintViewModel.setRenderViewport(w: Int, h: Int) {
    if (renderHandler == null) {
        renderHandler = Handler(HandlerThread("RalvalorRender").apply { start() }.looper)
    }
    val cw = RalvalorCoreBridge.canvasWidth()
    val ch = RalvalorCoreBridge.canvasHeight()
    val resized = cw != coreW || ch != coreH || cw != renderW || ch != renderH
    if (resized) {
        coreW = cw; coreH = ch
        renderW = cw; renderH = ch
        displayBufferInvalid = true
    }
    scheduleRender(resized)
}

/** Asks for a render on the render thread; [full] renders the whole canvas again. */
fun PaintViewModel.scheduleRender(full: Boolean = false) {
    val handler = renderHandler ?: return
    if (full) displayBufferInvalid = true
    // Requests that pile up while a render runs become one.
    handler.removeCallbacksAndMessages(this)
    handler.postAtTime({ doRender() }, this, SystemClock.uptimeMillis())
}

/**
 * Runs [block] on the core (render) thread, between renders. A [background] job waits behind
 * what is queued; otherwise it goes first.
 */
internal fun PaintViewModel.runCore(background: Boolean, block: () -> Unit) {
    val handler = renderHandler ?: return block()
    if (background) handler.post(block) else handler.postAtFrontOfQueue(block)
}

/** One render pass on the render thread. */
internal fun PaintViewModel.doRender() {
    renderFollowUpPending = false
    val w = renderW
    val h = renderH
    if (w <= 0 || h <= 0) return
    if (shouldRenderDisplayTiles(w, h)) {
        doRenderTiles(w, h)
        return
    }
    // Full-canvas path: the whole canvas in one bitmap, redrawn where it changed.
    var bitmap = displayBitmap
    val fresh = bitmap == null || bitmap.isRecycled || bitmap.width != w || bitmap.height != h || displayBufferInvalid
    if (fresh) {
        bitmap = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            Log.e("PaintViewModel", "OOM allocating display bitmap ($w x $h)", e)
            releaseReclaimableCaches(true)
            return
        }
        clearDisplayTileGrid()
        displayBufferInvalid = false
    }
    val written = IntArray(4)
    if (RalvalorCoreBridge.renderToBuffer(bitmap!!, fresh, written)) {
        if (fresh) displayBitmap = bitmap
        publishRenderWrittenRect(written[0], written[1], written[0] + written[2], written[1] + written[3])
        tileRevision++
        notifyCanvasFramePublished(false)
    } else {
        if (fresh) displayBufferInvalid = true
        clearRenderWrittenRect()
    }
}

/** Redraws the canvas view from any thread. */
fun PaintViewModel.invalidateCanvasFromRender() {
    CanvasTouchView.activeTouchView?.postInvalidateOnAnimation()
}

/** A frame is published; unless the real-ink overlay already shows it, the view redraws. */
internal fun PaintViewModel.notifyCanvasFramePublished(presented: Boolean) {
    if (!presented) invalidateCanvasFromRender()
}

/** Records the document box (left, top, right, bottom) the last render wrote. */
internal fun PaintViewModel.publishRenderWrittenRect(left: Int, top: Int, right: Int, bottom: Int) {
    val r = renderWrittenRect
    r[0] = left; r[1] = top; r[2] = right - left; r[3] = bottom - top
}

internal fun PaintViewModel.clearRenderWrittenRect() {
    renderWrittenRect.fill(0)
}

/** The tile grid now shows the canvas, so the full-canvas bitmap goes. */
internal fun PaintViewModel.releaseFullCanvasBuffers() {
    displayBitmap = null
}

/** Lets go of memory that is rebuilt on demand: spare tiles and the real-ink slots. */
internal fun PaintViewModel.releaseReclaimableCaches(aggressive: Boolean) {
    renderHandler?.post {
        displayTiles.spareReady.clear()
        displayTiles.spareCoolingStage0.clear()
        displayTiles.spareCoolingStage1.clear()
        displayTiles.spareCoolingStage2.clear()
    }
    if (aggressive) realInkSink?.trimMemory()
}
