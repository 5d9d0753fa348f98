package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log

import com.ralvalor.paint.model.DisplayTileGrid
import com.ralvalor.paint.model.TileDeltaLedger
import com.ralvalor.paint.perf.TilePerfLog

import java.util.Arrays
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.max
import kotlin.math.min

/**
 * Tiled display rendering: the canvas is rendered into a grid of tile bitmaps,
 * and each frame only the tiles the core reports dirty (or that need a full
 * rewrite) are redrawn.
 */

/** Dirty-rect list passed for full-tile renders. */
private val EMPTY_DIRTY = IntArray(0)

// Shared canvas and SRC-mode paints for copying tile pixels between bitmaps.
private val tileCopyCanvas = Canvas()
/**
 * SRC replaces destination pixels, alpha included, so copied regions never blend with stale
 * pixels.
 */
private val tileCopyPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
private val tileSnapshotPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
/**
 * Shared scratch state with no locking, so these helpers must run on one thread at a time.
 */
private val deltaBox = IntArray(4)
private val deltaRect = Rect()

/** True when a redraw of a [w] x [h] viewport should run the tiled display path. */
internal fun PaintViewModel.shouldRenderDisplayTiles(w: Int, h: Int): Boolean = DisplayTileGrid.shouldUse(
    w,
    h,
    coreW,
    coreH,
    anim.isPlaying,
    currentPage == Page.REPLAY,
)

/**
 * Tiled display renderer: renders the core's dirty rects into the tiles they
 * intersect and publishes the written region. Runs on the render thread.
 */
