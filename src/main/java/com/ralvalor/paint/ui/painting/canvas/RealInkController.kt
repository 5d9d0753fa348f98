/*
 * Bakes the regions of the render core's published canvas tiles that changed during a stroke into
 * reusable slot bitmaps and hands them to the front-buffer overlay, so ink appears there before
 * the normal view draw catches up. A stroke starts with arm, which bumps strokeSeq and sets held.
 * Each tile frame then goes through presentTileFrame into presentPending, which takes a snapshot
 * of the dirty rectangles gathered under pendingLock and either bakes them directly or, for
 * compose strokes, passes them to presentCompose, which also redraws cursor and guide boxes.
 * Commit, rejection or release arms a catch-up: once the view has drawn the recorded revision, the
 * overlay ink is cleared after a counted number of frame commits. strokeSeq snapshots let work
 * belonging to an older stroke be dropped, and four slots claimed by atomic flags limit how many
 * baked bitmaps can be in flight.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.ralvalor.paint.core.FrontBufferFeatureFlags
import com.ralvalor.paint.core.LandDiag
import com.ralvalor.paint.core.MirrorLiveGate
import com.ralvalor.paint.core.PublishedTiles
import com.ralvalor.paint.core.RealInkSink
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.invalidateCanvasFromRender
import com.ralvalor.paint.core.runCore
import com.ralvalor.paint.core.scheduleRender
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.FrontBufferCompose
import com.ralvalor.paint.model.FrontBufferHolePolicy
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.RealInkHoldPolicy
import com.ralvalor.paint.model.RealInkPresent
import com.ralvalor.paint.model.SettledTilePolicy
import com.ralvalor.paint.model.UiClipSnapshot
import com.ralvalor.paint.perf.FbGeomLog
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Publishes live canvas-revision ink tiles into the front-buffer preview layer.
 */
internal class RealInkController(private val view: CanvasTouchView) : RealInkSink {

    /**
     * Exposes held to the sink interface, so the core can tell whether a stroke currently owns the
     * front buffer.
     */
    override val holding: Boolean
        get() = held

    /**
     * Maps between bitmap and screen space for every present; while null, presents return false
     * and wantsHoldRejectReason reports pose_invalid.
     */
    @Volatile var pose: CanvasPose? = null
    /**
     * Passed with the "any rect hit a hole" flag to FrontBufferHolePolicy.decidePacket, whose
     * result is only logged; it is set only through setStrokeHoles.
     */
    @Volatile var holeMode: Int = 0
        private set
    /**
     * When true, presentPending routes to presentCompose instead of the plain bake path; it is set
     * together with composeDecor by setStrokeCompose.
     */
    @Volatile var composeStroke: Boolean = false
        private set
    @Volatile var composeDecor: FrontBufferDecor? = null
        private set
    /**
     * tipX, tipY, tipWidth and tipColor are read only by predictedTip; the NaN start values and
     * the tipWidth resets in arm and release make it return false until a real tip is written.
     */
    @Volatile var tipX: Float = Float.NaN
    @Volatile var tipY: Float = Float.NaN
    @Volatile var tipWidth: Float = 0f
    @Volatile var tipColor: Int = 0
    /**
     * Lets callers and log lines read strokeSeq without writing it.
     */
    val currentStrokeSeq: Long
        get() = strokeSeq
    /**
     * Unpacks the union of all ink published this stroke, in screen pixels; arm resets the packed
     * value, and updateClipsAndRebake returns early while this is null.
     */
    val publishedInkBounds: ClipRect?
        get() = unpackInkBounds(publishedInkBoundsPacked)
    /**
     * Forwarded unchanged to the overlay as wantsExtras on each plain present.
     */
    @Volatile var strokeWantsOverlayExtras: Boolean = false
        private set
    /**
     * Tested against every screen rect in plain presents to build the hole bit mask; a failed arm
     * sets it to null.
     */
    @Volatile var strokeHoles: HoleMask? = null
        private set
    /**
     * The cursor fields are read afresh on each present; in compose mode a cursor is drawn only if
     * cursorR is above zero, both coordinates are finite and cursorStyle is not 4, and cursorR
     * also sets the padding of the ink bounds.
     */
    @Volatile var cursorX: Float = Float.NaN
    @Volatile var cursorY: Float = Float.NaN
    @Volatile var cursorR: Float = 0f
    @Volatile var cursorStyle: Int = 0
    /**
     * Counts the valid entries in symCursorX and symCursorY; compose clamps it to 0..16 to match
     * their capacity, and arm and release reset it to zero.
     */
    @Volatile var symCursorCount: Int = 0
    val symCursorX = FloatArray(16)
    val symCursorY = FloatArray(16)

    /**
     * Copied into bakePaint.isFilterBitmap and the tile drawer's filter flag on every bakeRect
     * call.
     */
    @Volatile var interpolate: Boolean = false

    /**
     * Cleared by arm; each present reads its guide kind and a six-float segment from it.
     */
    val guideSnapshot: DynamicGuideSnapshot = DynamicGuideSnapshot()

    /**
     * True only between a successful arm and the next release; it gates presents, clip updates,
     * catch-up target recording, slot preallocation and shrinking.
     */
    @Volatile var held: Boolean = false
        private set
    /**
     * Long.MAX_VALUE in catchUpTargetRev means no revision recorded yet; onTileFrameEnd stores
     * one, and clearIfViewCaughtUp compares the drawn revision against it.
     */
    @Volatile var catchUpArmed: Boolean = false
    @Volatile var catchUpTargetRev: Long = Long.MAX_VALUE
    val catchUpPending: Boolean
        get() = catchUpArmed

    /**
     * Stores the mask before the mode; no present is triggered here.
     */
    fun setStrokeHoles(mask: HoleMask?, mode: Int) {
        strokeHoles = mask
        holeMode = mode
    }

    /**
     * The decor is written before the flag, so a reader that sees composeStroke true through the
     * volatile read also sees this decor; when turned off the decor is dropped.
     */
    fun setStrokeCompose(on: Boolean, decor: FrontBufferDecor?) {
        composeDecor = if (on) decor else null
        composeStroke = on
    }

    /**
     * Arms only when the overlay still shows ink. The target is reset to Long.MAX_VALUE so nothing
     * clears until a later onTileFrameEnd records a revision, and scheduleRender makes sure such a
     * frame end arrives.
     */
    fun armCatchUp() {
        val ov = view.frontBufferOverlay ?: return
        if (!ov.hasInk) return
        catchUpArmed = true
        catchUpTargetRev = Long.MAX_VALUE
        view.vm?.scheduleRender()
    }

    /**
     * Disarms and forgets the target; a clear probe already running stops on its own once held is
     * true or strokeSeq changes.
     */
    fun cancelCatchUp() {
        catchUpArmed = false
        catchUpTargetRev = Long.MAX_VALUE
    }

    /**
     * Records the just-finished revision as the catch-up target only while armed, not held, and
     * with no dirty render pending, then invalidates the canvas so the view draws that revision
     * and clearIfViewCaughtUp can match it.
     */
    override fun onTileFrameEnd(rev: Long) {
        if (!catchUpArmed) return
        if (held) return
        if (RalvalorCoreBridge.renderPendingDirty()) return
        catchUpTargetRev = rev
        view.vm?.invalidateCanvasFromRender()
    }

    /**
     * Unlike a normal stroke end, the overlay ink is cleared at once instead of waiting for the
     * view to catch up.
     */
    override fun onDocumentDiscarded() {
        release()
        cancelCatchUp()
        view.frontBufferOverlay?.clearInk()
    }

    /**
     * Scratch l,t,r,b box used to union the clip-overlap and hole regions before one
     * postInvalidateOnAnimation call in the plain path.
     */
    private val invalidateBounds = IntArray(4)
    /**
     * Running union, in screen pixels and padded by the cursor radius, of everything published
     * this stroke; the MAX/MIN sentinels mean empty and are restored by arm.
     */
    private var inkBoundL = Int.MAX_VALUE
    private var inkBoundT = Int.MAX_VALUE
    private var inkBoundR = Int.MIN_VALUE
    private var inkBoundB = Int.MIN_VALUE
    /**
     * Packed form of the four inkBound values so readers on other threads get a consistent box
     * from one volatile read.
     */
    @Volatile private var publishedInkBoundsPacked: Long = 0L
    /**
     * Set when clip changes queue rects for re-baking; presentPending takes and clears it under
     * the lock, passes it on as rebake, and sets it again on every failure so the next present
     * retries.
     */
    @Volatile private var rebakePending: Boolean = false

    /**
     * Receives the bitmap-space rect that updateClipsAndRebake converts each clip delta into.
     */
    private val rebakeBmpScratch = IntArray(4)

