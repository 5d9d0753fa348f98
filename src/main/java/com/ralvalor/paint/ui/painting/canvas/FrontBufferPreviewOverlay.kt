/*
 * Transparent, always-on-top SurfaceView that shows low-latency stroke preview through
 * CanvasFrontBufferedRenderer, drawing pooled packets on the renderer's thread. Submitters fill a
 * pooled FrontBufferPathPacket through renderInkScreenRegions or renderComposeRegions.
 * submitInkPacket keeps at most one packet rendering and one queued, and each new submit replaces
 * the queued one. After drawing, each ink packet goes into a ring of GPU-pending packets that
 * render-complete callbacks release in order, which frees its bitmap slot. A screen-sized
 * strokeLayer mirrors the ink so the previous frame's tip, cursor and guide can be erased and the
 * ink beneath restored. Surface geometry events, multi-buffer redraws and clears release or reset
 * the whole queue and notify the RealInkController.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import androidx.graphics.lowlatency.CanvasFrontBufferedRenderer
import androidx.graphics.surface.SurfaceControlCompat

import com.ralvalor.paint.core.stylus.FrontBufferProbe
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.FrontBufferCompose
import com.ralvalor.paint.model.FrontBufferHolePolicy
import com.ralvalor.paint.model.FrontBufferSurfaceGate
import com.ralvalor.paint.model.UiClipSnapshot
import com.ralvalor.paint.perf.FbGeomLog

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private const val MAX_STAMPS = 64
private const val MAX_UI_CLIPS = 24

/**
 * 前缓冲 live preview overlay。
 *
 * 两种包：
 * - ink：按屏幕矩形贴墨 + UI 区 clipOut + 预测笔尖 / 光标 / 指导线
 * - compose：多块墨合成 + under/over 装饰 Picture
 */
class FrontBufferPreviewOverlay @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : SurfaceView(context, attrs) {

    companion object {
        private const val TAG = "FrontBufferOverlay"
        /** 墨包池大小（2 的幂，POOL_MASK 取模）。 */
        private const val POOL_SIZE = 8
        /**
         * This works only because POOL_SIZE is a power of two: an index masked with POOL_MASK
         * wraps, e.g. (7 + 1) and 7 = 0.
         */
        private const val POOL_MASK = POOL_SIZE - 1
    }

    /** 最近一次 surface 回调的几何。 */
    @Volatile private var surfaceW: Int = 0
    @Volatile private var surfaceH: Int = 0
    /**
     * Cleared on surfaceDestroyed; the geometry gates refuse while it is false.
     */
    @Volatile private var surfaceValid: Boolean = false

    /**
     * Returns false until the renderer exists. After that it compares the last surface size with
     * this view's size, and both views' sizes and on-screen positions, as FrontBufferSurfaceGate
     * judges them.
     */
    internal fun bufferGeometryMatches(target: View): Boolean {
        if (!isRendererInitialized) return false
        getLocationOnScreen(geomLocSelf)
        target.getLocationOnScreen(geomLocTarget)
        return FrontBufferSurfaceGate.geometryMatches(
            surfaceValid, surfaceW, surfaceH, width, height,
            geomLocSelf[0], geomLocSelf[1], target.width, target.height,
            geomLocTarget[0], geomLocTarget[1],
        )
    }

    internal val bufferStillValid: Boolean
        get() = FrontBufferSurfaceGate.stillValid(surfaceValid, surfaceW, surfaceH, width, height)
    /**
     * hasContent covers anything submitted, including ink; hasInkContent covers only ink packets.
     * Both are set on submit and cleared by clears, surface loss and release.
     */
    @Volatile
    private var hasContent = false
    @Volatile
    private var hasInkContent = false
    /** clear / 多缓冲重绘时递增的代计数。 */
    @Volatile internal var frontGeneration: Int = 0
        private set
    /** 真墨 controller；surface 变化时联动 release / catch-up。 */
    @Volatile internal var realInk: RealInkController? = null

    /** 墨帧完成回调。 */
    @Volatile var onInkFrameDone: (() -> Unit)? = null

    /**
     * A single reusable clear packet; its inFlight flag is reset right after drawing because it
     * never enters the GPU-pending ring.
     */
    private val clearPacket = FrontBufferPathPacket(isClear = true)
    private val inkPool = Array(POOL_SIZE) { FrontBufferPathPacket() }
    private var inkPoolIndex = 0

    /**
     * Guarded by submitLock. activeRender is the packet handed to the renderer, and queuedPacket
     * is at most one packet waiting behind it. A newer submit releases the waiting one, so only
     * the latest frame is kept.
     */
    private var activeRender: FrontBufferPathPacket? = null
    private var queuedPacket: FrontBufferPathPacket? = null
    private val submitLock = Any()

    /** 已提交 GPU 的墨包，按序在 [onFrontBufferedLayerRenderComplete] 回收。 */
    private val gpuPending = arrayOfNulls<FrontBufferPathPacket>(POOL_SIZE)
    /**
     * Head and length of the ring; the next push goes to slot (head + count) and (size - 1).
     */
    private var gpuPendingHead = 0
    private var gpuPendingCount = 0
    private var frontRenderer: Any? = null
    private var isRendererInitialized = false

    /** overlay 是否完成渲染器初始化。 */
    val canRenderPreview: Boolean get() = isRendererInitialized