internal fun PaintViewModel.doRenderTiles(w: Int, h: Int) {
    val tileState = displayTiles
    val staging = ensureDisplayTileGrid(w, h) ?: return
    val grid = staging.grid
    val buffers = staging.tiles
    pollLiquifyGpuPreview()
    pollLiquifyStats()
    val tracing = PerfTrace.enabled
    val tRenderStart = SystemClock.elapsedRealtimeNanos()

    val dirty = tileState.dirtyRects
    val dirtyCount = RalvalorCoreBridge.beginRenderTiles(dirty)
    val tQueryEnd = SystemClock.elapsedRealtimeNanos()
    // Zero the unfilled tail so only the reported rects are seen below.
    if (dirtyCount < 8) {
        Arrays.fill(dirty, dirtyCount * 4, dirty.size, 0)
    }

    tileState.promoteCooledSpares()

    // Coverage list: tiles flagged for a full rewrite first, then every tile the
    // reported rects touch.
    val needsFull = tileState.needsFullWrite
    val touched = tileState.touched
    val listed = tileState.hitList
    val hits = tileState.hitScratch
    Arrays.fill(touched, false)
    var total = 0
    // touched keeps each tile in listed at most once, so total never exceeds tileCount.
    for (tile in 0 until grid.tileCount) {
        if (needsFull[tile]) {
            touched[tile] = true
            listed[total++] = tile
        }
    }
    for (r in 0 until dirtyCount) {
        val rx = dirty[r * 4]
        val ry = dirty[r * 4 + 1]
        // Dirty rects are (x, y, w, h), and the grid takes (left, top, right, bottom). hits
        // receives (tx, ty) pairs.
        val count = grid.tilesIntersecting(
            rx,
            ry,
            rx + dirty[r * 4 + 2],
            ry + dirty[r * 4 + 3],
            hits,
        )
        for (hit in 0 until count) {
            val tile = grid.tileIndex(hits[hit * 2], hits[hit * 2 + 1])
            if (!touched[tile]) {
                touched[tile] = true
                listed[total++] = tile
            }
        }
    }
    PerfTrace.tick("render.calls", 1000L)
    if (total == 0) {
        if (tracing) PerfTrace.renderPath(2, 0L, 0L)
        onTileRenderNoWork()
        return
    }

    val written = tileState.written
    val cols = grid.cols
    val drawnByView = staging.drawnByView
    val ledger = tileState.deltaLedger
    var redrawnPx = 0L
    var viewDrewDuringRender = false
    var needsRetry = false
    var sawFullWrite = false
    var unionMaxY = Int.MIN_VALUE
    var unionMinY = Int.MAX_VALUE
    var unionMinX = Int.MAX_VALUE
    var unionMaxX = Int.MIN_VALUE
    var inPlaceCount = 0
    for (i in 0 until total) {
        val tile = listed[i]
        // Tiles are indexed row-major. With cols = 3, tile 7 is tx = 1, ty = 2.
        val tx = tile % cols
        val ty = tile / cols
        val tileW = grid.tileWidth(tx)
        val tileH = grid.tileHeight(ty)
        val tileL = grid.tileLeft(tx)
        val tileT = grid.tileTop(ty)
        val backing = buffers.get(tile)
        // A missing, recycled or resized backing cannot be patched, so the tile is rendered in
        // full into a spare.
        val fits = backing != null && !backing.isRecycled && backing.width == tileW && backing.height == tileH
        val full = needsFull[tile] || !fits
        // Render straight into the backing when the view is not drawing it;
        // otherwise render into a spare and swap it in afterwards.
        val inPlace = fits && drawnByView.compareAndSet(tile, 0, 2)
        if (inPlace) inPlaceCount++
        val target: Bitmap? = if (inPlace) backing!! else tileState.obtainSpare(tileW, tileH, tile)
        // A negative version means the spare's contents are unknown, which forces the whole-tile
        // copy below.
        val spareVersion = if (inPlace) -1L else tileState.obtainedSpareVersion
        // Read before rendering so a retired backing keeps the version its pixels match.
        val version = ledger.version(tile)
        // No spare is available, so the tile is retried as a full write on a later frame.
        if (target == null) {
            needsFull[tile] = true
            needsRetry = true
            continue
        }

        val rendered: Boolean = try {
            if (full) {
                RalvalorCoreBridge.renderTileToBuffer(target, tileL, tileT, EMPTY_DIRTY, written)
            } else {
                // A spare only needs the backing's pixels where the dirty rects
                // will not overwrite them; the ledger says how much has changed
                // since the spare's version.
                if (!inPlace && !isTileCoveredByDirty(dirty, dirtyCount, tileL, tileT, tileW, tileH)) {
                    val since = if (spareVersion >= 0L) {
                        ledger.deltaSince(tile, spareVersion, deltaBox)
                    } else {
                        2
                    }
                    // 0 means the spare already matches the backing, 1 means deltaBox holds the
                    // changed tile-local box, and anything else needs a whole-tile copy.
                    when (since) {
                        0 -> {}
                        // This branch has full false, so fits is true and backing is non-null
                        // here.
                        1 -> copyTileRectInto(backing!!, target, deltaBox)
                        else -> copyTileInto(backing!!, target)
                    }
                }
                RalvalorCoreBridge.renderTileToBuffer(target, tileL, tileT, dirty, written)
            }
        } catch (e: Throwable) {
            Log.e("PaintViewModel", "renderTileToBuffer failed at ($tx,$ty)", e)
            false
        }

        // If the state is no longer 2, the view used the tile during the render, so the view must
        // redraw after a presented frame.
        if (inPlace && !drawnByView.compareAndSet(tile, 2, 0)) {
            viewDrewDuringRender = true
        }

        if (!rendered) {
            // A failed render may have touched the pixels: a full render next frame repairs them.
            if (!inPlace) tileState.retireToCooling(target)
            // Marking the whole tile changed makes every spare copy the full tile before reuse.
            ledger.recordWrite(tile, 0, 0, tileW, tileH)
            needsFull[tile] = true
            needsRetry = true
            continue
        }

        // The fresh bitmap starts with no view claim. A fitting backing keeps its version so it
        // can be reused as a spare.
        if (!inPlace) {
            drawnByView.set(tile, 0)
            buffers.set(tile, target)
            if (backing != null) {
                if (fits) {
                    tileState.retireTileToCooling(backing, tile, version)
                } else {
                    tileState.retireToCooling(backing)
                }
            }
        }
        recordTileWrite(ledger, tile, full, tileL, tileT, tileW, tileH, written, dirty, dirtyCount)
        // Checked before the flag is cleared.
        if (needsFull[tile]) sawFullWrite = true
        needsFull[tile] = false

        // written is tile-local (x, y, w, h). With tileL = 256, x = 10 and w = 20, the canvas span
        // is 266..286.
        val writeL = tileL + written[0]
        val writeT = tileT + written[1]
        val writeR = writeL + written[2]
        val writeB = writeT + written[3]
        if (writeL < unionMinX) unionMinX = writeL
        if (writeT < unionMinY) unionMinY = writeT
        if (writeR > unionMaxX) unionMaxX = writeR
        if (writeB > unionMaxY) unionMaxY = writeB
        redrawnPx += written[2].toLong() * written[3]
    }
    val tRenderEnd = SystemClock.elapsedRealtimeNanos()

    // False when every written rect was empty or every render failed.
    val wrote = unionMaxX > unionMinX && unionMaxY > unionMinY
    if (wrote) {
        publishRenderWrittenRect(unionMinX, unionMinY, unionMaxX, unionMaxY)
        if (tracing) {
            PerfTrace.renderPath(if (sawFullWrite) 0 else 1, SystemClock.elapsedRealtimeNanos() - tRenderStart, redrawnPx)
            PerfTrace.renderFlip(redrawnPx * 4L, redrawnPx)
        }
        // An early return here also skips the retry counter and the frame log below.
        if (tileState.staging === staging) {
            // The staging grid publishes only once every tile has been written.
            for (pending in tileState.needsFullWrite) {
                if (pending) {
                    scheduleRender(false)
                    return
                }
            }
            tileState.publishStaging()
            releaseFullCanvasBuffers()
        }
        publishTileSnapshotIfNeeded(grid, buffers)
        tileRevision++
        val sink = realInkSink
        val published = tileState.published
        val presented = sink != null && published != null &&
            sink.presentTileFrame(published, dirty, dirtyCount, unionMinX, unionMinY, unionMaxX, unionMaxY, sawFullWrite)
        sink?.finishFrame(presented)
        sink?.onTileFrameEnd(tileRevision)
        if (LandDiag.enabled && LandDiag.armed) {
            LandDiag.noteRender(inPlaceCount, viewDrewDuringRender)
        }
        notifyCanvasFramePublished(presented)
        if (presented && viewDrewDuringRender) {
            invalidateCanvasFromRender()
        }
    } else {
        clearRenderWrittenRect()
        onTileRenderNoWork()
    }

    // After more than 3 consecutive frames with failures, the pending full writes are dropped so
    // failing tiles stop rescheduling renders every frame.
    if (needsRetry) {
        tileState.consecutiveRetryFailures++
        if (tileState.consecutiveRetryFailures <= 3) {
            scheduleRender(false)
        } else {
            Log.w(
                "DisplayTiles",
                "Tile render retry failed ${tileState.consecutiveRetryFailures} times consecutively, aborting retry spin",
            )
            tileState.needsFullWrite.fill(false)
            tileState.consecutiveRetryFailures = 0
        }
    } else {
        tileState.consecutiveRetryFailures = 0
    }

    if (wrote) {
        TilePerfLog.frame(
            tQueryEnd - tRenderStart,
            tRenderEnd - tQueryEnd,
            SystemClock.elapsedRealtimeNanos() - tRenderEnd,
            total,
            dirtyCount,
            redrawnPx,
            sawFullWrite,
        )
    }
}