    /**
     * Snapshot of what compose draws on the front buffer besides ink: the cursor, up to 16
     * symmetry cursors and the guide kind with its segment.
     */
    private class OverlayState {
        var cursorOn = false
        var x = 0f
        var y = 0f
        var r = 0f
        var style = 0
        val symX = FloatArray(16)
        val symY = FloatArray(16)
        var symCount = 0
        var guideKind = 0
        val seg = FloatArray(6)

        // Only the flags and counts are reset; coordinates, arrays and seg keep old values, which
        // sameCursor ignores once cursorOn is false.
        fun clear() {
            cursorOn = false
            symCount = 0
            guideKind = 0
        }

        // Copies just the first symCount symmetry entries but all six segment floats.
        fun copyFrom(o: OverlayState) {
            cursorOn = o.cursorOn
            x = o.x
            y = o.y
            r = o.r
            style = o.style
            symCount = o.symCount
            System.arraycopy(o.symX, 0, symX, 0, o.symCount)
            System.arraycopy(o.symY, 0, symY, 0, o.symCount)
            guideKind = o.guideKind
            System.arraycopy(o.seg, 0, seg, 0, seg.size)
        }

        // Two cursor-off states compare equal whatever their coordinates; the guide is not
        // compared here but in FrontBufferCompose.sameGuide.
        fun sameCursor(o: OverlayState): Boolean {
            if (cursorOn != o.cursorOn) return false
            if (!cursorOn) return true
            if (x != o.x || y != o.y || r != o.r || style != o.style) return false
            if (symCount != o.symCount) return false
            for (i in 0 until symCount) {
                if (symX[i] != o.symX[i] || symY[i] != o.symY[i]) return false
            }
            return true
        }
    }

    /**
     * shownState is what the last successful compose drew, baseState what was shown before it, and
     * nextState is rebuilt on each compose; shownGen holds the overlay frontGeneration those
     * states belong to, and Int.MIN_VALUE forces a reset on the first compose.
     */
    private val shownState = OverlayState()
    private val baseState = OverlayState()
    private val nextState = OverlayState()
    private var shownGen: Int = Int.MIN_VALUE

    /**
     * busy is claimed by compare-and-set in claimSlot and reset on every failure path here; on
     * success it stays set and is handed to the overlay as slotBusy.
     */
    private class InkSlot {
        var bitmap: Bitmap? = null
        val busy = AtomicBoolean(false)
    }

    private val bmpScratch = IntArray(4)
    /**
     * 4 times 40 is 160 ints, room for 80 (x, y) pairs, one per rect up to the cap of 80 used when
     * cursor and guide boxes are appended.
     */
    private val packXY = IntArray(SLOT_COUNT * 40)
    private val packWH = IntArray(2)
    /**
     * Screen box of the document interior, zeroed when the pose is not axis-aligned or the rect
     * cannot be derived.
     */
    private val docInner = IntArray(4)
    private val chunkScratch = FloatArray(4)

    private val density: Float = view.resources.displayMetrics.density

    /**
     * Used only for half(), which sizes the boxes that cover a moving cursor.
     */
    private val footCursor = HoldCursorPainter(density)

    /**
     * Supplies linePad and vpHalf for the screen footprint of guide segments.
     */
    private val footGuide = DynamicGuidePainter(density)

    /**
     * Written only under pendingLock, so presentPending reads clips that belong with the rects it
     * takes from the same lock.
     */
    @Volatile var uiClips: UiClipSnapshot = UiClipSnapshot.EMPTY
        private set

    /**
     * Guards pendingRects, pendingCount, uiClips writes, the strokeSeq increment and the
     * take-and-clear of rebakePending.
     */
    private val pendingLock = Any()
    /**
     * Holds 8 rects as bitmap-space l,t,r,b; RealInkPresent.appendDiscrete returns the new count.
     * snapshotRects receives the copy presentPending works on, which returnPending puts back on
     * failure.
     */
    private val pendingRects = IntArray(32)
    private var pendingCount = 0
    private val snapshotRects = IntArray(32)

    /**
     * Receives regions that the overlay hands back from its queue; they are merged into the
     * pending set before the snapshot.
     */
    private val reclaimedRects = IntArray(32)

    /**
     * 320 ints hold 80 rects; entry i of screenRects and entry i of bmpRects describe the same
     * region.
     */
    private val screenRects = IntArray(320)
    private val bmpRects = IntArray(320)
    /**
     * canvasBounds is the whole bitmap projected to the screen; screenBounds is the projection of
     * one rect, later intersected with it.
     */
    private val screenBounds = IntArray(4)
    private val canvasBounds = IntArray(4)

    private val clipOverlapBounds = IntArray(4)

    /**
     * Source rect in bitmap pixels computed by RealInkPresent.bakeSrcRect, plus its Rect and RectF
     * forms.
     */
    private val bakeSrc = IntArray(4)
    private val bakeSrcRect = Rect()
    private val bakeDstRect = RectF()
    /**
     * Grown, never shrunk, to two ints per tile for the (tx, ty) pairs from tilesIntersecting.
     */
    private var tileHits = IntArray(0)

    /**
     * One canvas reused for all baking; a slot bitmap is attached only during a bake pass and
     * detached afterwards.
     */
    private val bakeCanvas = Canvas()
    private val bakePaint = Paint()

    private val tileDrawer = ClampedTileDrawer()

    /**
     * Per-tile frame number of the last write and of the last mid-stroke refresh; both are reset
     * when renderStrokeSeq sees a new stroke, and 0 means not yet this stroke.
     */
    private var tileLastWriteFrame = IntArray(0)
    private var tileRefreshedAtFrame = IntArray(0)
    private var strokeFrameNo = 0
    private var renderStrokeSeq = -1L
    private var lastMidStrokeRefreshMs = 0L
    /**
     * Scratch for tile hits and for the indices SettledTilePolicy reports as settled.
     */
    private var settledHits = IntArray(0)
    private var settledIndices = IntArray(0)

    /**
     * SLOT_COUNT, that is four, bitmaps for baked ink; when all are busy a present first asks the
     * overlay to discard queued ink.
     */
    private val slots = Array(SLOT_COUNT) { InkSlot() }
    /**
     * Incremented once per arm under pendingLock; presents compare their snapshot with it to drop
     * results of a stroke that has since been replaced.
     */
    @Volatile private var strokeSeq: Long = 0L

    /**
     * Starts a new stroke even when the preconditions fail, so the new seq and cleared state make
     * any in-flight present of the previous stroke drop its result. Returns true only when the
     * front buffer is held.
     */
    fun arm(allowed: Boolean, wantsExtras: Boolean, clips: UiClipSnapshot): Boolean {
        val overlay = view.frontBufferOverlay
        val preconditionsOk =
            allowed && overlay != null && overlay.canRenderPreview && overlay.bufferGeometryMatches(view)
        val seq: Long
        // Clearing pending rects and bumping the seq in one locked step means returnPending, which
        // checks the seq under the same lock, cannot put old rects back into the new stroke.
        synchronized(pendingLock) {
            pendingCount = 0
            strokeSeq += 1L
            seq = strokeSeq
        }
        FbGeomLog.strokeBegin(seq, preconditionsOk, view.width, view.height, pose)
        guideSnapshot.clear()
        inkBoundL = Int.MAX_VALUE
        inkBoundT = Int.MAX_VALUE
        inkBoundR = Int.MIN_VALUE
        inkBoundB = Int.MIN_VALUE
        publishedInkBoundsPacked = 0L
        rebakePending = false

        // Ends any open diagnostic hold before a new one begins, so holds are never nested.
        LandDiag.endHold()
        if (preconditionsOk) LandDiag.beginHold()
        // Failed preconditions leave the stroke unheld; armCatchUp lets ink still on the overlay
        // from an earlier stroke be cleared once the view catches up.
        if (!preconditionsOk) {
            held = false
            strokeHoles = null
            synchronized(pendingLock) { uiClips = UiClipSnapshot.EMPTY }
            cursorR = 0f
            tipWidth = 0f
            symCursorCount = 0
            armCatchUp()
            return false
        }
        synchronized(pendingLock) { uiClips = clips }
        strokeWantsOverlayExtras = wantsExtras
        tipWidth = 0f
        symCursorCount = 0
        // Hooks frameDoneCallback so each frame the overlay finishes triggers another
        // presentPending for rects that gathered meanwhile.
        overlay!!.onInkFrameDone = frameDoneCallback
        overlay.beginStroke()
        // Stops catch-up for the earlier stroke so onTileFrameEnd no longer records targets while
        // this one is drawn.
        cancelCatchUp()
        held = true
        return true
    }

    /**
     * Ignored when nothing is held; only the snapshot is replaced, nothing is re-baked.
     */
    fun updateActiveUiClips(clips: UiClipSnapshot) {
        if (!held) return
        synchronized(pendingLock) { uiClips = clips }
    }

