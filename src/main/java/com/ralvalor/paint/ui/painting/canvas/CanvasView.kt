package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.view.PointerIcon
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import com.ralvalor.paint.ui.painting.panels.Floating3DToolbar
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.isSpacePanning
import com.ralvalor.paint.core.setRenderViewport
import com.ralvalor.paint.core.stylus.FrontBufferProbe
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.painting.animation.ShiftTraceOverlay
// import com.ralvalor.paint.ui.painting.panels.Floating3DToolbar
import com.ralvalor.paint.ui.painting.panels.PoseAdjustmentPanel
import com.ralvalor.paint.ui.theme.Morandi
import com.ralvalor.paint.ui.theme.parseColor
import com.ralvalor.paint.ui.theme.systemDefaultPointerIcon
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Angle of the vector a → b in degrees. 0° = pointing right, +90° = pointing down. */
fun angleDegrees(a: Offset, b: Offset): Float =
    Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())).toFloat()

/**
 * Maps a screen point to document pixels by undoing the view transform in reverse order: subtract
 * the canvas centre plus pan, rotate by the negative view rotation, divide by the total scale,
 * mirror, shift by half the bitmap, then scale from bitmap to document size. Example: canvas
 * 1000x800, no pan or rotation, zoom 1, fitScale 0.5, bitmap 1000x1000, document 2000x2000; the
 * point (600, 400) gives ux = 200, px = 700, so the result is (1400, 1000).
 */
fun widgetToImage(p: Offset, canvasW: Int, canvasH: Int, panX: Float, panY: Float, zoom: Float, fitScale: Float, rotation: Float, bmpW: Int, bmpH: Int, docW: Int, docH: Int, flipX: Boolean = false, flipY: Boolean = false): Offset {
    // The 0.001 floor keeps the division below finite when zoom or fit scale is zero or negative.
    val totalScale = (zoom * fitScale).coerceAtLeast(0.001f)
    val cx = canvasW / 2f + panX; val cy = canvasH / 2f + panY
    val dx = p.x - cx; val dy = p.y - cy
    val rr = Math.toRadians((-rotation).toDouble())
    val rcos = cos(rr).toFloat(); val rsin = sin(rr).toFloat()
    val ux = (dx * rcos - dy * rsin) / totalScale
    val uy = (dx * rsin + dy * rcos) / totalScale
    // Map into bitmap space, then scale up to full document pixels
    val px = (ux * (if (flipX) -1f else 1f) + bmpW / 2f)
    val py = (uy * (if (flipY) -1f else 1f) + bmpH / 2f)
    // The bitmap can have a different size from the document, so the point is scaled by docW /
    // bmpW and docH / bmpH to land in document pixels.
    return Offset(px * (docW.toFloat() / bmpW), py * (docH.toFloat() / bmpH))
}

/** Document pixel -> widget (screen) coordinate — the inverse of [widgetToImage], reusing the
 *  very same transform math. */
fun imageToWidget(p: Offset, canvasW: Int, canvasH: Int, panX: Float, panY: Float, zoom: Float, fitScale: Float, rotation: Float, bmpW: Int, bmpH: Int, docW: Int, docH: Int, flipX: Boolean = false, flipY: Boolean = false): Offset {
    val totalScale = (zoom * fitScale).coerceAtLeast(0.001f)
    val flipScaleX = if (flipX) -1f else 1f
    val flipScaleY = if (flipY) -1f else 1f
    // maxOf(1, docW) keeps a zero document size from dividing by zero, so the point collapses onto
    // the bitmap edge instead of producing NaN.
    val ux = ((p.x * (bmpW.toFloat() / maxOf(1, docW))) - bmpW / 2f) * flipScaleX
    val uy = ((p.y * (bmpH.toFloat() / maxOf(1, docH))) - bmpH / 2f) * flipScaleY
    // The rotation is positive here because this runs widgetToImage's steps backwards: the flip
    // and bitmap offset come first, and the rotation comes last.
    val rr = Math.toRadians(rotation.toDouble())
    val rcos = cos(rr).toFloat(); val rsin = sin(rr).toFloat()
    val dx = ux * totalScale; val dy = uy * totalScale
    return Offset(dx * rcos - dy * rsin + canvasW / 2f + panX, dx * rsin + dy * rcos + canvasH / 2f + panY)
}

