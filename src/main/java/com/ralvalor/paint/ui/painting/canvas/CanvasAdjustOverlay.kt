/*
 * Draws the crop overlay on top of the painting canvas and turns single-finger drags on it into
 * new crop rectangles on the view model. On each draw, the crop rectangle in vm.canvasAdjustState
 * is held in document pixels and mapped to screen points with imageToWidget. That mapping uses the
 * same pan, zoom, fit scale, rotation and flips as the canvas, so the mask, outline, thirds grid,
 * handles and size badge follow the transformed canvas. A touch is first tested by
 * resolveCropHandle, and only a hit is consumed; the starting crop values are then copied into
 * remembered state. Each later move goes through applyHandleDrag, which measures the drag in
 * document pixels from that copy and writes a new rectangle back to vm.canvasAdjustState for the
 * next frame to draw.
 */
package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.isSpacePanning
import com.ralvalor.paint.model.AspectRatioPreset
import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.CanvasAdjustState
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun CanvasAdjustOverlay(
    vm: PaintViewModel,
    zoom: androidx.compose.runtime.State<Float>,
    rotation: androidx.compose.runtime.State<Float>,
    panX: androidx.compose.runtime.State<Float>,
    panY: androidx.compose.runtime.State<Float>,
    fitScale: Float,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Touch hit radius in pixels; resolveCropHandle only picks a handle whose screen position is
    // strictly closer than this to the finger.
    val handleTouchRadiusPx = with(density) { 34.dp.toPx() }
    // Corner bracket arm length and stroke width in pixels; the edge pills use the matching pair
    // below.
    val cornerLength = with(density) { 16.dp.toPx() }
    val cornerThickness = with(density) { 3.dp.toPx() }
    val edgeLength = with(density) { 16.dp.toPx() }
    val edgeThickness = with(density) { 3.dp.toPx() }

    // 裁切拖拽手柄状态
    var activeHandle by remember { mutableStateOf(CropHandle.NONE) }
    // Snapshot taken when a handle is hit: the finger's start position in widget pixels and the
    // crop rectangle at that moment. applyHandleDrag always measures from this snapshot rather
    // than adding up per-event steps, so rounding to whole pixels never builds up over a long
    // drag.
    var dragStartPos by remember { mutableStateOf(Offset.Zero) }
    var initialCropX by remember { mutableStateOf(0) }
    var initialCropY by remember { mutableStateOf(0) }
    // Every hit overwrites these four values before the first applyHandleDrag call of that
    // gesture, so their starting values are not what a drag reads.
    var initialTargetW by remember { mutableStateOf(1000) }
    var initialTargetH by remember { mutableStateOf(1000) }

    // Rebuilt whenever the transform inputs change, which in turn restarts the pointerInput block
    // keyed on it. It does nothing while activeHandle is NONE, so it only acts between a hit and
    // the end of that gesture.
    val applyHandleDrag = remember(vm, panX, panY, zoom, fitScale, rotation) {
        { current: Offset, viewW: Int, viewH: Int ->
            if (activeHandle != CropHandle.NONE) {
                val docW = vm.docWidth
                val docH = vm.docHeight
                // A renderW or renderH of zero or less falls back to the document size, the same
                // rule the gesture and draw code use.
                val bmpW = if (vm.renderW > 0) vm.renderW else docW
                val bmpH = if (vm.renderH > 0) vm.renderH else docH
                // Both the current and the start finger positions go through the same inverse
                // transform, so pan, zoom, rotation and flips cancel out and the difference is in
                // document pixels.
                val imgPos = widgetToImage(
                    current, viewW, viewH,
                    panX.value, panY.value, zoom.value, fitScale, rotation.value,
                    bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY
                )
                val startImgPos = widgetToImage(
                    dragStartPos, viewW, viewH,
                    panX.value, panY.value, zoom.value, fitScale, rotation.value,
                    bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY
                )
                // Example: if the start maps to (120.4, 40.0) and the current position to (150.2,
                // 55.6), deltaX = 30 and deltaY = 16.
                val deltaX = (imgPos.x - startImgPos.x).roundToInt()
                val deltaY = (imgPos.y - startImgPos.y).roundToInt()

                val currentState = vm.canvasAdjustState

                // Moving the box keeps its size and only shifts its origin by the delta.
                if (activeHandle == CropHandle.MOVE_BOX) {
                    vm.canvasAdjustState = currentState.copy(
                        cropX = initialCropX + deltaX,
                        cropY = initialCropY + deltaY
                    )
                } else {
                    // Resizing works on the four edges of the snapshot rectangle; each handle
                    // moves only the edges it touches, so the opposite edges stay fixed.
                    var leftEdge = initialCropX
                    var rightEdge = initialCropX + initialTargetW
                    var topEdge = initialCropY
                    var bottomEdge = initialCropY + initialTargetH

                    when (activeHandle) {
                        CropHandle.TOP_LEFT -> { leftEdge += deltaX; topEdge += deltaY }
                        CropHandle.TOP_CENTER -> { topEdge += deltaY }
                        CropHandle.TOP_RIGHT -> { rightEdge += deltaX; topEdge += deltaY }
                        CropHandle.CENTER_LEFT -> { leftEdge += deltaX }
                        CropHandle.CENTER_RIGHT -> { rightEdge += deltaX }
                        CropHandle.BOTTOM_LEFT -> { leftEdge += deltaX; bottomEdge += deltaY }
                        CropHandle.BOTTOM_CENTER -> { bottomEdge += deltaY }
                        CropHandle.BOTTOM_RIGHT -> { rightEdge += deltaX; bottomEdge += deltaY }
                        else -> {}
                    }

                    // 强制最小尺寸
                    if (rightEdge - leftEdge < 10) {
                        // When an edge is dragged past the opposite edge, the dragged side is
                        // pinned 10 pixels from the fixed side. Example: snapshot x 0..100 with
                        // CENTER_LEFT dragged by +95 gives 95..100, width 5, so leftEdge becomes
                        // 90 and the width is 10.
                        if (activeHandle == CropHandle.TOP_LEFT || activeHandle == CropHandle.CENTER_LEFT || activeHandle == CropHandle.BOTTOM_LEFT) {
                            leftEdge = rightEdge - 10
                        } else {
                            rightEdge = leftEdge + 10
                        }
                    }
                    // The same rule applies vertically: the top handles pin topEdge above
                    // bottomEdge, and every other handle pins bottomEdge below topEdge.
                    if (bottomEdge - topEdge < 10) {
                        if (activeHandle == CropHandle.TOP_LEFT || activeHandle == CropHandle.TOP_CENTER || activeHandle == CropHandle.TOP_RIGHT) {
                            topEdge = bottomEdge - 10
                        } else {
                            bottomEdge = topEdge + 10
                        }
                    }

                    var newCropX = leftEdge
                    var newCropY = topEdge
                    var newW = rightEdge - leftEdge
                    var newH = bottomEdge - topEdge

                    // Any preset other than FREE constrains the ratio even when lockAspectRatio is
                    // off. ORIGINAL uses the document's ratio, with max(1, docH) avoiding a zero
                    // divisor. Every other case keeps the ratio the box had when the drag began.
                    if (currentState.lockAspectRatio || currentState.selectedPreset != AspectRatioPreset.FREE) {
                        val presetRatio = if (currentState.selectedPreset == AspectRatioPreset.ORIGINAL) {
                            docW.toFloat() / max(1, docH)
                        } else {
                            initialTargetW.toFloat() / initialTargetH
                        }
                        // Each case derives the dependent side from the side the handle drives,
                        // then repositions the box so the anchored side stays put. Example: with
                        // ratio 2, TOP_LEFT widened to 300 gives newH 150, and newCropY =
                        // bottomEdge - 150 keeps the bottom edge fixed.
                        when (activeHandle) {
                            CropHandle.TOP_LEFT -> {
                                newH = (newW.toFloat() / presetRatio).roundToInt().coerceAtLeast(10)
                                newCropY = bottomEdge - newH
                            }
                            // Top and bottom centre handles drive the height, so the width
                            // follows. The box is re-centred on the snapshot's horizontal
                            // midpoint, because these handles never change leftEdge or rightEdge.
                            CropHandle.TOP_CENTER, CropHandle.BOTTOM_CENTER -> {
                                newW = (newH.toFloat() * presetRatio).roundToInt().coerceAtLeast(10)
                                val centerX = (leftEdge + rightEdge) / 2
                                newCropX = centerX - newW / 2
                            }
                            CropHandle.TOP_RIGHT -> {
                                newH = (newW.toFloat() / presetRatio).roundToInt().coerceAtLeast(10)
                                newCropY = bottomEdge - newH
                            }
                            // Side handles drive the width, and the new height is spread evenly
                            // about the vertical centre of the box.
                            CropHandle.CENTER_LEFT, CropHandle.CENTER_RIGHT -> {
                                newH = (newW.toFloat() / presetRatio).roundToInt().coerceAtLeast(10)
                                val centerY = (topEdge + bottomEdge) / 2
                                newCropY = centerY - newH / 2
                            }
                            // Bottom corners leave newCropY at topEdge, so the top edge is the
                            // anchor and only the bottom edge moves.
                            CropHandle.BOTTOM_LEFT -> {
                                newH = (newW.toFloat() / presetRatio).roundToInt().coerceAtLeast(10)
                            }
                            CropHandle.BOTTOM_RIGHT -> {
                                newH = (newW.toFloat() / presetRatio).roundToInt().coerceAtLeast(10)
                            }
                            else -> {}
                        }
                    }

                    // The result replaces vm.canvasAdjustState through withDirectCrop; the draw
                    // block below reads that state, so the overlay redraws from it.
                    vm.canvasAdjustState = currentState.withDirectCrop(
                        newTargetW = newW,
                        newTargetH = newH,
                        newCropX = newCropX,
                        newCropY = newCropY
                    )
                }
            }
        }
    }

    // 这一层只接管落在裁切相关区域内的事件；空白区域（如空格平移）放行给底层画布层处理。
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(fitScale, applyHandleDrag) {
                // Runs once per gesture. A gesture is only taken over when it lands on a handle or
                // inside the box; every early return leaves the down unconsumed, so the canvas
                // layer beneath can still handle it.
                awaitEachGesture {
                    // requireUnconsumed = false lets the overlay see a down even if another
                    // handler consumed it first.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // 非裁切模式，或正在空格平移时，直接放行（不进入裁切手势）
                    if (vm.canvasAdjustState.mode != CanvasAdjustMode.CROP_EXPAND || vm.isSpacePanning()) return@awaitEachGesture

                    // 多点触控始终放行（两指手势归底层）
                    val next = currentEvent
                    // currentEvent is the event that delivered the down. More than one change
                    // means several pointers, and two-finger gestures are left to the canvas
                    // below.
                    if (next.changes.size > 1) return@awaitEachGesture

                    val pos = down.position
                    val state = vm.canvasAdjustState
                    val docW = vm.docWidth
                    val docH = vm.docHeight
                    val bmpW = if (vm.renderW > 0) vm.renderW else vm.docWidth
                    val bmpH = if (vm.renderH > 0) vm.renderH else vm.docHeight
                    // Hit testing uses the same transform as drawing, so the handle the user sees
                    // under the finger is the one that gets selected.
                    val handle = resolveCropHandle(
                        pos, size.width, size.height,
                        state, docW, docH, bmpW, bmpH, 
                        panX.value, panY.value, zoom.value, fitScale, rotation.value,
                        handleTouchRadiusPx,
                        flipX = vm.viewFlipX, flipY = vm.viewFlipY
                    )
                    if (handle == CropHandle.NONE) return@awaitEachGesture

                    // 命中“框内/手柄”之后才捕获并消耗事件，避免吃掉空格平移/空白区域
                    val currentState = vm.canvasAdjustState
                    // The snapshot must be written before the loop starts, because applyHandleDrag
                    // reads it on the very first move.
                    activeHandle = handle
                    dragStartPos = down.position
                    initialCropX = currentState.cropX
                    initialCropY = currentState.cropY
                    initialTargetW = currentState.targetWidth
                    initialTargetH = currentState.targetHeight
                    down.consume()

                    // Ends the drag when a second pointer appears, when the original pointer is
                    // missing from the event, or when it lifts. Each move in between is consumed,
                    // so the canvas below does not also act on it.
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.changes.size > 1) break
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        applyHandleDrag(change.position, size.width, size.height)
                    }

                    // With activeHandle back to NONE, applyHandleDrag ignores calls until the next
                    // hit.
                    activeHandle = CropHandle.NONE
                }
            }
    ) {
        // Draws in back-to-front order: mask, outline, grid, handles, badge. The mask, outline,
        // grid and badge are drawn in any mode; only the handles depend on CROP_EXPAND.
        val state = vm.canvasAdjustState
        val docW = vm.docWidth
        val docH = vm.docHeight
        val bmpW = if (vm.renderW > 0) vm.renderW else docW
        val bmpH = if (vm.renderH > 0) vm.renderH else docH

        val viewW = size.width.toInt()
        val viewH = size.height.toInt()

        // Crop corners in document pixels; x2 and y2 are the far edges, origin plus size.
        val x1 = state.cropX.toFloat()
        val y1 = state.cropY.toFloat()
        val x2 = (state.cropX + state.targetWidth).toFloat()
        val y2 = (state.cropY + state.targetHeight).toFloat()
        val midX = (x1 + x2) * 0.5f
        val midY = (y1 + y2) * 0.5f

        // 4个角坐标
        val p1 = imageToWidget(Offset(x1, y1), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        // The corners are mapped one by one rather than as a rectangle, because rotation and flips
        // can turn the box into any quadrilateral on screen. p1 to p4 run around it in order:
        // top-left, top-right, bottom-right, bottom-left in document space.
        val p2 = imageToWidget(Offset(x2, y1), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        val p3 = imageToWidget(Offset(x2, y2), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        val p4 = imageToWidget(Offset(x1, y2), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)

        // 4条边中点（用于拉边手柄）
        val mTop = imageToWidget(Offset(midX, y1), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        // Edge midpoints anchor the edge pills; mTop also anchors the size badge.
        val mBottom = imageToWidget(Offset(midX, y2), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        val mLeft = imageToWidget(Offset(x1, midY), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
        val mRight = imageToWidget(Offset(x2, midY), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)

        // A closed path through the four corners in order; it is the shape punched out of the
        // mask.
        val cropPath = Path().apply {
            moveTo(p1.x, p1.y)
            lineTo(p2.x, p2.y)
            lineTo(p3.x, p3.y)
            lineTo(p4.x, p4.y)
            close()
        }

        // 1. 半透明遮罩，裁切区域挖空
        drawContext.canvas.saveLayer(
            bounds = Rect(0f, 0f, size.width, size.height),
            paint = androidx.compose.ui.graphics.Paint()
        )
        // Inside the offscreen layer, the 50% black fill covers the whole view and the Clear blend
        // erases the crop quad back to transparent. The layer keeps that erase confined to the
        // mask, and restore then composites the holed mask over the canvas.
        drawRect(Color.Black.copy(alpha = 0.5f))
        drawPath(cropPath, Color.White, blendMode = BlendMode.Clear)
        drawContext.canvas.restore()

        // 2. 裁切框对比描边
        val outlinePath = Path().apply {
            moveTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); lineTo(p4.x, p4.y); close()
        }
        // A wider translucent dark stroke under a thin white one keeps the outline visible on both
        // light and dark artwork.
        drawPath(outlinePath, Color(0x66000000), style = Stroke(width = 3.dp.toPx()))
        drawPath(outlinePath, Color.White.copy(alpha = 0.95f), style = Stroke(width = 1.5.dp.toPx()))

        // 3. 内部 3x3 辅助参考分割线
        for (i in 1..2) {
            // Thirds are interpolated in document space and then mapped, so the grid lines stay
            // inside the box and follow its rotation. Example: y1 = 0 and y2 = 300 give horizontal
            // lines at 100 and 200.
            val subY = y1 + (i.toFloat() / 3f) * (y2 - y1)
            val ink1 = imageToWidget(Offset(x1, subY), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
            val ink2 = imageToWidget(Offset(x2, subY), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
            drawLine(Color.White.copy(alpha = 0.35f), start = ink1, end = ink2, strokeWidth = 1.dp.toPx())

            val subX = x1 + (i.toFloat() / 3f) * (x2 - x1)
            val iv1 = imageToWidget(Offset(subX, y1), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
            val iv2 = imageToWidget(Offset(subX, y2), viewW, viewH, panX.value, panY.value, zoom.value, fitScale, rotation.value, bmpW, bmpH, docW, docH, flipX = vm.viewFlipX, flipY = vm.viewFlipY)
            drawLine(Color.White.copy(alpha = 0.35f), start = iv1, end = iv2, strokeWidth = 1.dp.toPx())
        }

        // 4. 选区手柄（仅裁切扩展模式时显示）
        if (state.mode == CanvasAdjustMode.CROP_EXPAND) {
            // Each corner is passed its two neighbouring corners, so the L arms point along the
            // box edges at any screen rotation.
            drawCornerBracket(this, p1, p2, p4, cornerLength, cornerThickness)
            drawCornerBracket(this, p2, p3, p1, cornerLength, cornerThickness)
            drawCornerBracket(this, p3, p4, p2, cornerLength, cornerThickness)
            drawCornerBracket(this, p4, p1, p3, cornerLength, cornerThickness)

            // Each pill is centred on an edge midpoint and aligned with the edge that runs between
            // the two given corners.
            drawEdgePill(this, mTop, p1, p2, edgeLength, edgeThickness)
            drawEdgePill(this, mBottom, p4, p3, edgeLength, edgeThickness)
            drawEdgePill(this, mLeft, p1, p4, edgeLength, edgeThickness)
            drawEdgePill(this, mRight, p2, p3, edgeLength, edgeThickness)
        }

        // 5. 像素尺寸与层数提示徽章（跟随裁切框上方）
        val textPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.WHITE
            textSize = 12.dp.toPx()
            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
            textAlign = android.graphics.Paint.Align.CENTER
            isAntiAlias = true
        }
        val bgPaint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(210, 24, 26, 32) // 深色半透明背景
            style = android.graphics.Paint.Style.FILL
            isAntiAlias = true
        }
        // The badge shows the target size and a layer count computed from it, so both update as
        // the box is resized.
        val maxLayers = com.ralvalor.paint.ui.create.calculateRealMaxLayers(context, state.targetWidth, state.targetHeight)
        val layerDesc = context.getString(R.string.create_max_layers_desc, maxLayers)
        val badgeText = "${state.targetWidth} × ${state.targetHeight} px  ·  $layerDesc"
        val textBounds = android.graphics.Rect()
        textPaint.getTextBounds(badgeText, 0, badgeText.length, textBounds)
        val labelPadX = 24.dp.toPx()
        val labelPadY = 14.dp.toPx()
        // The padding is split evenly on both sides: 12 dp each side horizontally and 7 dp each
        // side vertically.
        val labelW = textBounds.width() + labelPadX
        val labelH = textBounds.height() + labelPadY
        // The badge sits 22 dp straight up on screen from the top-edge midpoint, so it stays
        // upright and does not rotate with the canvas.
        val labelPos = mTop + Offset(0f, -22.dp.toPx())
        val rectRect = android.graphics.RectF(
            labelPos.x - labelW / 2f,
            labelPos.y - labelH / 2f,
            labelPos.x + labelW / 2f,
            labelPos.y + labelH / 2f
        )
        drawContext.canvas.nativeCanvas.drawRoundRect(rectRect, 8.dp.toPx(), 8.dp.toPx(), bgPaint)
        // Centre alignment fixes x. The baseline sits half the text height below the label centre,
        // nudged up 2 dp, so the glyphs sit centred in the rounded background.
        drawContext.canvas.nativeCanvas.drawText(
            badgeText,
            labelPos.x,
            labelPos.y + textBounds.height() / 2f - 2.dp.toPx(),
            textPaint
        )
    }
}

/**
 * Picks the nearest of the eight resize handles whose screen distance is strictly below
 * handleTouchRadiusPx. Failing that, it returns MOVE_BOX when the touch maps inside the box, and
 * NONE otherwise. Handles take priority over MOVE_BOX, so a small box whose handles cover its
 * interior can still be resized.
 */
private fun resolveCropHandle(
    pos: Offset,
    viewW: Int, viewH: Int,
    state: CanvasAdjustState,
    docW: Int, docH: Int,
    bmpW: Int, bmpH: Int,
    panX: Float, panY: Float, zoom: Float, fit: Float, rotationDeg: Float,
    handleTouchRadiusPx: Float,
    flipX: Boolean = false, flipY: Boolean = false
): CropHandle {
    val x1 = state.cropX.toFloat()
    val y1 = state.cropY.toFloat()
    val x2 = (state.cropX + state.targetWidth).toFloat()
    val y2 = (state.cropY + state.targetHeight).toFloat()
    val midX = (x1 + x2) * 0.5f
    val midY = (y1 + y2) * 0.5f

    fun toWidget(pt: Offset): Offset {
        return imageToWidget(pt, viewW, viewH, panX, panY, zoom, fit, rotationDeg, bmpW, bmpH, docW, docH, flipX = flipX, flipY = flipY)
    }

    // mapOf keeps insertion order, and the comparison below is strict, so when two handles are
    // equally close the one listed first wins.
    val handles = mapOf(
        CropHandle.TOP_LEFT to Offset(x1, y1),
        CropHandle.TOP_CENTER to Offset(midX, y1),
        CropHandle.TOP_RIGHT to Offset(x2, y1),
        CropHandle.CENTER_LEFT to Offset(x1, midY),
        CropHandle.CENTER_RIGHT to Offset(x2, midY),
        CropHandle.BOTTOM_LEFT to Offset(x1, y2),
        CropHandle.BOTTOM_CENTER to Offset(midX, y2),
        CropHandle.BOTTOM_RIGHT to Offset(x2, y2)
    )

    // 取触摸半径内最近的手柄
    var result = CropHandle.NONE
    // Starting minDist at the radius makes the radius the hit limit, and the loop keeps the
    // closest handle in a single pass.
    var minDist = handleTouchRadiusPx
    for ((h, pt) in handles) {
        val screenPt = toWidget(pt)
        val dist = kotlin.math.hypot((pos.x - screenPt.x).toDouble(), (pos.y - screenPt.y).toDouble()).toFloat()
        if (dist < minDist) {
            minDist = dist
            result = h
        }
    }
    if (result != CropHandle.NONE) return result

    // The inside test runs in document space, so a rotated box is tested against its real shape
    // rather than its screen bounding rectangle.
    val imgPt = widgetToImage(pos, viewW, viewH, panX, panY, zoom, fit, rotationDeg, bmpW, bmpH, docW, docH, flipX = flipX, flipY = flipY)
    if (imgPt.x in x1..x2 && imgPt.y in y1..y2) {
        return CropHandle.MOVE_BOX
    }

    return CropHandle.NONE
}

// 绘制角点 L 形手柄（带深色描边衬底）
private fun drawCornerBracket(
    scope: DrawScope,
    corner: Offset,
    nextStart: Offset,
    nextEnd: Offset,
    legLength: Float,
    thickness: Float
) {
    // Arms run from the corner toward the two neighbouring corners, each cut to legLength, so the
    // bracket bends at the box's actual angle on screen.
    val toStart = normalize(nextStart - corner) * legLength
    val toEnd = normalize(nextEnd - corner) * legLength

    val arm = Path().apply {
        moveTo(corner.x + toStart.x, corner.y + toStart.y)
        lineTo(corner.x, corner.y)
        lineTo(corner.x + toEnd.x, corner.y + toEnd.y)
    }

    // The dark stroke is 2 dp wider than the white stroke drawn over it, leaving a 1 dp dark rim
    // on each side.
    val shadowWidth = thickness + with(scope) { 2.dp.toPx() }
    scope.drawPath(
        arm,
        color = Color(0x66000000),
        style = Stroke(width = shadowWidth)
    )
    scope.drawPath(
        arm,
        color = Color.White,
        style = Stroke(width = thickness)
    )
}

private fun drawEdgePill(
    scope: DrawScope,
    center: Offset,
    edgeStart: Offset,
    edgeEnd: Offset,
    size: Float,
    thickness: Float
) {
    // dir is half the pill length along the edge, so the pill spans size pixels centred on the
    // midpoint.
    val dir = normalize(edgeEnd - edgeStart) * (size / 2f)
    val start = center - dir
    val end = center + dir
    scope.drawLine(
        color = Color(0x66000000),
        start = start,
        end = end,
        strokeWidth = thickness + with(scope) { 2.dp.toPx() }
    )
    scope.drawLine(
        color = Color.White,
        start = start,
        end = end,
        strokeWidth = thickness
    )
}

/**
 * Returns the unit vector of v, or zero when v is shorter than 0.0001, so a collapsed edge gives
 * zero-length handles instead of dividing by zero.
 */
private fun normalize(v: Offset): Offset {
    val len = kotlin.math.hypot(v.x.toDouble(), v.y.toDouble()).toFloat()
    return if (len > 0.0001f) Offset(v.x / len, v.y / len) else Offset.Zero
}