    /**
     * Re-bakes published ink under clip regions that changed. Each delta rect is cut to the
     * published ink bounds, rounded outward (10.4..20.2 becomes 10..21), mapped to bitmap space
     * and queued; those screen areas are then invalidated and a render scheduled. Nothing happens
     * without a hold, published bounds or a pose.
     */
    fun updateClipsAndRebake(snapshot: UiClipSnapshot, deltaRects: List<ClipRect>) {
        if (!held) return
        val ib = publishedInkBounds ?: return
        val p = pose ?: return
        var enqueued = false
        synchronized(pendingLock) {
            uiClips = snapshot
            for (d in deltaRects) {
                val x = d.intersect(ib) ?: continue
                if (x.isEmpty) continue
                val l = Math.floor(x.left.toDouble()).toInt()
                val t = Math.floor(x.top.toDouble()).toInt()
                val r = Math.ceil(x.right.toDouble()).toInt()
                val b = Math.ceil(x.bottom.toDouble()).toInt()
                if (FrontBufferCompose.screenToBmpRect(p, l, t, r, b, rebakeBmpScratch)) {
                    pendingCount = RealInkPresent.appendDiscrete(
                        pendingRects, pendingCount,
                        rebakeBmpScratch[0], rebakeBmpScratch[1], rebakeBmpScratch[2], rebakeBmpScratch[3],
                    )
                    enqueued = true
                }
            }
            if (enqueued) rebakePending = true
        }
        // The same rounded intersections are recomputed outside the lock to invalidate the view,
        // and only when at least one rect was queued.
        if (enqueued) {
            for (d in deltaRects) {
                val x = d.intersect(ib) ?: continue
                if (x.isEmpty) continue
                view.invalidate(
                    Math.floor(x.left.toDouble()).toInt(),
                    Math.floor(x.top.toDouble()).toInt(),
                    Math.ceil(x.right.toDouble()).toInt(),
                    Math.ceil(x.bottom.toDouble()).toInt(),
                )
            }
            view.vm?.scheduleRender()
        }
    }

    /**
     * Clears only stroke-side state; pending rects and the overlay ink stay, and removing the ink
     * is left to catch-up or a discard.
     */
    fun release() {
        held = false
        LandDiag.endHold()
        synchronized(pendingLock) { uiClips = UiClipSnapshot.EMPTY }
        cursorR = 0f
        tipWidth = 0f
        symCursorCount = 0
    }

    fun onFrontGuideCleared() {
        view.postInvalidateOnAnimation()
    }

    /**
     * Catch-up is armed only when the overlay still shows ink; otherwise there is nothing to
     * clear.
     */
    fun releaseAndCatchUp() {
        release()
        if (view.frontBufferOverlay?.hasInk == true) armCatchUp()
    }