/** Frame end when no tile pixels were written. */
private fun PaintViewModel.onTileRenderNoWork() {
    realInkSink?.onTileFrameEnd(tileRevision)
    if (RalvalorCoreBridge.renderPendingDirty()) {
        renderFollowUpPending = true
        // The core still has dirty regions, so another pass runs after 4 ms.
        renderHandler?.postDelayed({ doRender() }, 4L)
    } else if (liquifyPresentation.isPending(liquifyPresentationGesture)) {
        val published = displayTiles.published
        // Without a published grid, the last full-canvas bitmap is used instead.
        val bitmap = if (published != null) {
            composeTileSnapshot(published.grid, published.tiles)
        } else {
            displayBitmap
        }
        if (bitmap != null) {
            liquifyPresentation.publish(liquifyPresentationGesture, bitmap)
        }
        invalidateCanvasFromRender()
    }
}

/**
 * Returns the tile set matching [w] x [h]: the published set, the staging set,
 * or a newly allocated staging set. Null when the grid is empty or allocation fails.
 */
private fun PaintViewModel.ensureDisplayTileGrid(w: Int, h: Int): PublishedTiles? {
    val state = displayTiles
    val published = state.published
    // A matching published set supersedes any staging set.
    if (published != null && published.grid.width == w && published.grid.height == h && !displayBufferInvalid) {
        state.dropStaging()
        return published
    }
    val staging = state.staging
    if (staging != null && staging.grid.width == w && staging.grid.height == h && !displayBufferInvalid) {
        return staging
    }
    val grid = DisplayTileGrid(w, h)
    if (grid.isEmpty) return null
    val buffers = AtomicReferenceArray<Bitmap?>(grid.tileCount)
    try {
        for (ty in 0 until grid.rows) {
            for (tx in 0 until grid.cols) {
                buffers.set(
                    grid.tileIndex(tx, ty),
                    Bitmap.createBitmap(grid.tileWidth(tx), grid.tileHeight(ty), Bitmap.Config.ARGB_8888),
                )
            }
        }
    } catch (e: OutOfMemoryError) {
        Log.e("PaintViewModel", "OOM allocating display tile grid ($w x $h)", e)
        // Caches are released so a later allocation attempt is more likely to succeed.
        releaseReclaimableCaches(true)
        return null
    }
    state.beginStaging(grid, buffers)
    displayBufferInvalid = false
    clearRenderWrittenRect()
    return state.staging
}