/**
 * Wraps an angle into -180..180. Kotlin's % keeps the sign of the dividend, so both sides need
 * correcting: 270 becomes -90, and -190 becomes 170. Exactly 180 and -180 are returned unchanged.
 */
fun normalizeAngle(value: Float): Float {
    var a = value % 360f
    if (a > 180f) a -= 360f
    if (a < -180f) a += 360f
    return a
}

// Transform handles: four corners then four edge midpoints, mapped through the transform.
fun tfTransform(st: TransformState, p: Offset): Offset {
    // Scales about the bounds centre, then rotates about it, then adds the translation.
    // Handles therefore follow the same order used to place the transformed content.
    val c = st.bounds.center
    val dx = (p.x - c.x) * st.scaleX
    val dy = (p.y - c.y) * st.scaleY
    val rr = Math.toRadians(st.rotation.toDouble())
    val rcos = cos(rr).toFloat(); val rsin = sin(rr).toFloat()
    return Offset(dx * rcos - dy * rsin + c.x + st.tx, dx * rsin + dy * rcos + c.y + st.ty)
}

fun tfHandles(st: TransformState): List<Offset> {
    // Perspective and distort modes have free control points, which are returned as they are.
    // Other modes return eight handles: four corners, then four edge midpoints, in clockwise
    // order from top-left and top.
    if (st.mode == TransformMode.PERSPECTIVE) return st.quadCorners
    if (st.mode == TransformMode.DISTORT) return st.meshPoints
    val b = st.bounds
    val corners = listOf(b.topLeft, b.topRight, b.bottomRight, b.bottomLeft)
    val edges = listOf(
        Offset((b.left + b.right) / 2f, b.top),
        Offset(b.right, (b.top + b.bottom) / 2f),
        Offset((b.left + b.right) / 2f, b.bottom),
        Offset(b.left, (b.top + b.bottom) / 2f),
    )
    return corners.map { tfTransform(st, it) } + edges.map { tfTransform(st, it) }
}