    /** stroke 累积层（前缓冲尺寸），擦除叠加时从中恢复墨。 */
    private var strokeLayer: Bitmap? = null
    private var strokeCanvas: Canvas? = null
    private var strokeBufferW = 0
    private var strokeBufferH = 0
    private val strokeLayerDirty = Rect()
    private val composeRegion = Region()
    private val composePath = Path()
    private val composeSrc = Rect()
    private val composeDst = RectF()
    private val composeBounds = Rect()
    /**
     * 7680 floats hold up to 1920 four-value rectangles written by computeRebakeHoles.
     */
    private val rebakeHolesScratch = FloatArray(7680)
    /**
     * SRC replaces destination pixels, so transparent parts of the ink also clear what lay
     * beneath; with filtering and anti-aliasing off, the blit stays pixel-exact.
     */
    private val screenInkPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        isFilterBitmap = false
        isAntiAlias = false
    }
    private val poseMatrix = Matrix()
    private val inverseMatrix = Matrix()
    private val blitSrc = Rect()
    private val blitDst = RectF()
    private val blitClip = IntArray(4)
    /**
     * True when prevOverlay holds bounds that the next ink packet must erase.
     */
    private var prevOverlayValid = false

    /** 上一次探到的预测笔尖。 */
    private var lastTipValid = false
    private var lastTipX = 0f
    private var lastTipY = 0f
    private var lastTipHalf = 0f
    private val tipOut = FloatArray(3)
    private val tipColor = IntArray(1)
    private val tipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** 上一帧光标 / 笔尖叠加的 bounds。 */
    private val prevOverlay = RectF()

    /** 前缓冲上当前是否有指导线（[noteGuideOnScreen] 维护）。 */
    @Volatile internal var guideOnScreen = false
        private set
    private val guidePainter = DynamicGuidePainter(context.resources.displayMetrics.density)
    /** 上一帧指导线 p0/p1/vp，供 [erasePrevGuide] 擦除。 */
    private val prevGuideSeg = FloatArray(6)
    private var prevGuideKind = 0
    /**
     * The strokeLayer that guideRestorePaint's shader was built from.
     */
    private var guideRestoreFor: Bitmap? = null
    /**
     * Square caps with SRC copy the layer back under the previous guide line, ends included.
     */
    private val guideRestorePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
        isAntiAlias = false
        isFilterBitmap = false
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    }
    private val density = context.resources.displayMetrics.density
    private val cursorPainter = HoldCursorPainter(density)
    /** hole 命中矩形的墨 paint，shader 由 [holeInkPaintFor] 设置。 */
    private val holeInkPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        isFilterBitmap = false
        isAntiAlias = false
    }
    /**
     * Removes destination alpha where the mask bitmap is opaque; used to cut the cursor out over
     * holes.
     */
    private val holeDstOutPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        isFilterBitmap = false
        isAntiAlias = false
    }
    /** hole mask shader 缓存。 */
    private var holeMaskBitmap: Bitmap? = null
    private var holeMaskShader: BitmapShader? = null
    /**
     * Four cache slots, each pairing an ink bitmap with its shader and its ink-minus-mask
     * ComposeShader.
     */
    private val holeSlotBitmaps = arrayOfNulls<Bitmap>(4)
    private val holeSlotShaders = arrayOfNulls<BitmapShader>(4)
    private val holeComposeShaders = arrayOfNulls<ComposeShader>(4)
    private var holeCacheNext: Int = 0
    private val holeLocalMatrix = Matrix()
    private val holeCursorBox = IntArray(4)
    private val geomLocSelf = IntArray(2)
    private val geomLocTarget = IntArray(2)

    /**
     * Every change or loss of the surface is routed into onSurfaceGeometry; creation alone carries
     * no size and is ignored.
     */
    private val surfaceGeometryCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            onSurfaceGeometry(true, width, height)
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            onSurfaceGeometry(false, 0, 0)
        }
        override fun surfaceCreated(holder: SurfaceHolder) {}
    }

    init {
        // Sits on top so the preview covers the canvas view; the translucent format lets uncovered
        // pixels show through.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        isFocusable = false
        isClickable = false
        // The renderer is tried only on API 29+ and when the probe reports support; otherwise
        // isRendererInitialized stays false and every render call returns false.
        if (FrontBufferProbe.isSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initRenderer()
            if (isRendererInitialized) {
                holder.addCallback(surfaceGeometryCallback)
                // surface 已存在时不会再收到 surfaceChanged，立即同步一次几何
                val surface = holder.surface
                if (surface != null && surface.isValid) {
                    val frame = holder.surfaceFrame
                    onSurfaceGeometry(true, frame.width(), frame.height())
                }
            }
        }
    }

    /**
     * Forgets the previous tip, cursor and guide bounds so the next ink frame does not erase them.
     * Used whenever the front buffer was cleared and those pixels are already gone.
     */
    private fun invalidatePrevOverlay() {
        prevOverlayValid = false
        prevGuideKind = 0
        noteGuideOnScreen(false)
    }

    /** 更新指导线在屏状态；指导线消失且需要重绘时通知 realInk。 */
    private fun noteGuideOnScreen(now: Boolean) {
        val was = guideOnScreen
        guideOnScreen = now
        if (FrontBufferHolePolicy.guideClearedNeedsRedraw(was, now, realInk?.held == true)) {
            realInk?.onFrontGuideCleared()
        }
    }

    /** Surface 几何变化：按 gate 决定是否 release realInk；有效时通知新尺寸。 */
    private fun onSurfaceGeometry(valid: Boolean, w: Int, h: Int) {
        // realInk is read once so the release decision and the calls below act on the same
        // controller.
        val captured = realInk
        // Decided from the old surface size, before the fields are overwritten.
        val releases = FrontBufferSurfaceGate.surfaceEventReleases(
            captured?.held == true, surfaceW, surfaceH, valid, w, h)
        surfaceW = w; surfaceH = h; surfaceValid = valid
        if (!valid) {
            hasContent = false
            hasInkContent = false
        }
        if (releases && captured != null) {
            // A held stroke is released with catch-up so its ink can be drawn again; otherwise a
            // plain release is enough.
            if (captured.held) {
                android.util.Log.i(
                    "FrontBufferOverlay",
                    "ev=surface_changed_release seq=${captured.currentStrokeSeq}",
                )
                captured.releaseAndCatchUp()
            } else {
                captured.release()
            }
            // After a release, the touch view is asked to redraw.
            targetTouchView?.postInvalidate()
        }
        if (valid && captured != null && w > 0 && h > 0) {
            captured.onSurfaceChanged(w, h)
        }
    }

    private fun initRenderer() {
        try {
            val callbacks = object : CanvasFrontBufferedRenderer.Callback<FrontBufferPathPacket> {
                override fun onDrawFrontBufferedLayer(
                    canvas: Canvas, bufferWidth: Int, bufferHeight: Int,
                    param: FrontBufferPathPacket,
                ) {
                    try {
                        when {
                            param.isClear -> {
                                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                                clearStrokeLayerDirty()
                                invalidatePrevOverlay()
                            }
                            param.ink -> drawInkPacket(canvas, bufferWidth, bufferHeight, param)
                        }
                    } finally {
                        // This runs even if drawing throws. Ink packets still reach the
                        // GPU-pending ring and the queued packet is still dispatched, while a
                        // clear packet is freed at once.
                        if (param.ink) {
                            // 墨包等 GPU 完成回调后再回收
                            pushGpuPending(param)
                            drainQueuedAfterRender()
                        } else {
                            param.inFlight.set(false)
                        }
                    }
                }

                override fun onFrontBufferedLayerRenderComplete(
                    frontBufferedLayerSurfaceControl: SurfaceControlCompat,
                    transaction: SurfaceControlCompat.Transaction,
                ) {
                    // Frames complete in submission order, so the oldest pending packet is the one
                    // just shown; its bitmap slot is freed here.
                    synchronized(submitLock) {
                        popGpuPendingLocked()
                    }?.let {
                        releaseInkRef(it)
                        it.inFlight.set(false)
                    }
                    notifyInkFrameDone()
                }

                override fun onDrawMultiBufferedLayer(
                    canvas: Canvas, bufferWidth: Int, bufferHeight: Int,
                    params: Collection<FrontBufferPathPacket>,
                ) {
                    try {
                        // A multi-buffered redraw wipes the preview and raises frontGeneration, so
                        // holders of an older generation know the front content was lost.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                        frontGeneration++
                        clearStrokeLayerDirty()
                        invalidatePrevOverlay()
                    } finally {
                        // Queued and pending packets are dropped because their content was just
                        // wiped.
                        resetInkQueue()
                        // 前缓冲被清：握笔中则 release，之后若仍是同一笔再 armCatchUp
                        val captured = realInk
                        if (captured != null && captured.held) {
                            val seq = captured.currentStrokeSeq
                            android.util.Log.i("FrontBufferOverlay", "ev=multi_buffered_redraw_release seq=$seq")
                            captured.release()
                            val touchView = targetTouchView
                            // This check runs later on the UI thread. Catch-up is armed only if no
                            // new hold began and the stroke sequence is unchanged, e.g. seq 12
                            // recorded here is still 12 when the post runs.
                            touchView?.post {
                                if (!captured.held && captured.currentStrokeSeq == seq) captured.armCatchUp()
                                touchView.invalidate()
                            }
                        }
                    }
                }

                override fun onMultiBufferedLayerRenderComplete(
                    frontBufferedLayerSurfaceControl: SurfaceControlCompat,
                    multiBufferedLayerSurfaceControl: SurfaceControlCompat,
                    transaction: SurfaceControlCompat.Transaction,
                ) {
                    resetInkQueue()
                    notifyInkFrameDone()
                }
            }
            frontRenderer = CanvasFrontBufferedRenderer(this, callbacks)
            isRendererInitialized = true
            Log.d(TAG, "CanvasFrontBufferedRenderer initialized successfully (graphics-core 1.1.0-beta01)")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to initialize CanvasFrontBufferedRenderer", e)
            // On failure the overlay stays inert; every render entry point checks
            // isRendererInitialized.
            frontRenderer = null
            isRendererInitialized = false
            noteGuideOnScreen(false)
        }
    }

    /**
     * Scans the pool round-robin from inkPoolIndex and claims the first free packet by
     * compare-and-set. E.g. index 6, with packet 6 busy and 7 free, returns pool[7] and moves the
     * index to (6 + 1 + 1) and 7 = 0. Returns null when all eight are in flight.
     */
    private fun obtainInkPacket(): FrontBufferPathPacket? {
        for (i in 0 until POOL_SIZE) {
            val pkt = inkPool[(inkPoolIndex + i) and POOL_MASK]
            if (pkt.inFlight.compareAndSet(false, true)) {
                inkPoolIndex = (inkPoolIndex + i + 1) and POOL_MASK
                return pkt
            }
        }
        return null
    }

    /** 是否能借到墨包：有空闲包，或有可丢弃的排队包。 */
    fun isIdleForInk(): Boolean {
        if (!isRendererInitialized) return false
        // A queued packet counts as available because submitting replaces it.
        synchronized(submitLock) { if (queuedPacket != null) return true }
        for (pkt in inkPool) if (!pkt.inFlight.get()) return true
        return false
    }

    /** 丢弃排队中的墨包；返回是否丢弃了一个。 */
    fun discardQueuedInk(): Boolean {
        synchronized(submitLock) {
            if (queuedPacket != null) {
                releaseQueuedLocked()
                return true
            }
        }
        return false
    }

    /**
     * 取出排队中的墨包并回收，把其 `[bmpLeft,bmpTop,bmpRight,bmpBottom]` 写入 [outBmpRects]。
     * 返回写入的矩形数；没有排队包时返回 -1。
     */
    fun reclaimQueuedInkRegions(outBmpRects: IntArray): Int {
        synchronized(submitLock) {
            val packet = queuedPacket ?: return -1
            queuedPacket = null
            // Clamped to POOL_SIZE and to what the output can hold; e.g. an array of 16 ints takes
            // at most 4 rectangles.
            val rects = minOf(packet.inkCount, POOL_SIZE, outBmpRects.size / 4)
            if (rects > 0) {
                System.arraycopy(packet.bmpRects, 0, outBmpRects, 0, rects * 4)
            }
            releaseInkRef(packet)
            packet.inFlight.set(false)
            return rects
        }
    }

    /** 把已渲染好的墨 Bitmap 按屏幕矩形提交到前缓冲；返回是否已提交或排队。 */
    internal fun renderInkScreenRegions(
        screenBitmap: Bitmap,
        screenRects: IntArray,
        bmpRects: IntArray,
        count: Int,
        pose: CanvasPose,
        cursorX: Float, cursorY: Float, cursorR: Float, cursorStyle: Int,
        wantsExtras: Boolean,
        uiClips: UiClipSnapshot,
        /** 墨所在 bitmap 槽的占用标记，包回收时置 false。 */
        slotBusy: AtomicBoolean,
        /** [screenBitmap] 原点在屏幕坐标中的位置。 */
        slotOriginX: Int,
        slotOriginY: Int,
        /** [l,t,r,b] 画布屏幕投影；墨贴图裁到其内。 */
        canvasBounds: IntArray,
        /** 对称副光标（≤16）；null = 无。 */
        symCursorX: FloatArray? = null,
        symCursorY: FloatArray? = null,
        symCursorCount: Int = 0,
        holes: HoleMask? = null,
        holeHitBits: Int = 0,
        /** 1 = 直线，2 = 透视，其他 = 无指导线。 */
        guideKind: Int = 0,
        guideSeg: FloatArray? = null,
        rebake: Boolean = false,
    ): Boolean {
        if (!isRendererInitialized) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (screenBitmap.isRecycled) return false
        // Ink packets carry at most POOL_SIZE (8) rectangles, and later input entries are ignored;
        // hole hit bit i refers to rectangle i.
        val n = count.coerceAtMost(POOL_SIZE)
        if (n <= 0) return false

        var pkt = obtainInkPacket()
        // 池满时丢弃排队包后重试一次
        if (pkt == null && discardQueuedInk()) pkt = obtainInkPacket()
        val p = pkt ?: return false
        return try {
            p.ink = true
            p.rebake = rebake
            p.isClear = false
            p.compose = false
            p.decor = null
            p.rectCount = n
            p.inkCount = n
            System.arraycopy(screenRects, 0, p.screenRects, 0, n * 4)
            System.arraycopy(bmpRects, 0, p.bmpRects, 0, n * 4)
            System.arraycopy(canvasBounds, 0, p.canvasScreen, 0, 4)
            p.slotOriginX = slotOriginX
            p.slotOriginY = slotOriginY
            p.inkBitmap = screenBitmap
            p.pose = pose
            p.cursorX = cursorX
            p.cursorY = cursorY
            p.cursorR = cursorR
            p.cursorStyle = cursorStyle
            // Symmetry cursors are copied only when both arrays are present, and at most 16 of
            // them.
            val symN = if (symCursorX != null && symCursorY != null)
                symCursorCount.coerceAtMost(16) else 0
            p.symCursorCount = symN
            if (symN > 0 && symCursorX != null && symCursorY != null) {
                System.arraycopy(symCursorX, 0, p.symCursorX, 0, symN)
                System.arraycopy(symCursorY, 0, p.symCursorY, 0, symN)
            }
            p.wantsExtras = wantsExtras
            // copyInto reports how many UI clip rectangles it wrote, capped at 24.
            p.uiClipCount = uiClips.copyInto(p.uiClipRects, 24)
            // A mask without a bitmap cannot be sampled, so it is dropped together with the hit
            // bits.
            p.holeMask = holes?.takeIf { it.bitmap != null }
            p.holeHitBits = if (p.holeMask != null) holeHitBits else 0
            // Only kinds 1 and 2 keep a segment; any other value means no guide.
            if (guideSeg != null && (guideKind == 1 || guideKind == 2)) {
                p.guideKind = guideKind
                System.arraycopy(guideSeg, 0, p.guideSeg, 0, 6)
            } else {
                p.guideKind = 0
            }
            p.inkSlotBusy = slotBusy
            submitInkPacket(p)
        } catch (e: Throwable) {
            // Undoes the references set so far and returns the packet to the pool before reporting
            // failure.
            p.inkSlotBusy = null
            p.inkBitmap = null
            p.holeMask = null
            p.holeHitBits = 0
            p.guideKind = 0
            p.uiClipCount = 0
            p.inFlight.set(false)
            Log.w(TAG, "renderInkScreenRegions error: ${e.message}")
            false
        }
    }

    internal fun renderComposeRegions(
        screenBitmap: Bitmap,
        screenRects: IntArray,
        bmpRects: IntArray,
        packXY: IntArray,
        inkCount: Int,
        count: Int,
        pose: CanvasPose,
        cursorX: Float, cursorY: Float, cursorR: Float, cursorStyle: Int,
        symCursorX: FloatArray, symCursorY: FloatArray, symCursorCount: Int,
        guideKind: Int, guideSeg: FloatArray,
        uiClips: UiClipSnapshot,
        slotBusy: AtomicBoolean,
        canvasBounds: IntArray, docInner: IntArray,
        decor: FrontBufferDecor?,
        rebake: Boolean = false,
    ): Boolean {
        if (!isRendererInitialized) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (screenBitmap.isRecycled) return false
        // Compose packets use the full 80-rectangle capacity of the packet arrays.
        val n = count.coerceAtMost(80)
        if (n <= 0) return false

        var pkt = obtainInkPacket()
        if (pkt == null && discardQueuedInk()) pkt = obtainInkPacket()
        val p = pkt ?: return false
        return try {
            p.ink = true
            p.rebake = rebake
            p.isClear = false
            p.compose = true
            p.rectCount = n
            // inkCount is kept within 0..n; reclaimQueuedInkRegions later reads that many bmpRects
            // back.
            p.inkCount = inkCount.coerceIn(0, n)
            System.arraycopy(screenRects, 0, p.screenRects, 0, n * 4)
            System.arraycopy(bmpRects, 0, p.bmpRects, 0, n * 4)
            System.arraycopy(packXY, 0, p.packXY, 0, n * 2)
            System.arraycopy(canvasBounds, 0, p.canvasScreen, 0, 4)
            System.arraycopy(docInner, 0, p.docInner, 0, 4)
            // Compose sources are positioned by packXY, not by a slot origin.
            p.slotOriginX = 0
            p.slotOriginY = 0
            p.inkBitmap = screenBitmap
            p.pose = pose
            p.cursorX = cursorX
            p.cursorY = cursorY
            p.cursorR = cursorR
            p.cursorStyle = cursorStyle
            val symN = symCursorCount.coerceIn(0, 16)
            p.symCursorCount = symN
            if (symN > 0) {
                System.arraycopy(symCursorX, 0, p.symCursorX, 0, symN)
                System.arraycopy(symCursorY, 0, p.symCursorY, 0, symN)
            }
            // Compose frames draw no predicted tip and no hole-masked ink.
            p.wantsExtras = false
            p.uiClipCount = uiClips.copyInto(p.uiClipRects, 24)
            p.holeMask = null
            p.holeHitBits = 0
            if (guideKind == 1 || guideKind == 2) {
                p.guideKind = guideKind
                System.arraycopy(guideSeg, 0, p.guideSeg, 0, 6)
            } else {
                p.guideKind = 0
            }
            p.decor = decor
            p.inkSlotBusy = slotBusy
            submitInkPacket(p)
        } catch (e: Throwable) {
            p.inkSlotBusy = null
            p.inkBitmap = null
            p.decor = null
            p.compose = false
            p.guideKind = 0
            p.uiClipCount = 0
            p.inFlight.set(false)
            Log.w(TAG, "renderComposeRegions error: ${e.message}")
            false
        }
    }

    private fun submitInkPacket(p: FrontBufferPathPacket): Boolean {
        // Under the lock, the older queued packet is released first. Then p either becomes active
        // and is dispatched now, or waits as the new queued packet.
        val shouldDispatchNow = synchronized(submitLock) {
            releaseQueuedLocked()
            if (activeRender == null) {
                activeRender = p
                true
            } else {
                queuedPacket = p
                false
            }
        }
        // These flags are set even when p is only queued, so a clear that follows sees content to
        // clear.
        hasContent = true
        hasInkContent = true
        if (!shouldDispatchNow) return true
        @Suppress("UNCHECKED_CAST")
        val captured = frontRenderer as? CanvasFrontBufferedRenderer<FrontBufferPathPacket>
        val submitted = try {
            captured?.renderFrontBufferedLayer(p)
            captured != null
        } catch (e: Throwable) {
            Log.w(TAG, "ink submit error: ${e.message}")
            false
        }
        // If submission failed, activeRender is cleared only if nothing replaced it, and the
        // packet goes back to the pool.
        if (!submitted) {
            synchronized(submitLock) {
                if (activeRender === p) activeRender = null
            }
            p.inkSlotBusy = null
            p.inkBitmap = null
            p.inFlight.set(false)
        }
        return submitted
    }

    /**
     * Called from the draw callback after each ink packet. The queued packet, if any, becomes
     * active and is rendered next; otherwise activeRender becomes null and the frame-done callback
     * runs. If rendering the queued packet fails, it is released the same way.
     */
    private fun drainQueuedAfterRender() {
        val next = synchronized(submitLock) {
            val pending = queuedPacket
            queuedPacket = null
            activeRender = pending
            pending
        }
        if (next == null) {
            notifyInkFrameDone()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val captured = frontRenderer as? CanvasFrontBufferedRenderer<FrontBufferPathPacket>
        if (captured != null) {
            try {
                captured.renderFrontBufferedLayer(next)
                return
            } catch (e: Throwable) {
                Log.w(TAG, "ink drain error: ${e.message}")
            }
        }
        synchronized(submitLock) {
            if (activeRender === next) activeRender = null
        }
        releaseInkRef(next)
        next.inFlight.set(false)
        notifyInkFrameDone()
    }

    private fun pushGpuPending(p: FrontBufferPathPacket) {
        synchronized(submitLock) {
            // 队列满时先回收最旧的包
            if (gpuPendingCount == POOL_SIZE) {
                popGpuPendingLocked()?.let {
                    releaseInkRef(it)
                    it.inFlight.set(false)
                }
            }
            val cap = gpuPending.size
            // The ring size is a power of two, so masking with cap - 1 wraps; e.g. head 6 with 3
            // pending writes slot 1.
            gpuPending[(gpuPendingHead + gpuPendingCount) and (cap - 1)] = p
            gpuPendingCount++
        }
    }

    /**
     * The caller must hold submitLock. Pops in FIFO order and nulls the slot so the ring keeps no
     * stale reference.
     */
    private fun popGpuPendingLocked(): FrontBufferPathPacket? {
        if (gpuPendingCount == 0) return null
        val cap = gpuPending.size
        val p = gpuPending[gpuPendingHead]
        gpuPending[gpuPendingHead] = null
        gpuPendingHead = (gpuPendingHead + 1) and (cap - 1)
        gpuPendingCount--
        return p
    }

    /**
     * Drops the active, queued and GPU-pending packets, then releases every pool packet whatever
     * its state. Used when the front buffer was wiped or the renderer released.
     */
    private fun resetInkQueue() {
        synchronized(submitLock) {
            activeRender = null
            releaseQueuedLocked()
            while (gpuPendingCount > 0) {
                popGpuPendingLocked()?.let {
                    releaseInkRef(it)
                    it.inFlight.set(false)
                }
            }
            gpuPendingHead = 0
        }
        for (p in inkPool) {
            releaseInkRef(p)
            p.inFlight.set(false)
        }
    }

    private fun notifyInkFrameDone() {
        val cb = onInkFrameDone ?: return
        // runCatching keeps a failing callback from propagating into the renderer callbacks.
        runCatching { cb.invoke() }
    }

    private fun releaseQueuedLocked() {
        val pending = queuedPacket ?: return
        queuedPacket = null
        releaseInkRef(pending)
        pending.inFlight.set(false)
    }

    /**
     * Drops the bitmap, decor and mask references. If the packet held a bitmap slot, it clears
     * that slot's busy flag so the owner may reuse the bitmap.
     */
    private fun releaseInkRef(p: FrontBufferPathPacket) {
        p.inkBitmap = null
        p.decor = null
        p.holeMask = null
        p.holeHitBits = 0
        val busy = p.inkSlotBusy ?: return
        p.inkSlotBusy = null
        busy.set(false)
    }

    private fun drawInkPacket(canvas: Canvas, bufferWidth: Int, bufferHeight: Int, param: FrontBufferPathPacket) {
        if (param.compose) {
            drawComposePacket(canvas, bufferWidth, bufferHeight, param)
            return
        }
        drawInkPacketImpl(canvas, bufferWidth, bufferHeight, param)
    }

    /**
     * ink 包：贴墨到前缓冲（需要时同时写入 strokeLayer），擦掉上一帧叠加后
     * 画指导线、预测笔尖与光标。
     */
    private fun drawInkPacketImpl(
        canvas: Canvas, bufferWidth: Int, bufferHeight: Int, param: FrontBufferPathPacket,
    ) {
        // After a size change, the old front-buffer and strokeLayer pixels no longer line up, so
        // both are discarded.
        if (bufferWidth != strokeBufferW || bufferHeight != strokeBufferH) {
            strokeBufferW = bufferWidth
            strokeBufferH = bufferHeight
            // 缓冲尺寸变化：清屏并丢弃 strokeLayer
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            strokeLayerDirty.setEmpty()
            invalidatePrevOverlay()
            strokeLayer = null
            strokeCanvas = null
        }
        // Pending flags are read and cleared once per draw; other threads set them through
        // beginStroke and clearInternal.
        val doReset = strokeResetPending
        val doStartStroke = strokeStartPending
        strokeResetPending = false
        strokeStartPending = false
        if (doReset) {
            clearStrokeLayerDirty()
        }
        if (doReset || doStartStroke) {
            // 新笔或重置：不擦上一笔的叠加。
            invalidatePrevOverlay()
        }
        // Style 4 hides the cursor, and so does a non-finite position or a zero radius.
        val showCursor = param.cursorR > 0f && param.cursorX.isFinite() && param.cursorY.isFinite() &&
            param.cursorStyle != 4
        val showTip = probePredictedTip()
        val showGuide = param.guideKind == 1 || param.guideKind == 2
        // 没有叠加要画或擦时不需要 strokeLayer
        val layer = if (
            param.wantsExtras || showCursor || showTip ||
            prevOverlayValid || showGuide || prevGuideKind != 0
        ) ensureStrokeLayer(bufferWidth, bufferHeight) else null
        // The previous frame's overlay and guide are erased before the new ink is drawn, so fresh
        // ink then overwrites the restored layer pixels.
        if (layer != null && prevOverlayValid) erasePrevOverlay(canvas, layer, param)
        if (layer != null && prevGuideKind != 0) {
            erasePrevGuide(canvas, layer, param)
        }

        // Starts inverted so the first rectangle sets it; with no rectangles it stays inverted.
        var bmioL = Float.MAX_VALUE
        var bmioT = Float.MAX_VALUE
        var bmioR = -Float.MAX_VALUE
        var bmioB = -Float.MAX_VALUE
        val ib = param.inkBitmap
        for (i in 0 until param.rectCount) {
            val s = i * 4
            val l = param.screenRects[s].toFloat()
            val t = param.screenRects[s + 1].toFloat()
            val r = param.screenRects[s + 2].toFloat()
            val b = param.screenRects[s + 3].toFloat()
            if (l < bmioL) bmioL = l
            if (t < bmioT) bmioT = t
            if (r > bmioR) bmioR = r
            if (b > bmioB) bmioB = b
        }
        // 有矩形时才按墨区裁 UI
        val surfaceOk = bmioL <= bmioR

        if (ib != null && !ib.isRecycled) {
            val layerCanvas = strokeCanvas
            // The same ink also goes into strokeLayer, and its rectangles join the dirty union so
            // a later reset can clear just those areas.
            if (layer != null && layerCanvas != null) {
                if (param.rebake) clearRebakeHoles(layerCanvas, param)
                blitInk(layerCanvas, param, ib)
                for (i in 0 until param.rectCount) {
                    val s = i * 4
                    strokeLayerDirty.union(
                        param.screenRects[s], param.screenRects[s + 1],
                        param.screenRects[s + 2], param.screenRects[s + 3],
                    )
                }
            }
            // Rebake holes are also cleared on screen before the fresh ink lands.
            if (param.rebake) clearRebakeHoles(canvas, param)
            canvas.save()
            // UI rectangles that overlap the ink box are clipped out, so ink never draws over
            // on-screen controls.
            if (surfaceOk) clipOutUi(canvas, param, bmioL, bmioT, bmioR, bmioB)
            blitInk(canvas, param, ib)
            canvas.restore()
            // hole mask 与墨矩形的几何一致性检查
            param.holeMask?.let {
                if (layer != null) FbGeomLog.identityCheck(layer, it.grid, param.screenRects, param.rectCount)
            }
        }

        // A guide needs strokeLayer so it can be erased next frame, so it is drawn only when the
        // layer exists.
        if (showGuide && layer != null) {
            drawGuide(canvas, param, bufferWidth, bufferHeight)
            prevGuideKind = param.guideKind
            System.arraycopy(param.guideSeg, 0, prevGuideSeg, 0, 6)
            noteGuideOnScreen(true)
        } else {
            prevGuideKind = 0
            noteGuideOnScreen(false)
        }

        // 叠加区 = 预测笔尖 ∪ 光标 ∪ 对称副光标
        var minL = Float.MAX_VALUE
        var minT = Float.MAX_VALUE
        var maxR = -Float.MAX_VALUE
        var maxB = -Float.MAX_VALUE
        if (lastTipValid) {
            val h = lastTipHalf + 1f
            minL = lastTipX - h; minT = lastTipY - h
            maxR = lastTipX + h; maxB = lastTipY + h
        }
        if (showCursor) {
            // Same formula as HoldCursorPainter.half: the larger of the radius and 7dp, plus 2px;
            // e.g. radius 10 at density 2.75 gives 19.25 + 2 = 21.25.
            val c = param.cursorR.coerceAtLeast(7f * density) + 2f
            if (param.cursorX - c < minL) minL = param.cursorX - c
            if (param.cursorY - c < minT) minT = param.cursorY - c
            if (param.cursorX + c > maxR) maxR = param.cursorX + c
            if (param.cursorY + c > maxB) maxB = param.cursorY + c
            for (s in 0 until param.symCursorCount) {
                val sx = param.symCursorX[s]; val sy = param.symCursorY[s]
                if (!sx.isFinite() || !sy.isFinite()) continue
                if (sx - c < minL) minL = sx - c
                if (sy - c < minT) minT = sy - c
                if (sx + c > maxR) maxR = sx + c
                if (sy + c > maxB) maxB = sy + c
            }
        }
        canvas.save()
        // An inverted box means there is no tip and no cursor, so nothing is clipped.
        if (minL <= maxR) clipOutUi(canvas, param, minL, minT, maxR, maxB)
        if (lastTipValid) {
            canvas.drawCircle(lastTipX, lastTipY, lastTipHalf, tipPaint)
        }
        if (showCursor) {
            drawHoldCursor(canvas, param)
        }
        canvas.restore()

        // The stored bounds are what the next frame erases and restores from strokeLayer.
        rememberOverlayBounds(param, showCursor)
    }

    /** compose 包：逐块贴墨，再在墨区域内叠 under 装饰、指导线、光标与 over 装饰。 */
    private fun drawComposePacket(
        canvas: Canvas, bufferWidth: Int, bufferHeight: Int, param: FrontBufferPathPacket,
    ) {
        if (bufferWidth != strokeBufferW || bufferHeight != strokeBufferH) {
            strokeBufferW = bufferWidth
            strokeBufferH = bufferHeight
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            strokeLayerDirty.setEmpty()
            invalidatePrevOverlay()
            strokeLayer = null
            strokeCanvas = null
        }
        // Compose frames keep no strokeLayer overlays, so previous-overlay tracking and the tip
        // are reset, and the start flag is consumed as well.
        val doReset = strokeResetPending
        strokeResetPending = false
        strokeStartPending = false
        if (doReset) clearStrokeLayerDirty()
        prevOverlayValid = false
        prevGuideKind = 0
        lastTipValid = false

        val ib = param.inkBitmap
        val rc = param.rectCount
        // With nothing drawable, it returns before save, so the canvas stays balanced.
        if (ib == null || ib.isRecycled || rc <= 0) return

        // Here rc > 0 is already known, so this box is always valid.
        var minL = Int.MAX_VALUE; var minT = Int.MAX_VALUE
        var maxR = Int.MIN_VALUE; var maxB = Int.MIN_VALUE
        for (i in 0 until rc) {
            val s = i * 4
            if (param.screenRects[s] < minL) minL = param.screenRects[s]
            if (param.screenRects[s + 1] < minT) minT = param.screenRects[s + 1]
            if (param.screenRects[s + 2] > maxR) maxR = param.screenRects[s + 2]
            if (param.screenRects[s + 3] > maxB) maxB = param.screenRects[s + 3]
        }
        if (param.rebake) clearRebakeHoles(canvas, param)
        canvas.save()
        clipOutUi(canvas, param, minL.toFloat(), minT.toFloat(), maxR.toFloat(), maxB.toFloat())

        // packXY = 本块在 inkBitmap 中的左上角；尺寸取屏幕矩形
        for (i in 0 until rc) {
            val s = i * 4
            val sw = param.screenRects[s + 2] - param.screenRects[s]
            val sh = param.screenRects[s + 3] - param.screenRects[s + 1]
            if (sw <= 0 || sh <= 0) continue
            val px = param.packXY[i * 2]
            val py = param.packXY[i * 2 + 1]
            // The source has the screen rectangle's size at its packed position; e.g. screen
            // 200,50,260,90 with pack 0,120 reads 0,120,60,160.
            composeSrc.set(px, py, px + sw, py + sh)
            composeDst.set(
                param.screenRects[s].toFloat(), param.screenRects[s + 1].toFloat(),
                param.screenRects[s + 2].toFloat(), param.screenRects[s + 3].toFloat(),
            )
            canvas.drawBitmap(ib, composeSrc, composeDst, screenInkPaint)
        }

        // Later layers are clipped to the union of ink rectangles, so decor, guide and cursor
        // appear only where ink was redrawn this frame.
        val region = composeRegion
        region.setEmpty()
        for (i in 0 until rc) {
            val s = i * 4
            if (param.screenRects[s + 2] <= param.screenRects[s]) continue
            if (param.screenRects[s + 3] <= param.screenRects[s + 1]) continue
            region.op(
                param.screenRects[s], param.screenRects[s + 1],
                param.screenRects[s + 2], param.screenRects[s + 3], Region.Op.UNION,
            )
        }
        val showGuide = param.guideKind == 1 || param.guideKind == 2
        if (region.isEmpty) {
            canvas.restore()
            noteGuideOnScreen(showGuide)
            return
        }
        // A single rectangle is clipped directly; any other shape is clipped through the region's
        // outline path.
        if (region.isRect) {
            region.getBounds(composeBounds)
            canvas.clipRect(composeBounds)
        } else {
            composePath.rewind()
            region.getBoundaryPath(composePath)
            canvas.clipPath(composePath)
        }

        val decor = param.decor
        val doc = param.docInner
        // Decor is drawn only when docInner is a non-empty rectangle, and it is clipped to that
        // rectangle.
        val hasDoc = doc[2] > doc[0] && doc[3] > doc[1]
        val under = decor?.under
        if (under != null && hasDoc) {
            canvas.save()
            canvas.clipRect(doc[0], doc[1], doc[2], doc[3])
            canvas.drawPicture(under)
            canvas.restore()
        }

        if (showGuide) {
            guidePainter.draw(canvas, param.guideKind, param.guideSeg)
        }
        if (param.cursorR > 0f && param.cursorX.isFinite() && param.cursorY.isFinite() &&
            param.cursorStyle != 4
        ) {
            cursorPainter.drawAll(
                canvas, param.cursorX, param.cursorY, param.cursorR, param.cursorStyle,
                param.symCursorX, param.symCursorY, param.symCursorCount,
            )
        }

        val over = decor?.over
        if (over != null && hasDoc) {
            canvas.save()
            canvas.clipRect(doc[0], doc[1], doc[2], doc[3])
            canvas.drawPicture(over)
            canvas.restore()
        }
        canvas.restore()
        // The guide's on-screen state follows whether this frame drew one.
        noteGuideOnScreen(showGuide)
    }

    /** 清除 computeRebakeHoles 算出的重烘洞区。 */
    private fun clearRebakeHoles(canvas: Canvas, param: FrontBufferPathPacket) {
        val count = computeRebakeHoles(param.screenRects, param.rectCount,
            param.uiClipRects, param.uiClipCount, rebakeHolesScratch)
        for (i in 0 until count) {
            val s = i * 4
            canvas.save()
            canvas.clipRect(rebakeHolesScratch[s], rebakeHolesScratch[s + 1],
                rebakeHolesScratch[s + 2], rebakeHolesScratch[s + 3])
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.restore()
        }
    }

    /** 从 canvas 裁掉与 [l,t,r,b] 相交的 UI 矩形。 */
    private fun clipOutUi(canvas: Canvas, param: FrontBufferPathPacket,
        l: Float, t: Float, r: Float, b: Float) {
        // A UI rectangle is skipped only when it lies strictly outside the bounds, so rectangles
        // that just share an edge are still clipped out.
        for (i in 0 until param.uiClipCount) {
            val s = i * 4
            if (r < param.uiClipRects[s] || l > param.uiClipRects[s + 2] ||
                b < param.uiClipRects[s + 1] || t > param.uiClipRects[s + 3]
            ) continue
            canvas.clipOutRect(
                param.uiClipRects[s], param.uiClipRects[s + 1],
                param.uiClipRects[s + 2], param.uiClipRects[s + 3],
            )
        }
    }

    private fun blitInk(canvas: Canvas, param: FrontBufferPathPacket, ib: Bitmap) {
        val pose = param.pose ?: return
        // Axis-aligned poses blit screen rectangles directly. Otherwise a canvas-to-screen matrix
        // and its inverse are built, and a pose that cannot be inverted skips the blit entirely.
        val axisAligned = isAxisAligned(pose)
        if (!axisAligned) {
            // 非轴对齐：按 pose 建画布→屏幕矩阵及其逆
            poseMatrix.reset()
            poseMatrix.preTranslate(pose.centerX, pose.centerY)
            poseMatrix.preRotate(pose.rotation)
            poseMatrix.preScale(pose.scale, pose.scale)
            poseMatrix.preScale(pose.signX, pose.signY)
            if (!poseMatrix.invert(inverseMatrix)) return
        }
        for (i in 0 until param.rectCount) {
            val s = i * 4
            if (!clipBlitRect(param, ib, s)) continue
            val l = blitClip[0]
            val t = blitClip[1]
            val r = blitClip[2]
            val b = blitClip[3]
            // src = 屏幕坐标 − slot 原点
            blitSrc.set(l - param.slotOriginX, t - param.slotOriginY,
                r - param.slotOriginX, b - param.slotOriginY)
            blitDst.set(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())
            // Rectangles whose hit bit is set are filled through the ink-minus-mask shader; when
            // the mask is unusable this falls back to a plain blit.
            val holePaint = if (param.holeHitBits and (1 shl i) != 0) holeInkPaintFor(param, ib) else null
            if (axisAligned) {
                if (holePaint != null) canvas.drawRect(blitDst, holePaint) else canvas.drawBitmap(ib, blitSrc, blitDst, screenInkPaint)
                continue
            }
            // 旋转/镜像：先在画布空间按 bmpRects 裁剪，再回到屏幕空间裁 blitDst。
            val uiL = param.bmpRects[s]
            val uiT = param.bmpRects[s + 1]
            val uiR = param.bmpRects[s + 2]
            val uiB = param.bmpRects[s + 3]
            if (uiR <= uiL || uiB <= uiT) continue
            canvas.save()
            canvas.concat(poseMatrix)
            // bmpRects are shifted by half the pose size into the pose matrix's space. The inverse
            // matrix then returns to screen space, so both clips apply to the same draw.
            canvas.clipRect(uiL - pose.halfW, uiT - pose.halfH, uiR - pose.halfW, uiB - pose.halfH)
            canvas.concat(inverseMatrix)
            canvas.clipRect(blitDst)
            if (holePaint != null) canvas.drawRect(blitDst, holePaint) else canvas.drawBitmap(ib, blitSrc, blitDst, screenInkPaint)
            canvas.restore()
        }
    }

    /** 墨 shader 与 hole mask 以 DST_OUT 合成；按墨 bitmap 缓存 4 个槽。 */
    private fun holeInkPaintFor(param: FrontBufferPathPacket, ib: Bitmap): Paint? {
        val mask = param.holeMask ?: return null
        val maskBitmap = mask.bitmap ?: return null
        if (maskBitmap.isRecycled) return null
        // A new mask bitmap invalidates every cached ink shader, because each ComposeShader embeds
        // the mask shader.
        if (holeMaskBitmap !== maskBitmap) {
            holeMaskBitmap = maskBitmap
            holeMaskShader = BitmapShader(maskBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            for (i in holeSlotBitmaps.indices) {
                holeSlotBitmaps[i] = null
                holeSlotShaders[i] = null
                holeComposeShaders[i] = null
            }
        }
        var slot = -1
        for (i in holeSlotBitmaps.indices) if (holeSlotBitmaps[i] === ib) { slot = i; break }
        if (slot < 0) {
            // Evicts round-robin over the four slots.
            slot = holeCacheNext
            holeCacheNext = (holeCacheNext + 1) % holeSlotBitmaps.size
            val inkShader = BitmapShader(ib, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            holeSlotBitmaps[slot] = ib
            holeSlotShaders[slot] = inkShader
            holeComposeShaders[slot] = ComposeShader(inkShader, holeMaskShader!!, PorterDuff.Mode.DST_OUT)
        }
        // The ink shader is offset by the slot origin so its pixels land at screen coordinates.
        // The mask shader has no offset and is therefore read in screen coordinates.
        holeLocalMatrix.setTranslate(param.slotOriginX.toFloat(), param.slotOriginY.toFloat())
        holeSlotShaders[slot]!!.setLocalMatrix(holeLocalMatrix)
        holeInkPaint.shader = holeComposeShaders[slot]
        return holeInkPaint
    }

    private fun isAxisAligned(pose: CanvasPose): Boolean = FrontBufferCompose.isAxisAligned(pose)

    /** 屏幕矩形与画布投影、slot bitmap 范围求交，结果写入 blitClip；false = 无交集。 */
    private fun clipBlitRect(param: FrontBufferPathPacket, ib: Bitmap, s: Int): Boolean {
        // Example: screen 100,100,300,300 with canvasScreen 150,0,1000,1000 and a 100x100 slot at
        // 120,90 becomes 150,100,220,190, which is non-empty.
        var l = param.screenRects[s]
        var t = param.screenRects[s + 1]
        var r = param.screenRects[s + 2]
        var b = param.screenRects[s + 3]
        // An empty canvasScreen turns this clip off.
        if (param.canvasScreen[2] > param.canvasScreen[0] && param.canvasScreen[3] > param.canvasScreen[1]) {
            if (param.canvasScreen[0] > l) l = param.canvasScreen[0]
            if (param.canvasScreen[1] > t) t = param.canvasScreen[1]
            if (param.canvasScreen[2] < r) r = param.canvasScreen[2]
            if (param.canvasScreen[3] < b) b = param.canvasScreen[3]
        }
        if (param.slotOriginX > l) l = param.slotOriginX
        if (param.slotOriginY > t) t = param.slotOriginY
        val rr = param.slotOriginX + ib.width
        val bb = param.slotOriginY + ib.height
        if (rr < r) r = rr
        if (bb < b) b = bb
        blitClip[0] = l; blitClip[1] = t; blitClip[2] = r; blitClip[3] = b
        return r > l && b > t
    }

    /** 探预测笔尖；true = 本帧有笔尖可画。 */
    private fun probePredictedTip(): Boolean {
        val realink = realInk
        if (realink == null || !realink.predictedTip(tipOut, tipColor)) { lastTipValid = false; return false }
        lastTipValid = true
        lastTipX = tipOut[0]; lastTipY = tipOut[1]
        // The third value is treated as a diameter.
        lastTipHalf = tipOut[2] / 2f
        tipPaint.color = tipColor[0]
        return true
    }

    /** 按上一帧叠加 bounds 清前缓冲，并从 strokeLayer 恢复墨。 */
    private fun erasePrevOverlay(canvas: Canvas, layer: Bitmap, param: FrontBufferPathPacket) {
        // Left and top are truncated and right and bottom rounded up, each clamped to the layer;
        // e.g. 10.6..40.2 becomes 10..41.
        val left = max(0, prevOverlay.left.toInt())
        val top = max(0, prevOverlay.top.toInt())
        val right = min(layer.width, ceil(prevOverlay.right.toDouble()).toInt())
        val bottom = min(layer.height, ceil(prevOverlay.bottom.toDouble()).toInt())
        if (right <= left || bottom <= top) return
        canvas.save()
        clipOutUi(canvas, param, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        canvas.clipRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        // Clearing and then copying the layer back makes earlier ink reappear and removes the
        // overlays; drawing with the default paint onto a cleared area amounts to a copy.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        blitSrc.set(left, top, right, bottom)
        blitDst.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        canvas.drawBitmap(layer, blitSrc, blitDst, null)
        canvas.restore()
    }

    /** 画指导线；有 hole mask 时以 DST_OUT 挖掉 hole 区。 */
    private fun drawGuide(
        canvas: Canvas, param: FrontBufferPathPacket, w: Int, h: Int,
    ) {
        canvas.save()
        // UI rectangles are clipped out across the whole buffer, since a guide can span it.
        clipOutUi(canvas, param, 0f, 0f, w.toFloat(), h.toFloat())
        val mask = param.holeMask?.bitmap
        if (mask != null && !mask.isRecycled) {
            guidePainter.drawMasked(canvas, param.guideKind, param.guideSeg, mask, PorterDuff.Mode.DST_OUT)
        } else {
            guidePainter.draw(canvas, param.guideKind, param.guideSeg)
        }
        canvas.restore()
    }

    /** 用 strokeLayer 覆盖上一帧指导线所在区域（透视时含消失点方块）。 */
    private fun erasePrevGuide(
        canvas: Canvas, layer: Bitmap, param: FrontBufferPathPacket,
    ) {
        // shader 以 strokeLayer 为源，换层时重建
        if (guideRestoreFor !== layer) {
            guideRestoreFor = layer
            guideRestorePaint.shader = BitmapShader(layer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val seg = prevGuideSeg
        canvas.save()
        clipOutUi(canvas, param, 0f, 0f, layer.width.toFloat(), layer.height.toFloat())
        guideRestorePaint.style = Paint.Style.STROKE
        // The width covers linePad on each side of the line.
        guideRestorePaint.strokeWidth = guidePainter.linePad * 2f
        canvas.drawLine(seg[0], seg[1], seg[2], seg[3], guideRestorePaint)
        // Perspective guides also erase the vanishing-point square at seg[4], seg[5].
        if (prevGuideKind == 2) {
            val vpHalf = guidePainter.vpHalf
            guideRestorePaint.style = Paint.Style.FILL
            canvas.drawRect(seg[4] - vpHalf, seg[5] - vpHalf, seg[4] + vpHalf, seg[5] + vpHalf, guideRestorePaint)
        }
        canvas.restore()
        prevGuideKind = 0
    }

    /** 记本帧光标 / 笔尖的 bounds，供下一帧擦除。 */
    private fun rememberOverlayBounds(param: FrontBufferPathPacket, showCursor: Boolean) {
        var have = false
        var nl = Float.MAX_VALUE; var nt = Float.MAX_VALUE
        var nr = -Float.MAX_VALUE; var nb = -Float.MAX_VALUE
        if (showCursor) {
            val c = param.cursorR.coerceAtLeast(7f * density) + 2f
            nl = param.cursorX - c; nt = param.cursorY - c
            nr = param.cursorX + c; nb = param.cursorY + c
            for (s in 0 until param.symCursorCount) {
                val sx = param.symCursorX[s]; val sy = param.symCursorY[s]
                if (!sx.isFinite() || !sy.isFinite()) continue
                nl = min(nl, sx - c); nt = min(nt, sy - c)
                nr = max(nr, sx + c); nb = max(nb, sy + c)
            }
            have = true
        }
        if (lastTipValid) {
            // Tip bounds are saved with 2px of padding, one more than the clip box used in
            // drawInkPacketImpl.
            val h = lastTipHalf + 2f
            val tl = lastTipX - h; val tt = lastTipY - h
            val tr = lastTipX + h; val tb = lastTipY + h
            if (have) {
                if (tl < nl) nl = tl; if (tt < nt) nt = tt
                if (tr > nr) nr = tr; if (tb > nb) nb = tb
            } else {
                nl = tl; nt = tt; nr = tr; nb = tb
                have = true
            }
        }
        if (have) {
            prevOverlay.set(nl, nt, nr, nb)
            prevOverlayValid = true
        } else {
            prevOverlayValid = false
        }
    }

    private fun ensureStrokeLayer(w: Int, h: Int): Bitmap? {
        // A zero size or running out of memory returns null, and callers then draw no overlays
        // that frame.
        if (w <= 0 || h <= 0) return null
        val existing = strokeLayer
        if (existing != null && existing.width == w && existing.height == h) return existing
        val created = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }
        strokeLayer = created
        strokeCanvas = Canvas(created)
        strokeLayerDirty.setEmpty()
        // A new layer has none of the earlier overlays to restore from, so the old bounds are
        // forgotten.
        invalidatePrevOverlay()
        return created
    }

    /** 释放 strokeLayer；握笔中或 catch-up 待处理时跳过，下次需要时重建。 */
    fun trimStrokeLayer() {
        if (realInk?.held == true) return
        if (realInk?.catchUpPending == true) return
        strokeLayer = null
        strokeCanvas = null
        strokeLayerDirty.setEmpty()
        invalidatePrevOverlay()
    }

    /**
     * Only the dirty union is cleared, not the whole layer.
     */
    private fun clearStrokeLayerDirty() {
        val layerCanvas = strokeCanvas ?: return
        if (strokeLayerDirty.isEmpty) return
        layerCanvas.save()
        layerCanvas.clipRect(strokeLayerDirty)
        layerCanvas.drawColor(0, PorterDuff.Mode.CLEAR)
        layerCanvas.restore()
        strokeLayerDirty.setEmpty()
    }

    /** 画握笔光标；光标框与 hole mask 相交时按 mask 挖掉。 */
    private fun drawHoldCursor(canvas: Canvas, param: FrontBufferPathPacket) {
        if (param.cursorR <= 0f) return
        val mask = param.holeMask
        val maskBitmap = mask?.bitmap
        if (mask == null || maskBitmap == null || maskBitmap.isRecycled) {
            cursorPainter.drawAll(canvas, param.cursorX, param.cursorY, param.cursorR,
                param.cursorStyle, param.symCursorX, param.symCursorY, param.symCursorCount)
            return
        }
        // The cut-out is done only when the cursor box overlaps a hole in the grid; otherwise the
        // cursor is drawn plainly.
        if (HoldCursorPainter.bounds(
                param.cursorX,
                param.cursorY,
                cursorPainter.half(param.cursorR),
                param.symCursorX,
                param.symCursorY,
                param.symCursorCount,
                holeCursorBox,
            )
            && mask.grid.anyExact(holeCursorBox[0], holeCursorBox[1], holeCursorBox[2], holeCursorBox[3])
        ) {
            // The cursor is drawn into an offscreen layer over the cursor box. The view-sized
            // mask, drawn at the origin with DST_OUT, then removes cursor pixels over holes before
            // the layer is composited.
            canvas.saveLayer(
                holeCursorBox[0].toFloat(),
                holeCursorBox[1].toFloat(),
                holeCursorBox[2].toFloat(),
                holeCursorBox[3].toFloat(),
                null,
            )
            cursorPainter.drawAll(canvas, param.cursorX, param.cursorY, param.cursorR,
                param.cursorStyle, param.symCursorX, param.symCursorY, param.symCursorCount)
            canvas.drawBitmap(maskBitmap, 0f, 0f, holeDstOutPaint)
            canvas.restore()
            return
        }
        cursorPainter.drawAll(canvas, param.cursorX, param.cursorY, param.cursorR,
            param.cursorStyle, param.symCursorX, param.symCursorY, param.symCursorCount)
    }

    /**
     * 下一次前缓冲绘制时消费：reset = 清 strokeLayer 脏区，start = 新笔，不擦上一笔叠加。
     */
    @Volatile private var strokeResetPending = false
    @Volatile private var strokeStartPending = false

    /**
     * Consumed by the next ink draw, which then skips erasing the previous stroke's overlay.
     */
    fun beginStroke() {
        strokeStartPending = true
    }

    fun clearPreview() {
        clearInternal(inkOnly = false)
    }

    internal fun clearInk() {
        clearInternal(inkOnly = true)
    }

    internal val hasInk: Boolean
        get() = hasInkContent

    /**
     * Does nothing while a stroke is held or the renderer is missing. It also does nothing for an
     * ink-only clear with no ink, or while catch-up waits on existing ink. The reset flag is set
     * before the hasContent check, so the next draw clears the strokeLayer dirty area even when
     * nothing is on screen.
     */
    private fun clearInternal(inkOnly: Boolean) {
        if (realInk?.held == true) return
        if (!isRendererInitialized || (inkOnly && !hasInkContent)) return
        if (realInk?.catchUpPending == true && (inkOnly || hasInkContent)) return
        strokeResetPending = true
        if (!hasContent) return
        val hadInk = hasInkContent
        hasContent = false
        hasInkContent = false
        synchronized(submitLock) {
            releaseQueuedLocked()
        }
        // The generation bump tells readers that the front content is gone.
        frontGeneration++

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                @Suppress("UNCHECKED_CAST")
                val captured = frontRenderer as? CanvasFrontBufferedRenderer<FrontBufferPathPacket>
                // Without ink, the clear packet wipes the front buffer directly. commit asks the
                // renderer to redraw the multi-buffered layer and clear the front layer; that
                // layer's draw callback above also resets the queue.
                if (!hadInk && captured != null) {
                    captured.renderFrontBufferedLayer(clearPacket)
                }
                captured?.commit()
            } catch (e: Throwable) {
                Log.w(TAG, "clearPreview error: ${e.message}")
            }
        }
    }

    fun release() {
        // Catch-up is cancelled and the surface callback removed before teardown, so no geometry
        // event or catch-up acts on a released renderer; the final queue reset returns every
        // packet.
        realInk?.cancelCatchUp()
        holder.removeCallback(surfaceGeometryCallback)
        surfaceValid = false; surfaceW = 0; surfaceH = 0
        hasContent = false
        hasInkContent = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                (frontRenderer as? CanvasFrontBufferedRenderer<*>)?.release(true)
            } catch (e: Throwable) {
                Log.w(TAG, "release error: ${e.message}")
            }
        }
        frontRenderer = null
        isRendererInitialized = false
        noteGuideOnScreen(false)
        resetInkQueue()
    }

    /** 输入事件转发目标（底下的 [CanvasTouchView]）；null 时不处理事件。 */
    var targetTouchView: CanvasTouchView? = null

    /**
     * Touch, hover and generic motion are forwarded to the canvas view because this on-top surface
     * receives them first; with no target they are reported as unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return false
        return targetTouchView?.dispatchTouchEvent(ev) ?: false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        return targetTouchView?.dispatchTouchEvent(event) ?: false
    }

    override fun onHoverEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        return targetTouchView?.dispatchHoverEvent(event) ?: false
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        return targetTouchView?.dispatchGenericMotionEvent(event) ?: false
    }
}