internal fun PaintViewModel.clearDisplayTileGrid() {
    val state = displayTiles
    if (!state.hasAnyGrid) return
    state.clear()
    displayBufferInvalid = true
}

/** Drops the tile grid on the render thread (or at once without one) when the document changes. */
internal fun PaintViewModel.discardTileGridForDocumentSwitch() {
    realInkSink?.onDocumentDiscarded()
    val state = displayTiles
    // Only the token from this request is marked handled, pairing each discard with its clear.
    val token = state.requestDiscard()
    val handler = renderHandler
    if (handler == null) {
        state.markDiscardHandled(token)
        return
    }
    handler.post {
        clearDisplayTileGrid()
        state.markDiscardHandled(token)
    }
}

/** True when a single dirty rect covers the whole tile. */
private fun isTileCoveredByDirty(rects: IntArray, count: Int, left: Int, top: Int, tw: Int, th: Int): Boolean {
    val right = left + tw
    val bottom = top + th
    for (r in 0 until count) {
        val base = r * 4
        val rx = rects[base]
        val ry = rects[base + 1]
        // Only one rect covering the tile on its own counts. Several rects that cover it together
        // still trigger the copy, which is harmless.
        if (rx <= left && ry <= top && rx + rects[base + 2] >= right && ry + rects[base + 3] >= bottom) {
            return true
        }
    }
    return false
}

/** Copies the [box] (left, top, right, bottom) region of [src] into [dst]. */
private fun copyTileRectInto(src: Bitmap, dst: Bitmap, box: IntArray) {
    // Clamped to the source bitmap. The same rect is used for source and destination, so pixels
    // keep their position.
    deltaRect.set(
        box[0].coerceIn(0, src.width),
        box[1].coerceIn(0, src.height),
        box[2].coerceIn(0, src.width),
        box[3].coerceIn(0, src.height),
    )
    if (deltaRect.isEmpty) return
    tileCopyCanvas.setBitmap(dst)
    tileCopyCanvas.drawBitmap(src, deltaRect, deltaRect, tileCopyPaint)
    tileCopyCanvas.setBitmap(null)
}

/**
 * Records the tile-local region this render changed: the written rect united
 * with the dirty rects clipped to the tile, or the whole tile when [full] or empty.
 */