@Composable
fun CanvasView(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
    zoom: State<Float>, rotation: State<Float>, panX: State<Float>, panY: State<Float>,
    flipX: Boolean = false, flipY: Boolean = false,
    fitScale: Float, onFitScale: (Float) -> Unit,
    onTransform: (Float, Float, Float, Float) -> Unit,
    onTextRequested: (Float, Float) -> Unit = { _, _ -> },
    tool: Tool, tfState: TransformState,
    polyPoints: List<Offset> = emptyList(), onPolyPoint: (Offset) -> Unit = {}, onPolyPopPoint: () -> Unit = {},
    cropRect: Rect? = null, onCropRect: (Rect)->Unit = {},
    fillTolerance: Int = 24,
    gradientType: Int = 0,
    liquifyStrength: Float = 0.9f,
    liquifyHardness: Float = 0.5f,
    liquifyMode: Int = 0,
    liquifyBrushSize: Float = 60f,
    /** Whether overlay panels are open; a change refreshes the view's system gesture exclusion. */
    overlayPanelsOpen: Boolean = false,
    /** Drawing-guide panel open; a change redraws the canvas. */
    drawingGuidePanelOpen: Boolean = false,
    /** True while a filter session is active. */
    filterSessionActive: Boolean = false,
    onFilterSlideDelta: ((Float) -> Unit)? = null,
    onFilterHoldingCompare: ((Boolean) -> Unit)? = null,
    onRotationSnap: ((Float) -> Unit)? = null,
    onTouchViewReady: (CanvasTouchView) -> Unit = {}
) {
    // The sizes start at 1, not 0, so the code that reads them before the first layout pass does
    // not see a zero size.
    var viewW by remember { mutableStateOf(1) }; var viewH by remember { mutableStateOf(1) }
    val paperGrid by remember { mutableStateOf(false) }

    // Live selection outline, shared with the view and the overlay.
    val liveSelectionPath = remember { mutableStateOf<androidx.compose.ui.graphics.Path?>(null) }
    // Live shape preview points
    val liveShapeStart = remember { mutableStateOf<Offset?>(null) }
    val liveShapeEnd = remember { mutableStateOf<Offset?>(null) }
    // Brief flash marker set by the view; it clears itself here after 450 ms.
    val wandFlash = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    // The key is the marker value, so a new flash restarts the 450 ms timer, and only the latest
    // marker gets cleared.
    LaunchedEffect(wandFlash.value) { if (wandFlash.value != null) { delay(450); wandFlash.value = null } }
    val measureStart = remember { mutableStateOf<Offset?>(null) }
    val measureEnd = remember { mutableStateOf<Offset?>(null) }

    // Eyedropper drag chip (screen space) and its initial / current colors.
    val pickerActive = remember { mutableStateOf(false) }
    val pickerScreenPos = remember { mutableStateOf(Offset.Zero) }
    val pickerInitialColor = remember { mutableStateOf(androidx.compose.ui.graphics.Color.White) }
    val pickerCurrentColor = remember { mutableStateOf(androidx.compose.ui.graphics.Color.White) }
    // Cursor live state, written by the view and read by the overlay.
    val cursorScreenPos = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    val cursorHovering = remember { mutableStateOf(false) }
    val cursorTouching = remember { mutableStateOf(false) }
    // Latest pen pressure, published by the view.
    val livePressure = remember { mutableStateOf(1f) }
    // Drop the live outline when leaving the selection tools or once a selection overlay bitmap exists.
    LaunchedEffect(tool, vm.selectionOverlayBitmap) {
        if (tool !in setOf(
                Tool.SELECT_RECT, Tool.SELECT_ELLIPSE, Tool.SELECT_POLYGON, Tool.LASSO,
                Tool.MAGICWAND, Tool.SELECT_SIMILAR, Tool.ENCLOSE_FILL,
            ) || vm.selectionOverlayBitmap != null
        ) {
            liveSelectionPath.value = null
        }
    }
    LaunchedEffect(vm.docWidth, vm.docHeight, viewW, viewH) {
        val docW = vm.docWidth; val docH = vm.docHeight
        // Fits the whole document in the view with a 12% margin. Example: a 1080x1920 view and a
        // 2000x3000 document give min(0.54, 0.64) * 0.88 = 0.4752.
        if (docW>0 && docH>0 && viewW>0 && viewH>0) onFitScale(min(viewW.toFloat()/docW, viewH.toFloat()/docH)*0.88f)
    }
    // Size changes reach setRenderViewport through updateSize. This effect covers a new document
    // while the view size stays the same.
    LaunchedEffect(vm.docWidth, vm.docHeight) { if (viewW > 0 && viewH > 0) vm.setRenderViewport(viewW, viewH) }

    val ctx = LocalContext.current

    // Transparent-cell tile: white / light grey checkerboard in equal 24px squares (48px tile). Built once.
    val checker = remember {
        val size = 48
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bg = Paint().apply { color = android.graphics.Color.WHITE }
        val grey = Paint().apply { color = android.graphics.Color.rgb(228, 230, 235) }
        c.drawRect(0f, 0f, 24f, 24f, bg)
        c.drawRect(24f, 0f, size.toFloat(), 24f, grey)
        c.drawRect(0f, 24f, 24f, size.toFloat(), grey)
        c.drawRect(24f, 24f, size.toFloat(), size.toFloat(), bg)
        val sh = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        Paint().apply { shader = sh }
    }

    // ── Pen cursor ───────────────────────────────────────────────────────────────────────────
    // The software cursor is used for brush-like tools, except in cursor style 4.
    val brushLikeTool = tool == Tool.BRUSH || tool == Tool.ERASER || tool == Tool.SMUDGE || tool == Tool.LIQUIFY
    val useSwCursor = brushLikeTool && model_cursorStyleIsNotSystem(vm)

    val view = LocalView.current
    // Hidden system pointer (TYPE_NULL).
    val invisibleIcon = remember(ctx) {
        // System pointer icons need API 24. Below that, no icon is set, and the hover icon falls
        // back to the system default.
        if (Build.VERSION.SDK_INT >= 24)
            PointerIcon.getSystemIcon(ctx, PointerIcon.TYPE_NULL)
        else null
    }
    // Standard arrow pointer (TYPE_ARROW).
    val arrowIcon = remember(ctx) {
        if (Build.VERSION.SDK_INT >= 24)
            PointerIcon.getSystemIcon(ctx, PointerIcon.TYPE_ARROW)
        else null
    }
    // Compose pointer icon: hidden with the software cursor, system default otherwise.
    val hoverIcon = remember(ctx, useSwCursor) {
        if (useSwCursor && invisibleIcon != null) androidx.compose.ui.input.pointer.PointerIcon(invisibleIcon)
        else systemDefaultPointerIcon(ctx)
    }

    DisposableEffect(useSwCursor) {
        onDispose {
            // This resets the view's pointer to the arrow whenever useSwCursor changes or the
            // canvas leaves composition. Without it, the hidden pointer would stay hidden over
            // other screens.
            if (Build.VERSION.SDK_INT >= 24) view.pointerIcon = arrowIcon
        }
    }

    fun updateSize(w: Int, h: Int) {
        viewW = w; viewH = h
        val docW = vm.docWidth; val docH = vm.docHeight
        // Computes the same fit as the effect above, but right away, so the first frame after a
        // resize already uses the new scale.
        if (docW>0 && docH>0 && w>0 && h>0) onFitScale(min(w.toFloat()/docW, h.toFloat()/docH)*0.88f)
        vm.setRenderViewport(w, h)
    }

    // The backdrop chosen in Settings → Theme; "DEFAULT" or blank follows the theme.
    val backdrop = vm.canvasBgColorHex.let { if (it == "DEFAULT" || it.isBlank()) Morandi.canvasBg else parseColor(it) }
    Box(modifier.onSizeChanged { updateSize(it.width, it.height) }.background(backdrop)) {
        val touchViewRef = remember { mutableStateOf<CanvasTouchView?>(null) }

        // Read here so layer or display changes re-run the view's update block.
        val layerProjectionGeneration = vm.layerRevision
        val canvasRecompositionEpoch = vm.displayRevision

        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            CanvasTouchView(ctx).also { v ->
                touchViewRef.value = v
                onTouchViewReady(v)
            }
        }, update = { v ->
            layerProjectionGeneration; canvasRecompositionEpoch
            touchViewRef.value = v
            onTouchViewReady(v)
            CanvasTouchView.activeTouchView = v
            v.vm = vm; v.tool = tool; v.tfState = tfState; v.checkerboardPaint = checker
            v.viewW = viewW; v.viewH = viewH
            v.isSpacePanning = vm.isSpacePanning()
            val mirrorChanged = v.canvasFlipX != flipX || v.canvasFlipY != flipY
            if (mirrorChanged) {
                // A mirror change is applied even during interaction, unlike the zoom, rotation
                // and pan values below.
                v.canvasFlipX = flipX
                v.canvasFlipY = flipY
                v.invalidate()
            }
            // The view keeps its own values while the user is interacting or a transform is active.
            if (!v.isInteracting && !v.isTransformActive) {
                v.canvasZoom = zoom.value; v.canvasRotation = rotation.value
                v.canvasPanX = panX.value; v.canvasPanY = panY.value
                v.canvasFitScale = fitScale
                v.invalidate()
            }
            v.onTransform = onTransform; v.onTextRequested = onTextRequested
            v.onPolyPoint = onPolyPoint; v.onPolyPopPoint = onPolyPopPoint
            v.onCropRect = onCropRect
            v.liveShapeStart = liveShapeStart; v.liveShapeEnd = liveShapeEnd
            v.livePressure = livePressure
            v.measureStart = measureStart; v.measureEnd = measureEnd
            v.wandFlash = wandFlash
            v.pickerActive = pickerActive; v.pickerScreenPos = pickerScreenPos
            v.pickerInitialColor = pickerInitialColor; v.pickerCurrentColor = pickerCurrentColor
            v.liveSelectionPath = liveSelectionPath
            v.cursorScreenPos = cursorScreenPos
            v.cursorHovering = cursorHovering
            v.cursorTouching = cursorTouching
            v.fillTolerance = fillTolerance
            v.gradientType = gradientType
            v.liquifyStrength = liquifyStrength
            v.liquifyHardness = liquifyHardness
            v.liquifyBrushSize = liquifyBrushSize
            v.filterSessionActive = filterSessionActive
            v.onFilterSlideDelta = onFilterSlideDelta
            v.onFilterHoldingCompare = onFilterHoldingCompare
            v.onRotationSnap = onRotationSnap
            vm.allowEdgeBackGesture; vm.backKeyAction
            if (v.overlayPanelsOpen != overlayPanelsOpen) {
                v.overlayPanelsOpen = overlayPanelsOpen
                // Exclusion rects are recomputed only when the panel state flips, not on every
                // update.
                v.updateSystemGestureExclusion(); v.invalidate()
            }
            // Redraw on change so the canvas refreshes when the guide panel opens or closes.
            if (v.drawingGuidePanelOpen != drawingGuidePanelOpen) {
                v.drawingGuidePanelOpen = drawingGuidePanelOpen
                v.invalidate()
            }
            v.liquifyMode = liquifyMode
        })

        if (vm.anim.shiftTraceActive) {
            ShiftTraceOverlay(vm, zoom = zoom, rotation = rotation, panX = panX, panY = panY, flipX = flipX, flipY = flipY, fitScale = fitScale)
        }

        // Liquify GLES overlay over the canvas, when enabled for the current host draw and field.
        // Out of the build until the liquify tool (LiquifyGlesOverlay, liquifyHostDraw/Field) lands.
        /* if (tool == Tool.LIQUIFY && LiquifyGlesOverlay.enabledFor(vm.liquifyHostDraw, vm.liquifyField)) {
            // The target is also set in update, because touchViewRef may only be filled after this
            // overlay's factory has run.
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx2 ->
                LiquifyGlesOverlay(ctx2).also { g -> g.targetTouchView = touchViewRef.value }
            }, update = { g -> g.targetTouchView = touchViewRef.value })
        } */

        // Front-buffer prediction overlay; skipped while any 3D layer is active or the device lacks support.
        if (vm.frontBufferPredictionEnabled && vm.active3DLayers.isEmpty()
            && FrontBufferProbe.isSupported) {
            // When released, the overlay is detached from the touch view before g.release(), so
            // the view never keeps a released overlay.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx3 ->
                    FrontBufferPreviewOverlay(ctx3).also { g ->
                        g.targetTouchView = touchViewRef.value
                        // The overlay registers with the touch view as soon as it is created. The
                        // update block repeats this in case the touch view was not yet available
                        // at creation.
                        touchViewRef.value?.setFrontBufferOverlay(g)
                    }
                },
                update = { g ->
                    g.targetTouchView = touchViewRef.value
                    touchViewRef.value?.setFrontBufferOverlay(g)
                },
                onRelease = { g ->
                    g.targetTouchView = null
                    touchViewRef.value?.setFrontBufferOverlay(null)
                    g.release()
                },
            )
        }

        // The overlay comes after the AndroidViews in this Box, so it draws above the canvas and
        // the other overlays.
        CanvasOverlay(vm, zoom,rotation,panX,panY,flipX,flipY,fitScale,tool,tfState,polyPoints,cropRect,
            liveShapeStart, liveShapeEnd, measureStart, measureEnd,
            pickerActive, pickerScreenPos, pickerInitialColor, pickerCurrentColor,
            cursorScreenPos, cursorHovering, cursorTouching, livePressure,
            wandFlash, liveSelectionPath, checker)

        // 3D layer: floating toolbar, plus the pose panel when shown.
        if (vm.isCurrentLayer3D) {
            // Wide means at least 600 dp across and not taller than it is wide.
            val wide = LocalConfiguration.current
                .let { it.screenWidthDp >= 600 && it.screenWidthDp >= it.screenHeightDp }
            Floating3DToolbar(
                vm,
                Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
            )
            if (vm.show3DPosePanel) {
                // Narrow screens dock the panel at the bottom; wide ones pin it to the top end.
                val poseAlign = if (!wide)
                    Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 76.dp)
                else Modifier.align(Alignment.TopEnd).padding(top = 68.dp, end = 16.dp, bottom = 80.dp)
                PoseAdjustmentPanel(vm, onDismiss = { vm.show3DPosePanel = false }, modifier = poseAlign)
            }
        }
    }
}

/**
 * Style 4 selects the system pointer. Every other value uses the software cursor for brush-like
 * tools.
 */
private fun model_cursorStyleIsNotSystem(vm: PaintViewModel): Boolean = vm.cursorStyleMode != 4