    /**
     * Once RealInkHoldPolicy says the drawn revision has caught up, the current seq is captured
     * and catch-up disarmed, then a probe counts frame commits and clears the overlay ink when
     * FrontBufferHolePolicy.clearAfterCommit allows it with clearDelayFrames extra frames.
     */
    fun clearIfViewCaughtUp(drawnRev: Long) {
        if (!RealInkHoldPolicy.shouldClearAfterDraw(
                held = held,
                armed = catchUpArmed,
                drawnRev = drawnRev,
                targetRev = catchUpTargetRev,
            )
        ) {
            return
        }
        val seq = strokeSeq
        cancelCatchUp()
        val extra = FrontBufferFeatureFlags.clearDelayFrames
        // Each run gives up if a stroke is held again or strokeSeq changed, so a clear never
        // removes a newer stroke's ink; after the first run it reposts itself through
        // postOnAnimation.
        val probe = object : Runnable {
            private var commits = 0
            override fun run() {
                if (held || strokeSeq != seq) return
                commits++
                if (FrontBufferHolePolicy.clearAfterCommit(commits, extra)) {
                    view.frontBufferOverlay?.clearInk()
                    return
                }
                view.postOnAnimation(this)
            }
        }
        val vto = view.viewTreeObserver
        // On API 29 and above with a live observer the first count waits for a real frame commit;
        // otherwise it waits for the next animation frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && vto.isAlive) {
            vto.registerFrameCommitCallback(probe)
        } else {
            view.postOnAnimation(probe)
        }
    }

    /**
     * Reads each volatile once into a local so the checks and the writes use the same values. On
     * success out receives x, y and width in slots 0 to 2 and colorOut[0] the color; NaN
     * coordinates or a width of zero or less give false.
     */
    fun predictedTip(out: FloatArray, colorOut: IntArray): Boolean {
        if (FrontBufferFeatureFlags.strict) return false
        if (!held || view.isTransformActive || view.overlayPanelsOpen) return false
        val width = tipWidth
        val x = tipX
        val y = tipY
        if (width <= 0f || !x.isFinite() || !y.isFinite()) return false
        out[0] = x
        out[1] = y
        out[2] = width
        colorOut[0] = tipColor
        return true
    }

    /**
     * The first failing check wins, so its order decides which reason is logged. A pose whose
     * bitmap width or height is not positive is rejected like a missing pose.
     */
    fun wantsHoldRejectReason(): Int {
        if (!held) return REJECT_NOT_HELD

        if (view.isTransformActive) return REJECT_TRANSFORM
        if (view.overlayPanelsOpen) return REJECT_PANELS
        if (view.filterSessionActive) return REJECT_FILTER
        val vm = view.vm
        if (vm?.anim?.shiftTraceActive == true) return REJECT_SHIFT_TRACE
        if (vm != null &&
            vm.drawingGuide.mode == GuideMode.SYMMETRY &&
            vm.drawingGuide.assistedDrawing &&
            vm.mirrorGate.state == MirrorLiveGate.State.FALLBACK
        ) return REJECT_MIRROR_FALLBACK
        val ov = view.frontBufferOverlay ?: return REJECT_NO_OVERLAY
        if (!ov.canRenderPreview) return REJECT_CANNOT_PREVIEW
        if (!ov.bufferStillValid) return REJECT_BUFFER_INVALID
        val p = pose ?: return REJECT_POSE_INVALID
        return if (p.bmpW > 0 && p.bmpH > 0) REJECT_NONE else REJECT_POSE_INVALID
    }

    override fun wantsHold(): Boolean = wantsHoldRejectReason() == REJECT_NONE

    /**
     * Handles one published tile frame. On any reject the hold is released if policy says so and
     * pending rects are dropped; a frame with anyFull also releases. Otherwise each incoming rect
     * is cut to the written bounds and queued, presentPending runs, and the return value says
     * whether the hold continues.
     */
    override fun presentTileFrame(
        tiles: PublishedTiles,
        rects: IntArray,
        count: Int,
        writtenLeft: Int,
        writtenTop: Int,
        writtenRight: Int,
        writtenBottom: Int,
        anyFull: Boolean,
    ): Boolean {
        val reason = wantsHoldRejectReason()
        if (reason != REJECT_NONE) {
            if (RealInkHoldPolicy.shouldReleaseOnReject(held = held, wantsHold = false)) {
                Log.i(
                    "RealInkController",
                    "ev=hold_reject reason=${rejectReasonToString(reason)} seq=$currentStrokeSeq held=$held",
                )
                releaseAndCatchUp()
            }
            synchronized(pendingLock) { pendingCount = 0 }
            return false
        }
        if (anyFull) {
            releaseAndCatchUp()
            synchronized(pendingLock) { pendingCount = 0 }
            return false
        }

        // Incoming rects are x, y, w, h and are stored as l, t, r, b: (100, 50, 64, 64) with
        // writtenRight 140 becomes (100, 50, 140, 114).
        synchronized(pendingLock) {
            for (i in 0 until count) {
                val l = max(rects[i * 4], writtenLeft)
                val t = max(rects[i * 4 + 1], writtenTop)
                val r = min(rects[i * 4] + rects[i * 4 + 2], writtenRight)
                val b = min(rects[i * 4 + 1] + rects[i * 4 + 3], writtenBottom)
                pendingCount = RealInkPresent.appendDiscrete(
                    pendingRects,
                    pendingCount,
                    l,
                    t,
                    r,
                    b,
                )
            }
        }
        // Settled-tile tracking runs only for frames that actually reached the overlay.
        val presented = presentPending(tiles)
        if (presented) {
            updateSettledTilesAndMaybeRefresh(
                tiles,
                rects,
                count,
                writtenLeft,
                writtenTop,
                writtenRight,
                writtenBottom,
            )
        }
        // Rects returned by a failed present, or added by another thread meanwhile, count as kept
        // pending.
        val keptPending: Boolean
        synchronized(pendingLock) { keptPending = pendingCount > 0 }
        return RealInkPresent.keepAfterPresent(
            wantsHold = wantsHold(),
            presented = presented,
            keptPending = keptPending,
        )
    }

    /**
     * Remembers in which frame of the stroke each tile was last written and, at most once per
     * midStrokeRefreshMs, invalidates the canvas when SettledTilePolicy reports tiles it considers
     * settled, marking those tiles refreshed at this frame.
     */
    private fun updateSettledTilesAndMaybeRefresh(
        tiles: PublishedTiles,
        rects: IntArray,
        count: Int,
        writtenLeft: Int,
        writtenTop: Int,
        writtenRight: Int,
        writtenBottom: Int,
    ) {
        val grid = tiles.grid
        val n = grid.tileCount
        if (n <= 0) return
        // Per-tile arrays are reallocated only when the tile count changes.
        if (tileLastWriteFrame.size != n) {
            tileLastWriteFrame = IntArray(n)
            tileRefreshedAtFrame = IntArray(n)
        }
        if (renderStrokeSeq != strokeSeq) {
            renderStrokeSeq = strokeSeq
            strokeFrameNo = 0
            tileLastWriteFrame.fill(0)
            tileRefreshedAtFrame.fill(0)
            lastMidStrokeRefreshMs = 0L
        }
        // The first frame of a stroke is 1, so a 0 in the per-tile arrays means not written or
        // refreshed in this stroke.
        strokeFrameNo++
        if (settledHits.size < n * 2) settledHits = IntArray(n * 2)
        for (i in 0 until count) {
            val l = max(rects[i * 4], writtenLeft)
            val t = max(rects[i * 4 + 1], writtenTop)
            val r = min(rects[i * 4] + rects[i * 4 + 2], writtenRight)
            val b = min(rects[i * 4 + 1] + rects[i * 4 + 3], writtenBottom)
            // Rects emptied by the written-bounds cut add no hits.
            if (r <= l || b <= t) continue
            val hit = grid.tilesIntersecting(l, t, r, b, settledHits)
            for (j in 0 until hit) {
                val tx = settledHits[j * 2]
                val ty = settledHits[j * 2 + 1]
                val idx = grid.tileIndex(tx, ty)
                if (idx in 0 until n) tileLastWriteFrame[idx] = strokeFrameNo
            }
        }

        // A zero or negative interval turns refreshing off; otherwise, with a 200 ms interval, a
        // last refresh at 1000 and now at 1150, nothing happens.
        val intervalMs = FrontBufferFeatureFlags.midStrokeRefreshMs
        if (intervalMs <= 0) return
        val now = SystemClock.uptimeMillis()
        if (now - lastMidStrokeRefreshMs < intervalMs) return
        // The centre of the written bounds picks the cursor tile: written x 0..600 with 256-pixel
        // tiles gives cx 300 and column 1, clamped into the grid.
        val cx = (writtenLeft + writtenRight) / 2
        val cy = (writtenTop + writtenBottom) / 2
        val cursorTx = if (grid.tileSize > 0) (cx / grid.tileSize).coerceIn(0, grid.cols - 1) else 0
        val cursorTy = if (grid.tileSize > 0) (cy / grid.tileSize).coerceIn(0, grid.rows - 1) else 0
        if (settledIndices.size < n) settledIndices = IntArray(n)
        val settled = SettledTilePolicy.findSettledTiles(
            tileLastWriteFrame,
            tileRefreshedAtFrame,
            strokeFrameNo,
            cursorTx,
            cursorTy,
            grid.cols,
            settledIndices,
        )
        if (settled <= 0) return
        for (i in 0 until settled) {
            val idx = settledIndices[i]
            tileRefreshedAtFrame[idx] = strokeFrameNo
        }
        lastMidStrokeRefreshMs = now
        view.vm?.invalidateCanvasFromRender()
    }

    /**
     * A frame the core did not keep while the overlay still shows ink arms catch-up; unlike
     * armCatchUp no render is scheduled here.
     */
    override fun finishFrame(kept: Boolean) {
        if (!kept && view.frontBufferOverlay?.hasInk == true) {
            catchUpArmed = true
            catchUpTargetRev = Long.MAX_VALUE
        }
    }

    /**
     * Runs only for the commit of the current stroke, as judged by shouldCommitStroke. A held
     * compose stroke first gets a forced present, which builds an empty next state and so erases
     * the last cursor and guide footprints, before release and catch-up.
     */
    override fun onStrokeCommitted(strokeSeq: Long) {
        if (!shouldCommitStroke(this.strokeSeq, strokeSeq)) return

        if (held && composeStroke) {
            val tiles = view.vm?.displayTiles?.published
            if (tiles != null) presentPending(tiles, force = true)
        }
        FbGeomLog.holeStrokeEnd(this.strokeSeq)
        release()
        armCatchUp()
    }

    /**
     * Builds one overlay frame from the pending rects. The checks come in order: hold reasons,
     * overlay idle, pose present and matching the tile grid, then a non-empty view; a forced
     * compose may carry on with no ink rects.
     */
    private fun presentPending(tiles: PublishedTiles, force: Boolean = false): Boolean {
        val reason = wantsHoldRejectReason()
        if (reason != REJECT_NONE) {
            if (RealInkHoldPolicy.shouldReleaseOnReject(held = held, wantsHold = false)) {
                Log.i(
                    "RealInkController",
                    "ev=present_pending_reject reason=${rejectReasonToString(reason)} seq=$currentStrokeSeq held=$held",
                )
                releaseAndCatchUp()
            }
            return false
        }
        val overlay = view.frontBufferOverlay ?: return false
        if (!overlay.isIdleForInk()) return false
        val p = pose ?: return false
        val grid = tiles.grid
        if (grid.width != p.bmpW || grid.height != p.bmpH) return false
        val vw = view.width
        val vh = view.height
        if (vw <= 0 || vh <= 0) return false

        val compose = composeStroke
        // A forced present only bypasses the pending checks for compose strokes.
        val forceCompose = force && compose
        if (!forceCompose) {
            if (synchronized(pendingLock) { pendingCount } <= 0) return false
        }

        // The reclaimed count may be negative; no rect is merged then, and presentCompose uses its
        // sign to choose how its overlay states roll back.
        val reclaimed = overlay.reclaimQueuedInkRegions(reclaimedRects)
        val clipsNow: UiClipSnapshot
        val snapSeq: Long
        val wasRebake: Boolean
        val count: Int
        // Takes clips, seq and the rebake flag, merges reclaimed regions and empties the pending
        // set in one locked step, so rects queued after this point wait for the next present.
        synchronized(pendingLock) {
            clipsNow = uiClips
            snapSeq = strokeSeq
            wasRebake = rebakePending
            rebakePending = false
            for (i in 0 until reclaimed) {
                pendingCount = RealInkPresent.appendDiscrete(
                    pendingRects,
                    pendingCount,
                    reclaimedRects[i * 4],
                    reclaimedRects[i * 4 + 1],
                    reclaimedRects[i * 4 + 2],
                    reclaimedRects[i * 4 + 3],
                )
            }
            count = pendingCount
            System.arraycopy(pendingRects, 0, snapshotRects, 0, count * 4)
            pendingCount = 0
        }
        // If a new stroke began right after the snapshot, the rects are dropped and only the
        // rebake flag is restored.
        if (snapSeq != strokeSeq) {
            if (wasRebake) rebakePending = true
            return false
        }
        if (count <= 0 && !forceCompose) {
            if (wasRebake) rebakePending = true
            return false
        }

        val bmpW = p.bmpW
        val bmpH = p.bmpH
        // Projects the whole bitmap with no padding; when that fails no rect is scanned, and only
        // a forced compose continues, with zero ink rects.
        val haveCanvas = RealInkPresent.bmpRectToScreenBounds(p, 0f, 0f, bmpW, bmpH, vw, vh, 0, canvasBounds)
        if (!haveCanvas && !forceCompose) {
            if (wasRebake) rebakePending = true
            return false
        }

        var screenCount = 0
        var bmpDirty = 0
        val scanCount = if (haveCanvas) count else 0
        for (i in 0 until scanCount) {
            // Rects are clamped to the bitmap first: (-5, 10, 300, 40) with a 256-wide bitmap
            // becomes (0, 10, 256, 40).
            val bl = snapshotRects[i * 4].coerceIn(0, bmpW)
            val bt = snapshotRects[i * 4 + 1].coerceIn(0, bmpH)
            val br = snapshotRects[i * 4 + 2].coerceIn(0, bmpW)
            val bb = snapshotRects[i * 4 + 3].coerceIn(0, bmpH)
            if (br <= bl || bb <= bt) continue
            // Each rect is projected with 2 pixels of padding and then cut to the canvas
            // projection.
            if (!RealInkPresent.bmpRectToScreenBounds(p, bl, bt, br, bb, vw, vh, 2, screenBounds)) continue
            val il = max(screenBounds[0], canvasBounds[0])
            val it = max(screenBounds[1], canvasBounds[1])
            val ir = min(screenBounds[2], canvasBounds[2])
            val ib = min(screenBounds[3], canvasBounds[3])
            if (ir <= il || ib <= it) continue
            // Counts rects that the canvas cut made smaller; the count is only logged.
            if (il != screenBounds[0] || it != screenBounds[1] || ir != screenBounds[2] || ib != screenBounds[3]) {
                bmpDirty++
            }
            val out = screenCount * 4
            bmpRects[out] = bl
            bmpRects[out + 1] = bt
            bmpRects[out + 2] = br
            bmpRects[out + 3] = bb
            screenRects[out] = il
            screenRects[out + 1] = it
            screenRects[out + 2] = ir
            screenRects[out + 3] = ib
            screenCount++
        }
        if (screenCount <= 0 && !forceCompose) {
            if (wasRebake) rebakePending = true
            return false
        }

        if (compose) {
            return presentCompose(
                tiles, p, overlay, clipsNow, vw, vh,
                count, snapSeq, screenCount, reclaimed, forceCompose, bmpDirty, wasRebake,
            )
        }

        // Bit i marks screen rect i as touching the hole grid, and the total area of hit rects is
        // summed for the log.
        var holeMask = 0
        val holes = strokeHoles
        holes?.let { hm ->
            val hg = hm.grid
            var holeRectArea = 0L
            for (i in 0 until screenCount) {
                val l = screenRects[i * 4]
                val t = screenRects[i * 4 + 1]
                val r = screenRects[i * 4 + 2]
                val b = screenRects[i * 4 + 3]
                if (hg.anyExact(l, t, r, b)) {
                    holeMask = holeMask or (1 shl i)
                    holeRectArea += (r - l).toLong() * (b - t)
                }
            }
            val pkt = FrontBufferHolePolicy.decidePacket(holeMode, holeMask != 0)
            FbGeomLog.holePacket(
                strokeSeq = snapSeq,
                rects = screenCount,
                hitRects = Integer.bitCount(holeMask),
                hitArea = holeRectArea,
                testNs = 0L,
                decision = pkt,
            )
        }

        // Union of all screen rects; its top-left corner is the slot origin for the plain path.
        var gl = Int.MAX_VALUE
        var gt = Int.MAX_VALUE
        var gr = Int.MIN_VALUE
        var gb = Int.MIN_VALUE
        for (i in 0 until screenCount) {
            val l = screenRects[i * 4]
            if (l < gl) gl = l
            val t = screenRects[i * 4 + 1]
            if (t < gt) gt = t
            val r = screenRects[i * 4 + 2]
            if (r > gr) gr = r
            val b = screenRects[i * 4 + 3]
            if (b > gb) gb = b
        }

        // The slot must hold the union, clamped to at least 1 pixel and at most the view size.
        val sw = (gr - gl).coerceIn(1, vw)
        val sh = (gb - gt).coerceIn(1, vh)
        // With all slots busy, the overlay is asked to discard queued ink to free one; if that or
        // the retry fails, the rebake flag and the rects are restored for the next present.
        val slot = claimSlot() ?: run {

            if (!overlay.discardQueuedInk()) {
                if (wasRebake) rebakePending = true
                returnPending(count, snapSeq)
                return false
            }
            claimSlot() ?: run {
                if (wasRebake) rebakePending = true
                returnPending(count, snapSeq)
                return false
            }
        }
        val bmp = try {
            ensureSlotBitmap(slot, sw, sh, vw, vh)
        } catch (_: OutOfMemoryError) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        // Each rect is drawn at its screen position minus the union origin; the first rect without
        // a drawable tile aborts the whole frame.
        bakeCanvas.setBitmap(bmp)
        var allOk = true
        for (i in 0 until screenCount) {
            val ok = bakeRect(
                tiles, p,
                bmpRects[i * 4], bmpRects[i * 4 + 1], bmpRects[i * 4 + 2], bmpRects[i * 4 + 3],
                gl, gt,
                screenRects[i * 4], screenRects[i * 4 + 1], screenRects[i * 4 + 2], screenRects[i * 4 + 3],
            )
            if (!ok) {
                allOk = false
                break
            }
        }
        bakeCanvas.setBitmap(null)

        FbGeomLog.presentFrame(
            count, screenCount, gl, gt, sw, sh, bmp.width, bmp.height,
            screenRects, bmpRects, canvasBounds, bmpDirty,
        )
        if (!allOk) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        // A new stroke began while baking: the slot is freed but the rects are not returned, since
        // they belong to the old stroke.
        if (snapSeq != strokeSeq) {
            slot.busy.set(false)
            return false
        }
        if (!held) {

            slot.busy.set(false)
            return false
        }
        // The overlay takes ownership of slot.busy; when it refuses, the slot is freed and the
        // work put back.
        if (!overlay.renderInkScreenRegions(
                screenBitmap = bmp,
                screenRects = screenRects,
                bmpRects = bmpRects,
                count = screenCount,
                pose = p,
                cursorX = cursorX,
                cursorY = cursorY,
                cursorR = cursorR,
                cursorStyle = cursorStyle,
                wantsExtras = strokeWantsOverlayExtras,
                uiClips = clipsNow,
                slotBusy = slot.busy,
                slotOriginX = gl,
                slotOriginY = gt,
                canvasBounds = canvasBounds,
                symCursorX = symCursorX,
                symCursorY = symCursorY,
                symCursorCount = symCursorCount,
                holes = holes,
                holeHitBits = holeMask,
                guideKind = if (FrontBufferHolePolicy.frontDrawsGuide(FrontBufferFeatureFlags.snapHold)) guideSnapshot.read(guideReadSeg) else 0,
                guideSeg = guideReadSeg,
                rebake = wasRebake,
            )
        ) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        // Widens the published ink bounds by ceil of cursorR with a floor of 0.75: cursorR 0 pads
        // 1 pixel, 3.2 pads 4.
        if (screenCount > 0 || wasRebake) {
            val pad = kotlin.math.ceil(cursorR.coerceAtLeast(0.75f)).toInt()
            val bl = gl - pad
            val bt = gt - pad
            val br = gr + pad
            val bb = gb + pad
            if (bl < inkBoundL) inkBoundL = bl
            if (bt < inkBoundT) inkBoundT = bt
            if (br > inkBoundR) inkBoundR = br
            if (bb > inkBoundB) inkBoundB = bb
            publishedInkBoundsPacked = packInkBounds(inkBoundL, inkBoundT, inkBoundR, inkBoundB)
        }

        // The view itself is invalidated only where ink overlaps UI clips or hole rects, clamped
        // to the view.
        invalidateBounds[0] = Int.MAX_VALUE
        invalidateBounds[1] = Int.MAX_VALUE
        invalidateBounds[2] = Int.MIN_VALUE
        invalidateBounds[3] = Int.MIN_VALUE
        var haveInvalidate = false
        if (!clipsNow.isEmpty && (screenCount > 0 || wasRebake)) {
            clipOverlapBounds[0] = Int.MAX_VALUE
            clipOverlapBounds[1] = Int.MAX_VALUE
            clipOverlapBounds[2] = Int.MIN_VALUE
            clipOverlapBounds[3] = Int.MIN_VALUE
            var anyClipOverlap = false
            for (i in 0 until screenCount) {
                if (clipsNow.accumulateIntersection(
                        screenRects[i * 4], screenRects[i * 4 + 1],
                        screenRects[i * 4 + 2], screenRects[i * 4 + 3],
                        clipOverlapBounds,
                    )
                ) anyClipOverlap = true
            }
            if (anyClipOverlap) {
                RealInkPresent.unionInto(
                    invalidateBounds,
                    clipOverlapBounds[0], clipOverlapBounds[1],
                    clipOverlapBounds[2], clipOverlapBounds[3],
                )
                haveInvalidate = true
            }
        }
        if (holeMask != 0) {
            for (i in 0 until screenCount) {
                if (holeMask and (1 shl i) == 0) continue
                RealInkPresent.unionInto(
                    invalidateBounds,
                    screenRects[i * 4], screenRects[i * 4 + 1],
                    screenRects[i * 4 + 2], screenRects[i * 4 + 3],
                )
            }
            FbGeomLog.holeRedrawRequested()
            haveInvalidate = true
        }
        if (haveInvalidate) {
            view.postInvalidateOnAnimation(
                invalidateBounds[0].coerceAtLeast(0),
                invalidateBounds[1].coerceAtLeast(0),
                invalidateBounds[2].coerceAtMost(vw),
                invalidateBounds[3].coerceAtMost(vh),
            )
        }
        return true
    }

    /**
     * Scratch segment filled by guideSnapshot.read for plain presents when the front buffer draws
     * the guide.
     */
    private val guideReadSeg = FloatArray(6)

    /**
     * Compose present: the first baked entries of screenRects are ink, and boxes covering cursor
     * and guide changes are appended after them. All boxes are converted back to bitmap space,
     * packed into one slot and baked, with empty-source boxes cleared to transparent, then handed
     * to renderComposeRegions along with the new cursor and guide state.
     */
    private fun presentCompose(
        tiles: PublishedTiles,
        p: CanvasPose,
        overlay: FrontBufferPreviewOverlay,
        clipsNow: UiClipSnapshot,
        vw: Int,
        vh: Int,
        count: Int,
        snapSeq: Long,
        baked: Int,
        reclaimed: Int,
        force: Boolean,
        bmpDirty: Int,
        wasRebake: Boolean,
    ): Boolean {
        val decor = composeDecor
        // A decor drawn for a different pose ends the hold unless the present is forced.
        if (decor != null && decor.pose != p && !force) {
            releaseAndCatchUp()
            return false
        }
        // A new overlay front generation clears both remembered states, so nothing is assumed to
        // be drawn on it.
        val gen = overlay.frontGeneration
        if (gen != shownGen) {
            shownGen = gen
            shownState.clear()
            baseState.clear()
        }

        val curA: OverlayState
        val prevA: OverlayState
        // With reclaimed zero or more, shownState falls back to baseState; a negative value
        // instead makes baseState take over shownState.
        if (reclaimed >= 0) {
            curA = shownState
            prevA = baseState
        } else {
            curA = baseState
            prevA = shownState
        }
        curA.copyFrom(prevA)

        // A forced present leaves nextState cleared, with no cursor and guide kind 0, so the boxes
        // below erase whatever was shown last.
        nextState.clear()
        if (!force) {
            val r = cursorR
            val x = cursorX
            val y = cursorY
            val style = cursorStyle
            if (r > 0f && x.isFinite() && y.isFinite() && style != 4) {
                nextState.cursorOn = true
                nextState.x = x
                nextState.y = y
                nextState.r = r
                nextState.style = style
                val n = symCursorCount.coerceIn(0, 16)
                System.arraycopy(symCursorX, 0, nextState.symX, 0, n)
                System.arraycopy(symCursorY, 0, nextState.symY, 0, n)
                nextState.symCount = n
            }
            nextState.guideKind = guideSnapshot.read(nextState.seg)
        }

        var n = baked

        // A changed cursor adds boxes around the old and new positions, sized by half the larger
        // radius plus one pixel, with the total capped at 80 rects.
        if (!nextState.sameCursor(shownState)) {
            val rr = footCursor.half(max(shownState.r, nextState.r)) + 1f
            n = FrontBufferCompose.appendCursorTransitionBoxes(
                shownState.x, shownState.y, shownState.cursorOn,
                shownState.symX, shownState.symY, shownState.symCount,
                nextState.x, nextState.y, nextState.cursorOn,
                nextState.symX, nextState.symY, nextState.symCount,
                rr, vw, vh,
                screenRects, n, 80,
            )
        }

        // A changed guide adds the footprints of both the old and the new guide, so the old one is
        // erased and the new one drawn.
        if (!FrontBufferCompose.sameGuide(
                nextState.guideKind, nextState.seg, shownState.guideKind, shownState.seg, 1, 2,
            )
        ) {
            n = appendGuideFootprint(shownState, n, vw, vh)
            n = appendGuideFootprint(nextState, n, vw, vh)
        }

        // Both passes are given baked as the start index, so the ink rects before it keep their
        // order and count.
        n = FrontBufferCompose.dropContainedAfter(screenRects, baked, n)
        n = FrontBufferCompose.absorbOverlappingAfter(screenRects, baked, n)
        // Nothing to draw: baseState takes shownState and the frame counts as presented.
        if (n <= 0) {
            baseState.copyFrom(shownState)
            return true
        }

        if (!FrontBufferCompose.isAxisAligned(p) ||
            !FrontBufferCompose.docInnerRect(p, vw, vh, docInner)
        ) {
            docInner[0] = 0; docInner[1] = 0; docInner[2] = 0; docInner[3] = 0
        }
        var maxRun = 0
        var gl = Int.MAX_VALUE
        var gt = Int.MAX_VALUE
        var gr = Int.MIN_VALUE
        var gb = Int.MIN_VALUE
        // Converts every box back to bitmap space, tracks the widest box and the union of all
        // boxes.
        for (i in 0 until n) {
            FrontBufferCompose.screenToBmpRect(
                p,
                screenRects[i * 4], screenRects[i * 4 + 1],
                screenRects[i * 4 + 2], screenRects[i * 4 + 3], bmpScratch,
            )
            bmpRects[i * 4] = bmpScratch[0]
            bmpRects[i * 4 + 1] = bmpScratch[1]
            bmpRects[i * 4 + 2] = bmpScratch[2]
            bmpRects[i * 4 + 3] = bmpScratch[3]
            val w = screenRects[i * 4 + 2] - screenRects[i * 4]
            if (w > maxRun) maxRun = w
            if (screenRects[i * 4] < gl) gl = screenRects[i * 4]
            if (screenRects[i * 4 + 1] < gt) gt = screenRects[i * 4 + 1]
            if (screenRects[i * 4 + 2] > gr) gr = screenRects[i * 4 + 2]
            if (screenRects[i * 4 + 3] > gb) gb = screenRects[i * 4 + 3]
        }

        var rgW = (gr - gl).coerceIn(1, vw)
        var rgH = (gb - gt).coerceIn(1, vh)
        // Shelves are 512 wide (or the view width if smaller) when no box is wider than 512;
        // otherwise they span the view.
        val shelvesW = if (maxRun <= 512) 512.coerceAtMost(vw) else vw
        var packed = false
        if (n > 1) {
            // Packing wins only if its rounded slot is smaller: a 900x700 union on a 1080x2000
            // view rounds to 1024x768, while a 512x300 packing rounds to 512x512.
            if (FrontBufferCompose.packShelves(screenRects, n, shelvesW, vh, packXY, packWH)) {
                val shelfArea = slotArea(packWH[0], packWH[1], vw, vh)
                val boxArea = slotArea(rgW, rgH, vw, vh)
                if (shelfArea < boxArea) {
                    rgW = packWH[0]
                    rgH = packWH[1]
                    packed = true
                }
            }
        }
        // Unpacked boxes keep their layout, offset from the union's top-left corner.
        if (!packed) {
            for (i in 0 until n) {
                packXY[i * 2] = screenRects[i * 4] - gl
                packXY[i * 2 + 1] = screenRects[i * 4 + 1] - gt
            }
        }

        val slot = claimSlot() ?: run {
            if (!overlay.discardQueuedInk()) {
                if (wasRebake) rebakePending = true
                returnPending(count, snapSeq)
                return false
            }
            claimSlot() ?: run {
                if (wasRebake) rebakePending = true
                returnPending(count, snapSeq)
                return false
            }
        }
        val bmp = try {
            ensureSlotBitmap(slot, rgW, rgH, vw, vh)
        } catch (_: OutOfMemoryError) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        bakeCanvas.setBitmap(bmp)
        // With no ink rects there is nothing that could fail; otherwise one successfully baked ink
        // rect is enough.
        var bakeOk = baked <= 0
        for (i in 0 until n) {
            val dx = packXY[i * 2]
            val dy = packXY[i * 2 + 1]
            val sl = screenRects[i * 4]
            val st = screenRects[i * 4 + 1]
            val sr = screenRects[i * 4 + 2]
            val sb = screenRects[i * 4 + 3]
            // Boxes with an empty bitmap source, such as cursor boxes off the canvas, are only
            // cleared to transparent in the slot.
            if (bmpRects[i * 4 + 2] <= bmpRects[i * 4] || bmpRects[i * 4 + 3] <= bmpRects[i * 4 + 1]) {
                clearSlotRect(dx, dy, dx + (sr - sl), dy + (sb - st))
                continue
            }
            // The origin sl minus dx places each box at its packed position, and clipToScreen
            // keeps drawing inside that box.
            val ok = bakeRect(
                tiles, p,
                bmpRects[i * 4], bmpRects[i * 4 + 1], bmpRects[i * 4 + 2], bmpRects[i * 4 + 3],
                sl - dx, st - dy,
                sl, st, sr, sb,
                clipToScreen = true,
            )
            if (i < baked && ok) bakeOk = true
        }
        bakeCanvas.setBitmap(null)

        FbGeomLog.presentFrame(
            count, baked, gl, gt, rgW, rgH, bmp.width, bmp.height,
            screenRects, bmpRects, canvasBounds, bmpDirty,
        )
        if (baked > 0 && !bakeOk) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        if (snapSeq != strokeSeq) {
            slot.busy.set(false)
            return false
        }
        if (!held) {
            slot.busy.set(false)
            return false
        }

        // The overlay gets the cursor from nextState, with radius and symmetry count zeroed when
        // the cursor is off.
        val cx = nextState.x
        val cy = nextState.y
        val cr = if (nextState.cursorOn) nextState.r else 0f
        val cs = nextState.style
        val sx = nextState.symX
        val sy = nextState.symY
        val sc = if (nextState.cursorOn) nextState.symCount else 0
        val gk = nextState.guideKind
        val seg = nextState.seg
        if (!overlay.renderComposeRegions(
                screenBitmap = bmp,
                screenRects = screenRects,
                bmpRects = bmpRects,
                packXY = packXY,
                inkCount = baked,
                count = n,
                pose = p,
                cursorX = cx,
                cursorY = cy,
                cursorR = cr,
                cursorStyle = cs,
                symCursorX = sx,
                symCursorY = sy,
                symCursorCount = sc,
                guideKind = gk,
                guideSeg = seg,
                uiClips = clipsNow,
                slotBusy = slot.busy,
                canvasBounds = canvasBounds,
                docInner = docInner,
                decor = if (decor != null && decor.pose == p) decor else null,
                rebake = wasRebake,
            )
        ) {
            slot.busy.set(false)
            if (wasRebake) rebakePending = true
            returnPending(count, snapSeq)
            return false
        }

        if (LandDiag.enabled && baked > 0) {
            LandDiag.noteCompose(
                force,
                baked,
                n,
                screenRects,
                bmpRects,
                packXY,
                bmp.width,
                bmp.height
            )
            if (LandDiag.takeShot(force)) {
                saveLandSlot(bmp, screenRects, packXY)
            }
        }
        // The states roll forward only after the overlay accepted the frame, so a failed present
        // leaves them as they were.
        baseState.copyFrom(shownState)
        shownState.copyFrom(nextState)

        // Pads by the cursor radius with a floor of 0.75, or by 1 pixel with no cursor.
        if (baked > 0 || wasRebake) {
            val pad = kotlin.math.ceil(
                if (nextState.cursorOn) nextState.r.coerceAtLeast(0.75f) else 1f,
            ).toInt()
            val bl = gl - pad
            val bt = gt - pad
            val br = gr + pad
            val bb = gb + pad
            if (bl < inkBoundL) inkBoundL = bl
            if (bt < inkBoundT) inkBoundT = bt
            if (br > inkBoundR) inkBoundR = br
            if (bb > inkBoundB) inkBoundB = bb
            publishedInkBoundsPacked = packInkBounds(inkBoundL, inkBoundT, inkBoundR, inkBoundB)
        }

        FbGeomLog.holePacket(
            strokeSeq = snapSeq,
            rects = n,
            hitRects = 0,
            hitArea = 0L,
            testNs = 0L,
            decision = 0,
        )

        // Only the ink rects are tested against UI clips; cursor and guide boxes are not.
        if (!clipsNow.isEmpty && (baked > 0 || wasRebake)) {
            clipOverlapBounds[0] = Int.MAX_VALUE
            clipOverlapBounds[1] = Int.MAX_VALUE
            clipOverlapBounds[2] = Int.MIN_VALUE
            clipOverlapBounds[3] = Int.MIN_VALUE
            var anyClipOverlap = false
            for (i in 0 until baked) {
                if (clipsNow.accumulateIntersection(
                        screenRects[i * 4], screenRects[i * 4 + 1],
                        screenRects[i * 4 + 2], screenRects[i * 4 + 3],
                        clipOverlapBounds,
                    )
                ) anyClipOverlap = true
            }
            if (anyClipOverlap) {
                view.postInvalidateOnAnimation(
                    clipOverlapBounds[0].coerceAtLeast(0),
                    clipOverlapBounds[1].coerceAtLeast(0),
                    clipOverlapBounds[2].coerceAtMost(vw),
                    clipOverlapBounds[3].coerceAtMost(vh),
                )
            }
        }
        return true
    }

    private fun appendGuideFootprint(s: OverlayState, n: Int, vw: Int, vh: Int): Int {
        // Only guide kinds 1 and 2 leave a screen footprint; kind 2 uses the vanishing-point shape.
        if (s.guideKind != 1 &&
            s.guideKind != 2
        ) return n
        // Chunks are appended after n with the same cap of 80 rects that the screenRects and
        // packXY arrays are sized for.
        return FrontBufferCompose.appendGuideChunks(
            s.seg,
            0,
            s.guideKind == 2,
            footGuide.linePad,
            footGuide.vpHalf,
            vw,
            vh,
            screenRects,
            n,
            80,
            chunkScratch,
        )
    }

    /**
     * Uses the same rounding as ensureSlotBitmap, so packed and unpacked layouts are compared by
     * the bitmap each would need: 600x100 becomes 768x512.
     */
    private fun slotArea(reqW: Int, reqH: Int, maxW: Int, maxH: Int): Long {
        val w = (((reqW + 255) and 255.inv()).coerceAtLeast(512)).coerceAtMost(maxW)
        val h = (((reqH + 255) and 255.inv()).coerceAtLeast(512)).coerceAtMost(maxH)
        return w.toLong() * h.toLong()
    }

    /**
     * Puts the last snapshot back into the pending set, unless a new stroke began, which is
     * checked under the lock so old rects never reach the new stroke.
     */
    private fun returnPending(count: Int, seq: Long) {
        if (count <= 0) return
        synchronized(pendingLock) {
            if (seq != strokeSeq) return
            for (i in 0 until count) {
                pendingCount = RealInkPresent.appendDiscrete(
                    pendingRects,
                    pendingCount,
                    snapshotRects[i * 4],
                    snapshotRects[i * 4 + 1],
                    snapshotRects[i * 4 + 2],
                    snapshotRects[i * 4 + 3],
                )
            }
        }
    }

    /**
     * Draws the published tiles covering one bitmap rect into the slot. The canvas is moved to the
     * pose centre minus the slot origin, rotated, scaled and mirrored, and then the source area is
     * filled with checkerboard or cleared and each intersecting tile drawn. Returns true only if
     * at least one tile bitmap was drawn.
     */
    private fun bakeRect(
        tiles: PublishedTiles,
        p: CanvasPose,
        bl: Int,
        bt: Int,
        br: Int,
        bb: Int,
        ox: Int,
        oy: Int,
        sl: Int,
        st: Int,
        sr: Int,
        sb: Int,
        clipToScreen: Boolean = false,
    ): Boolean {
        val hasSrc = RealInkPresent.bakeSrcRect(bl, bt, br, bb, p.scale, p.bmpW, p.bmpH, bakeSrc)
        if (!hasSrc) {
            // With no source rect, only compose clears its slot area; either way the rect counts
            // as failed.
            if (clipToScreen) clearSlotRect(sl - ox, st - oy, sr - ox, sb - oy)
            return false
        }
        // Parts of the screen rect that the source does not cover are cleared first so no stale
        // pixels show.
        if (!RealInkPresent.bakeCoversScreenRect(p, bakeSrc[0], bakeSrc[1], bakeSrc[2], bakeSrc[3], sl, st, sr, sb)) {
            clearSlotRect(sl - ox, st - oy, sr - ox, sb - oy)
        }
        bakeSrcRect.set(bakeSrc[0], bakeSrc[1], bakeSrc[2], bakeSrc[3])
        // Bitmap coordinates are shifted to centre on the origin: with bmpW 1000, halfW is 500 and
        // x 600 becomes 100.
        bakeDstRect.set(
            bakeSrc[0] - p.halfW,
            bakeSrc[1] - p.halfH,
            bakeSrc[2] - p.halfW,
            bakeSrc[3] - p.halfH,
        )
        bakeCanvas.save()
        if (clipToScreen) {
            bakeCanvas.clipRect(
                (sl - ox).toFloat(),
                (st - oy).toFloat(),
                (sr - ox).toFloat(),
                (sb - oy).toFloat(),
            )
        }
        bakeCanvas.translate(p.centerX - ox.toFloat(), p.centerY - oy.toFloat())
        bakeCanvas.rotate(p.rotation)
        bakeCanvas.scale(p.scale, p.scale)
        bakeCanvas.scale(p.signX, p.signY)
        bakeCanvas.clipRect(bakeDstRect)

        // The checkerboard copy uses SRC mode, so it replaces the slot pixels instead of blending
        // over them, the same way the CLEAR fallback does.
        val cb = checkerBakePaint()
        if (cb != null) {
            bakeCanvas.drawRect(bakeDstRect, cb)
        } else {
            bakeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }

        val filter = interpolate
        bakePaint.isFilterBitmap = filter
        val grid = tiles.grid
        if (tileHits.size < grid.tileCount * 2) tileHits = IntArray(grid.tileCount * 2)
        val n = grid.tilesIntersecting(bakeSrc[0], bakeSrc[1], bakeSrc[2], bakeSrc[3], tileHits)
        var drewAny = false
        for (i in 0 until n) {
            val tx = tileHits[i * 2]
            val ty = tileHits[i * 2 + 1]
            val idx = grid.tileIndex(tx, ty)
            val bmp = tiles.tiles[idx]
            // Missing or recycled tile bitmaps are skipped and do not count as drawn.
            if (bmp == null || bmp.isRecycled) continue
            tileDrawer.draw(
                bakeCanvas,
                idx,
                grid.tileCount,
                bmp,
                grid.tileLeft(tx) - p.halfW,
                grid.tileTop(ty) - p.halfH,
                filter,
            )
            drewAny = true
        }
        bakeCanvas.restore()
        return drewAny
    }

    /**
     * Caches a copy of the view's checkerboard paint set to SRC, rebuilt only when the view hands
     * out a different Paint instance.
     */
    private fun checkerBakePaint(): Paint? {
        val live = view.checkerboardPaint ?: return null
        if (live !== checkerSource) {
            checkerSource = live
            checkerBake = Paint(live).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            }
        }
        return checkerBake
    }

    private var checkerSource: Paint? = null
    private var checkerBake: Paint? = null

    /**
     * Returns the first free slot, claimed atomically, or null when all four are busy.
     */
    private fun claimSlot(): InkSlot? {
        for (s in slots) if (s.busy.compareAndSet(false, true)) return s
        return null
    }

    /**
     * Diagnostics only: crops the first box from its packed position in the slot, clamped to the
     * bitmap, and writes it as a PNG into the app's external files directory, recycling the crop
     * afterwards.
     */
    private fun saveLandSlot(bmp: Bitmap, screenRects: IntArray, packXY: IntArray) {
        if (!LandDiag.enabled) return
        val vw = (screenRects[2] - screenRects[0]).coerceAtLeast(1)
        val vh = (screenRects[3] - screenRects[1]).coerceAtLeast(1)
        val x0 = packXY[0].coerceIn(0, (bmp.width - 1).coerceAtLeast(0))
        val y0 = packXY[1].coerceIn(0, (bmp.height - 1).coerceAtLeast(0))
        val cw = vw.coerceAtMost(bmp.width - x0)
        val ch = vh.coerceAtMost(bmp.height - y0)
        if (cw <= 0 || ch <= 0) return
        val out = view.context.getExternalFilesDir(null) ?: return
        val f = File(out, "slot-${SystemClock.uptimeMillis()}.png")
        val crop = Bitmap.createBitmap(bmp, x0, y0, cw, ch)
        try {
            FileOutputStream(f).use { crop.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Log.i("LandDiag", "ev=slot file=${f.absolutePath} ${cw}x$ch")
        } catch (t: Throwable) {
            Log.i("LandDiag", "ev=slot fail ${t.javaClass.simpleName}")
        } finally {
            crop.recycle()
        }
    }

    /**
     * Clears a slot rect to transparent and restores the canvas state, so the current transform is
     * unaffected.
     */
    private fun clearSlotRect(l: Int, t: Int, r: Int, b: Int) {
        if (r <= l || b <= t) return
        bakeCanvas.save()
        bakeCanvas.clipRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())
        bakeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        bakeCanvas.restore()
    }

    /**
     * Reuses the slot bitmap if it is large enough and no larger than the view; otherwise it
     * allocates a new one rounded up to multiples of 256, at least 512 and at most the view:
     * 300x1200 on a 1080x2000 view gives 512x1280.
     */
    private fun ensureSlotBitmap(slot: InkSlot, reqW: Int, reqH: Int, maxW: Int, maxH: Int): Bitmap {
        val existing = slot.bitmap
        if (existing != null && !existing.isRecycled &&
            existing.width >= reqW && existing.height >= reqH &&
            existing.width <= maxW && existing.height <= maxH
        ) {
            return existing
        }
        val w = (((reqW + 255) and 255.inv()).coerceAtLeast(512)).coerceAtMost(maxW)
        val h = (((reqH + 255) and 255.inv()).coerceAtLeast(512)).coerceAtMost(maxH)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { slot.bitmap = it }
    }

    /**
     * Coalesces overlay frame-done signals so at most one present is queued on the render handler;
     * without a handler the flag is cleared and nothing runs.
     */
    private val frameDoneCallback: () -> Unit = {
        if (repostPending.compareAndSet(false, true)) {
            val h = view.vm?.renderHandler
            if (h == null) repostPending.set(false) else h.post(repostRunnable)
        }
    }
    private val repostPending = AtomicBoolean(false)
    /**
     * Clears the flag before presenting, so a frame that finishes during this present can queue
     * one more.
     */
    private val repostRunnable = Runnable {
        repostPending.set(false)
        view.vm?.displayTiles?.published?.let { tiles -> presentPending(tiles) }
    }

    /**
     * Preallocates slots for a new surface size only when no stroke is held, on the core thread
     * when a view model is present.
     */
    fun onSurfaceChanged(w: Int, h: Int) {

        if (held || w <= 0 || h <= 0) return
        val (targetW, targetH) = sensiblePreallocateSize(w, h, minPx = 512, maxThreshold = 1024)
        val vm = view.vm
        if (vm != null) vm.runCore(background = false) { preallocateSlots(targetW, targetH) }
        else preallocateSlots(targetW, targetH)
    }

    /**
     * Grows only free slots whose bitmap is missing, recycled or too small, and stops at the first
     * allocation failure.
     */
    fun preallocateSlots(targetW: Int, targetH: Int) {
        val w = ((targetW + 255) and 255.inv()).coerceAtLeast(512)
        val h = ((targetH + 255) and 255.inv()).coerceAtLeast(512)
        for (s in slots) {
            if (s.busy.get()) continue
            val bmp = s.bitmap
            if (bmp == null || bmp.isRecycled || bmp.width < w || bmp.height < h) {
                try {
                    s.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                } catch (_: OutOfMemoryError) {
                    return
                }
            }
        }
    }

    /**
     * Drops bitmaps of free slots that shouldShrinkSlot flags at a threshold of 1024 while nothing
     * is held.
     */
    fun shrinkSlotsWhenIdle() {
        if (held) return
        for (s in slots) {
            if (s.busy.get()) continue
            val bmp = s.bitmap ?: continue
            if (shouldShrinkSlot(
                    held = false,
                    isBusy = false,
                    width = bmp.width,
                    height = bmp.height,
                    threshold = 1024,
                )
            ) {
                s.bitmap = null
            }
        }
    }

    /**
     * The held and catch-up checks are repeated on the UI thread before trimming the stroke layer,
     * since either may change after the core-thread step.
     */
    override fun trimMemory() {
        val vm = view.vm
        if (vm != null) {
            vm.runCore(background = false) {
                if (held || catchUpArmed) return@runCore
                shrinkSlotsWhenIdle()
                view.post {
                    if (held || catchUpArmed) return@post
                    view.frontBufferOverlay?.trimStrokeLayer()
                }
            }
            return
        }
        if (held || catchUpArmed) return
        shrinkSlotsWhenIdle()
        view.frontBufferOverlay?.trimStrokeLayer()
    }

    companion object {

        /**
         * Returned by wantsHoldRejectReason, which checks them in this order.
         */
        const val REJECT_NONE = 0
        const val REJECT_NOT_HELD = 1
        const val REJECT_TRANSFORM = 2
        const val REJECT_PANELS = 3
        const val REJECT_FILTER = 4
        const val REJECT_SHIFT_TRACE = 5
        const val REJECT_MIRROR_FALLBACK = 6
        const val REJECT_NO_OVERLAY = 7
        const val REJECT_CANNOT_PREVIEW = 8
        const val REJECT_BUFFER_INVALID = 9
        const val REJECT_POSE_INVALID = 10

        /**
         * Turns a reject code into the token used in hold_reject and present_pending_reject log
         * lines; unknown codes give "unknown".
         */
        fun rejectReasonToString(reason: Int): String = when (reason) {
            REJECT_NOT_HELD -> "not_held"
            REJECT_TRANSFORM -> "transform_active"
            REJECT_PANELS -> "panels_open"
            REJECT_FILTER -> "filter_session"
            REJECT_SHIFT_TRACE -> "shift_trace"
            REJECT_MIRROR_FALLBACK -> "mirror_fallback"
            REJECT_NO_OVERLAY -> "no_overlay"
            REJECT_CANNOT_PREVIEW -> "cannot_preview"
            REJECT_BUFFER_INVALID -> "buffer_invalid"
            REJECT_POSE_INVALID -> "pose_invalid"
            else -> "unknown"
        }

        /**
         * Sizes the slots array and the packXY scratch.
         */
        const val SLOT_COUNT = 4
        const val SLOT_MIN_PX = 512
    }
}