private fun recordTileWrite(
    ledger: TileDeltaLedger,
    idx: Int,
    full: Boolean,
    left: Int,
    top: Int,
    tw: Int,
    th: Int,
    written: IntArray,
    rects: IntArray,
    count: Int,
) {
    if (full) {
        ledger.recordWrite(idx, 0, 0, tw, th)
        return
    }
    var minX = written[0]
    var minY = written[1]
    var maxX = minX + written[2]
    var maxY = minY + written[3]
    // An empty written rect starts as an inverted box, so only the dirty rects can widen it.
    if (written[2] <= 0 || written[3] <= 0) {
        maxX = Int.MIN_VALUE
        minX = Int.MAX_VALUE
        minY = Int.MAX_VALUE
        maxY = Int.MIN_VALUE
    }
    for (r in 0 until count) {
        val base = r * 4
        // Converts to tile-local coordinates clipped to the tile. With a rect at x = 300, w = 100
        // and a tile at left 256, tw 256, the span is 44..144.
        val l = max(rects[base] - left, 0)
        val t = max(rects[base + 1] - top, 0)
        val rr = min(rects[base] + rects[base + 2] - left, tw)
        val b = min(rects[base + 1] + rects[base + 3] - top, th)
        if (l < rr && t < b) {
            if (l < minX) minX = l
            if (t < minY) minY = t
            if (rr > maxX) maxX = rr
            if (b > maxY) maxY = b
        }
    }
    if (minX < maxX && minY < maxY) {
        ledger.recordWrite(idx, max(minX, 0), max(minY, 0), min(maxX, tw), min(maxY, th))
        return
    }
    // Nothing measurable was recorded, so the whole tile counts as changed.
    ledger.recordWrite(idx, 0, 0, tw, th)
}

private fun copyTileInto(src: Bitmap, dst: Bitmap) {
    tileCopyCanvas.setBitmap(dst)
    tileCopyCanvas.drawBitmap(src, 0f, 0f, tileCopyPaint)
    tileCopyCanvas.setBitmap(null)
}

/**
 * Composes a full snapshot of the tiles for the reference panel or a pending
 * liquify presentation; reference-only snapshots are throttled during strokes.
 */
private fun PaintViewModel.publishTileSnapshotIfNeeded(grid: DisplayTileGrid, buffers: AtomicReferenceArray<Bitmap?>) {
    val pending = liquifyPresentation.isPending(liquifyPresentationGesture)
    val wantReference = if (referenceWindowOpen) referenceActiveTab == 1 else false
    if (!(wantReference || pending)) return
    val state = displayTiles
    val now = SystemClock.uptimeMillis()
    // Only reference-only snapshots are throttled, to one per 80 ms while a stroke renders. A
    // pending liquify presentation always composes.
    if (!pending && isStrokeRenderActive && now - state.lastSnapshotMs < 80L) return
    state.lastSnapshotMs = now
    val bitmap = composeTileSnapshot(grid, buffers) ?: return
    displayBitmap = bitmap
    if (pending) {
        liquifyPresentation.publish(liquifyPresentationGesture, bitmap)
    }
    if (wantReference) {
        // referenceCanvasRevision is bumped on the main thread.
        mainHandler.post { referenceCanvasRevision++ }
    }
}

/** Draws every live tile into the next snapshot target; null when none is available. */
private fun PaintViewModel.composeTileSnapshot(
    grid: DisplayTileGrid,
    buffers: AtomicReferenceArray<Bitmap?>,
): Bitmap? {
    val bitmap = displayTiles.nextSnapshotTarget(grid.width, grid.height) ?: return null
    tileCopyCanvas.setBitmap(bitmap)
    for (ty in 0 until grid.rows) {
        for (tx in 0 until grid.cols) {
            val tile = buffers.get(grid.tileIndex(tx, ty))
            // Missing or recycled tiles are skipped, leaving that area of the target as
            // nextSnapshotTarget returned it.
            if (tile != null && !tile.isRecycled) {
                tileCopyCanvas.drawBitmap(tile, grid.tileLeft(tx).toFloat(), grid.tileTop(ty).toFloat(), tileSnapshotPaint)
            }
        }
    }
    tileCopyCanvas.setBitmap(null)
    return bitmap
}
