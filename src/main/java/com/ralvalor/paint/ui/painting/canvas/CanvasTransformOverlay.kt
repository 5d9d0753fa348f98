/*
 * Draws the Transform tool's on-canvas feedback: a live preview of the transformed selection
 * bitmap, and the handles the user drags. Both functions map document coordinates to canvas space
 * the same way. They scale by bitmap size over document size and subtract half the bitmap size, so
 * the canvas origin sits at the bitmap center. Each function branches on TransformState.mode:
 * DISTORT warps a 3×3 grid of cells by a 4×4 mesh, PERSPECTIVE maps the bounds onto four corners,
 * and any other mode translates, rotates and scales about the bounds center. The preview's scratch
 * arrays, matrix, path, rects and paint are passed in by the caller and overwritten on every call.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.theme.morandi

import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws nothing unless a preview bitmap exists, the tool is TRANSFORM and the transform is active.
 * Source rects are read from the preview bitmap in document pixels, taken straight from
 * tfState.bounds. Destinations are in canvas space. previewSrcQuad and previewDstQuad must each
 * hold at least eight floats, four x,y pairs.
 */
fun DrawScope.drawTransformPreview(
    vm: PaintViewModel,
    tool: Tool,
    tfState: TransformState,
    bmpWidth: Float,
    bmpHeight: Float,
    previewSrcQuad: FloatArray,
    previewDstQuad: FloatArray,
    previewMatrix: Matrix,
    previewClipPath: Path,
    previewSrcRect: Rect,
    previewDstRectF: RectF,
    previewBitmapPaint: Paint
) {
    val bw = bmpWidth.toInt(); val bh = bmpHeight.toInt()
    val tfBmp = vm.transformPreviewBitmap ?: return
    if (tool != Tool.TRANSFORM || !tfState.active) return
    // Document-to-canvas factor per axis; a zero document size falls back to 1 instead of dividing
    // by zero. Example: docWidth 1000 and bmpWidth 500 give 0.5, so document x 400 maps to 400*0.5
    // - 250 = -50.
    val scaleX = if (vm.docWidth > 0) bw.toFloat() / vm.docWidth else 1f
    val scaleY = if (vm.docHeight > 0) bh.toFloat() / vm.docHeight else 1f

    // Distort: the bounds are cut into 3×3 cells, and each cell is warped by its own perspective
    // matrix, so the whole image follows the 4×4 mesh piecewise.
    if (tool == Tool.TRANSFORM && tfState.mode == TransformMode.DISTORT) {
        val nc = drawContext.canvas.nativeCanvas
        val srcBmp = tfBmp.asAndroidBitmap()
        val b = tfState.bounds
        val rows = 3; val cols = 3
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                // Cell edges in document space, as fractions of the bounds. Example: bounds left
                // 0, right 300 and col 1 give srcLeft 100 and srcRight 200.
                val srcLeft = b.left + (b.right - b.left) * (col.toFloat() / cols); val srcTop = b.top + (b.bottom - b.top) * (row.toFloat() / rows)
                val srcRight = b.left + (b.right - b.left) * ((col + 1).toFloat() / cols); val srcBottom = b.top + (b.bottom - b.top) * ((row + 1).toFloat() / rows)
                // Source quad corners in canvas space, ordered top-left, top-right, bottom-right,
                // bottom-left to match the destination order below.
                previewSrcQuad[0] = srcLeft * scaleX - bw / 2f; previewSrcQuad[1] = srcTop * scaleY - bh / 2f
                previewSrcQuad[2] = srcRight * scaleX - bw / 2f; previewSrcQuad[3] = srcTop * scaleY - bh / 2f
                previewSrcQuad[4] = srcRight * scaleX - bw / 2f; previewSrcQuad[5] = srcBottom * scaleY - bh / 2f
                previewSrcQuad[6] = srcLeft * scaleX - bw / 2f; previewSrcQuad[7] = srcBottom * scaleY - bh / 2f
                // Mesh points are stored row-major with four per row, so a cell's corners are at
                // row*4+col, the next index, and the same pair one row down. Example: row 1, col 2
                // uses points 6, 7, 11 and 10.
                val p0Idx = row * 4 + col; val p1Idx = row * 4 + col + 1
                val p2Idx = (row + 1) * 4 + col + 1; val p3Idx = (row + 1) * 4 + col
                val d0 = tfState.meshPoints[p0Idx]; val d1 = tfState.meshPoints[p1Idx]
                val d2 = tfState.meshPoints[p2Idx]; val d3 = tfState.meshPoints[p3Idx]
                previewDstQuad[0] = d0.x * scaleX - bw / 2f; previewDstQuad[1] = d0.y * scaleY - bh / 2f
                previewDstQuad[2] = d1.x * scaleX - bw / 2f; previewDstQuad[3] = d1.y * scaleY - bh / 2f
                previewDstQuad[4] = d2.x * scaleX - bw / 2f; previewDstQuad[5] = d2.y * scaleY - bh / 2f
                previewDstQuad[6] = d3.x * scaleX - bw / 2f; previewDstQuad[7] = d3.y * scaleY - bh / 2f
                // setPolyToPoly with four point pairs builds a perspective mapping from the cell
                // to its mesh quad; if it returns false, that cell is left undrawn.
                if (previewMatrix.setPolyToPoly(previewSrcQuad, 0, previewDstQuad, 0, 4)) {
                    nc.save()
                    // The clip is built from the destination quad in canvas space before concat,
                    // so a cell cannot paint past its own warped quad. The save/restore pair
                    // undoes both the clip and the matrix for each cell.
                    previewClipPath.reset(); previewClipPath.moveTo(previewDstQuad[0], previewDstQuad[1])
                    previewClipPath.lineTo(previewDstQuad[2], previewDstQuad[3]); previewClipPath.lineTo(previewDstQuad[4], previewDstQuad[5]); previewClipPath.lineTo(previewDstQuad[6], previewDstQuad[7])
                    previewClipPath.close(); nc.clipPath(previewClipPath); nc.concat(previewMatrix)
                    // Source pixels of the cell, taken from the bitmap in document coordinates and
                    // clamped to the bitmap's size.
                    previewSrcRect.set(
                        (b.left + (b.right - b.left) * (col.toFloat() / cols)).toInt().coerceIn(0, srcBmp.width),
                        (b.top + (b.bottom - b.top) * (row.toFloat() / rows)).toInt().coerceIn(0, srcBmp.height),
                        (b.left + (b.right - b.left) * ((col + 1).toFloat() / cols)).toInt().coerceIn(0, srcBmp.width),
                        (b.top + (b.bottom - b.top) * ((row + 1).toFloat() / rows)).toInt().coerceIn(0, srcBmp.height)
                    )
                    // The destination rect is the unwarped cell in canvas space, the same
                    // rectangle as previewSrcQuad; the concatenated matrix then carries it onto
                    // the mesh quad.
                    previewDstRectF.set(srcLeft * scaleX - bw / 2f, srcTop * scaleY - bh / 2f, srcRight * scaleX - bw / 2f, srcBottom * scaleY - bh / 2f)
                    nc.drawBitmap(srcBmp, previewSrcRect, previewDstRectF, previewBitmapPaint); nc.restore()
                }
            }
        }
    } else if (tool == Tool.TRANSFORM && tfState.mode == TransformMode.PERSPECTIVE) {
        val nc = drawContext.canvas.nativeCanvas
        val srcBmp = tfBmp.asAndroidBitmap()
        val b = tfState.bounds
        previewSrcQuad[0] = b.left * scaleX - bw / 2f; previewSrcQuad[1] = b.top * scaleY - bh / 2f
        previewSrcQuad[2] = b.right * scaleX - bw / 2f; previewSrcQuad[3] = b.top * scaleY - bh / 2f
        previewSrcQuad[4] = b.right * scaleX - bw / 2f; previewSrcQuad[5] = b.bottom * scaleY - bh / 2f
        previewSrcQuad[6] = b.left * scaleX - bw / 2f; previewSrcQuad[7] = b.bottom * scaleY - bh / 2f
        val c = tfState.quadCorners
        previewDstQuad[0] = c[0].x * scaleX - bw / 2f; previewDstQuad[1] = c[0].y * scaleY - bh / 2f
        previewDstQuad[2] = c[1].x * scaleX - bw / 2f; previewDstQuad[3] = c[1].y * scaleY - bh / 2f
        previewDstQuad[4] = c[2].x * scaleX - bw / 2f; previewDstQuad[5] = c[2].y * scaleY - bh / 2f
        previewDstQuad[6] = c[3].x * scaleX - bw / 2f; previewDstQuad[7] = c[3].y * scaleY - bh / 2f
        if (previewMatrix.setPolyToPoly(previewSrcQuad, 0, previewDstQuad, 0, 4)) {
            // Unlike distort, no clip is applied here; the drawn area is set only by the matrix
            // applied to the bounds rectangle.
            nc.save(); nc.concat(previewMatrix)
            previewSrcRect.set(
                b.left.toInt().coerceIn(0, srcBmp.width), b.top.toInt().coerceIn(0, srcBmp.height),
                b.right.toInt().coerceIn(0, srcBmp.width), b.bottom.toInt().coerceIn(0, srcBmp.height)
            )
            previewDstRectF.set(b.left * scaleX - bw / 2f, b.top * scaleY - bh / 2f, b.right * scaleX - bw / 2f, b.bottom * scaleY - bh / 2f)
            nc.drawBitmap(srcBmp, previewSrcRect, previewDstRectF, previewBitmapPaint); nc.restore()
        }
    } else {
        // Affine mode: the pivot is the center of bounds in canvas space, and the translation is
        // scaled into canvas units.
        val b = tfState.bounds
        val topLeft = b.center
        val px = topLeft.x * scaleX - bw / 2f
        val py = topLeft.y * scaleY - bh / 2f
        val tx2 = tfState.tx * scaleX
        val ty2 = tfState.ty * scaleY
        
        val originalSize = drawContext.size
        drawContext.canvas.save()
        try {
            // Canvas transforms apply to drawn content in reverse order. Each point is moved so
            // the pivot is at the origin, scaled, rotated by tfState.rotation degrees, then moved
            // back to the pivot plus the translation. Example: pivot (0,0), tfState.scaleX 2,
            // rotation 90 and tx 10 with a canvas factor of 1 send the point (5,0) to (10,0) after
            // scaling, (0,10) after rotating and (10,10) after translating.
            drawContext.transform.translate(px + tx2, py + ty2)
            drawContext.transform.rotate(tfState.rotation, Offset.Zero)
            drawContext.transform.scale(tfState.scaleX, tfState.scaleY, Offset.Zero)
            drawContext.transform.translate(-px, -py)

            // The source offset is clamped into the bitmap, and both sizes are forced to at least
            // one pixel.
            val srcX = b.left.toInt().coerceIn(0, tfBmp.width)
            val srcY = b.top.toInt().coerceIn(0, tfBmp.height)
            val srcW = (b.right - b.left).toInt().coerceAtLeast(1)
            val srcH = (b.bottom - b.top).toInt().coerceAtLeast(1)

            // The destination is the untransformed bounds in canvas space; the transform above
            // positions, rotates and scales it.
            val dstX = (b.left * scaleX - bw / 2f).toInt()
            val dstY = (b.top * scaleY - bh / 2f).toInt()
            val dstW = ((b.right - b.left) * scaleX).toInt().coerceAtLeast(1)
            val dstH = ((b.bottom - b.top) * scaleY).toInt().coerceAtLeast(1)

            drawImage(
                image = tfBmp,
                srcOffset = IntOffset(srcX, srcY),
                srcSize = IntSize(srcW, srcH),
                dstOffset = IntOffset(dstX, dstY),
                dstSize = IntSize(dstW, dstH),
                filterQuality = FilterQuality.High
            )
        } finally {
            // The finally block restores the canvas matrix and the recorded draw size even if
            // drawing throws, so later drawing in this scope is not left transformed.
            drawContext.canvas.restore()
            drawContext.size = originalSize
        }
    }
}

/**
 * Draws the handles for the active transform and returns early for any other tool or an inactive
 * state. Handle positions come from tfHandles in document coordinates and go through the same
 * mapping as the preview. Every stroke width and radius is a dp value divided by zoom * fitScale,
 * so under a canvas scaled by that product the handles keep a constant on-screen size.
 */
fun DrawScope.drawTransformHandles(
    vm: PaintViewModel,
    tool: Tool,
    tfState: TransformState,
    bmpWidth: Float,
    bmpHeight: Float,
    zoom: Float,
    fitScale: Float
) {
    val bw = bmpWidth.toInt(); val bh = bmpHeight.toInt()
    if (tool != Tool.TRANSFORM || !tfState.active) return

    val scaleX = if (vm.docWidth > 0) bw.toFloat() / vm.docWidth else 1f
    val scaleY = if (vm.docHeight > 0) bh.toFloat() / vm.docHeight else 1f
    val docToCanvas = { pt: Offset ->
        Offset(pt.x * scaleX - bw / 2f, pt.y * scaleY - bh / 2f)
    }

    // The list's length decides what is drawn: distort needs exactly 16 points, perspective
    // exactly 4 and the other modes at least 4. Any other length draws nothing for that mode.
    val handlesDoc = tfHandles(tfState)
    val handles = handlesDoc.map { docToCanvas(it) }

    if (tfState.mode == TransformMode.DISTORT) {
        // The 16 handles form a row-major 4×4 grid: row r spans indices r*4 to r*4+3, and column c
        // is c, c+4, c+8 and c+12.
        if (handles.size == 16) {
            // 绘制网格连线 - 每行连线
            for (row in 0 until 4) {
                val rowPath = androidx.compose.ui.graphics.Path()
                val start = row * 4
                rowPath.moveTo(handles[start].x, handles[start].y)
                for (col in 1 until 4) {
                    rowPath.lineTo(handles[start + col].x, handles[start + col].y)
                }
                // Each line is stroked twice, a wide dark line under a narrow light one, giving it
                // an outline against the artwork. Outer rows 0 and 3 use the accent colour, while
                // inner rows use a semi-transparent grey.
                val isMainRow = (row == 0 || row == 3)
                drawPath(rowPath, if (isMainRow) Color(0xFF181B22) else Color(0x66181B22), style = Stroke(width = if (isMainRow) 3f.dp.toPx() / (zoom * fitScale) else 2f.dp.toPx() / (zoom * fitScale)))
                drawPath(rowPath, if (isMainRow) morandi.accent else Color(0x88AAB3C2), style = Stroke(width = if (isMainRow) 1.5f.dp.toPx() / (zoom * fitScale) else 1f.dp.toPx() / (zoom * fitScale)))
            }

            // 绘制网格连线 - 每列连线
            for (col in 0 until 4) {
                val colPath = androidx.compose.ui.graphics.Path()
                colPath.moveTo(handles[col].x, handles[col].y)
                for (row in 1 until 4) {
                    colPath.lineTo(handles[row * 4 + col].x, handles[row * 4 + col].y)
                }
                // Outer columns 0 and 3 get the same emphasis as the outer rows, so together they
                // trace the edge of the mesh.
                val isMainCol = (col == 0 || col == 3)
                drawPath(colPath, if (isMainCol) Color(0xFF181B22) else Color(0x66181B22), style = Stroke(width = if (isMainCol) 3f.dp.toPx() / (zoom * fitScale) else 2f.dp.toPx() / (zoom * fitScale)))
                drawPath(colPath, if (isMainCol) morandi.accent else Color(0x88AAB3C2), style = Stroke(width = if (isMainCol) 1.5f.dp.toPx() / (zoom * fitScale) else 1f.dp.toPx() / (zoom * fitScale)))
            }

            // 绘制控制点
            handles.forEachIndexed { idx, pt ->
                val isCorner = (idx == 0 || idx == 3 || idx == 12 || idx == 15)
                // Indices 0, 3, 12 and 15 are the grid's four corners and get a larger radius (9dp
                // against 6.5dp) and an accent ring. Each handle is drawn as a dark fill, a ring
                // and a white center dot.
                val r = if (isCorner) 9f.dp.toPx() / (zoom * fitScale) else 6.5f.dp.toPx() / (zoom * fitScale)
                drawCircle(color = Color(0xFF22262E), radius = r, center = pt)
                drawCircle(color = if (isCorner) morandi.accent else Color(0xFFAAB3C2), radius = r, center = pt, style = Stroke(1.5f.dp.toPx() / (zoom * fitScale)))
                drawCircle(color = Color.White, radius = if (isCorner) 3f.dp.toPx() / (zoom * fitScale) else 2f.dp.toPx() / (zoom * fitScale), center = pt)
            }
        }
    } else if (tfState.mode == TransformMode.PERSPECTIVE) {
        // The four handles are joined in list order into a closed outline, so they must come in
        // perimeter order for the outline not to cross itself.
        if (handles.size == 4) {
            val perspPath = androidx.compose.ui.graphics.Path()
            perspPath.moveTo(handles[0].x, handles[0].y)
            perspPath.lineTo(handles[1].x, handles[1].y); perspPath.lineTo(handles[2].x, handles[2].y); perspPath.lineTo(handles[3].x, handles[3].y)
            perspPath.close()
            drawPath(perspPath, Color(0xFF181B22), style = Stroke(width = 3f.dp.toPx() / (zoom * fitScale)))
            drawPath(perspPath, morandi.accent, style = Stroke(width = 1.5f.dp.toPx() / (zoom * fitScale)))

            val pr = 11f.dp.toPx() / (zoom * fitScale)
            // All four perspective handles share one look; none is singled out.
            handles.forEachIndexed { _, pt ->
                drawCircle(color = Color(0xFF22262E), radius = pr, center = pt)
                drawCircle(color = morandi.accent, radius = pr, center = pt, style = Stroke(1.6f.dp.toPx() / (zoom * fitScale)))
                drawCircle(color = Color.White, radius = 3f.dp.toPx() / (zoom * fitScale), center = pt)
            }
        }
    } else {
        // Affine frame: only the first four handles are joined into the outline. Handles after
        // index 3 are still drawn as controls but are not part of the frame.
        val framePath = androidx.compose.ui.graphics.Path()
        if (handles.size >= 4) {
            framePath.moveTo(handles[0].x, handles[0].y)
            for (idx in 1 until 4) framePath.lineTo(handles[idx].x, handles[idx].y)
            framePath.close()
            drawPath(framePath, Color(0xFF181B22), style = Stroke(width = 3f.dp.toPx() / (zoom * fitScale)))
            drawPath(framePath, Color(0xFFAAB3C2), style = Stroke(width = 1.5f.dp.toPx() / (zoom * fitScale)))

            // The center cross marks the pivot moved by the translation. Rotation and scale about
            // the pivot leave that point in place, so the cross needs no rotation.
            val centerDoc = tfState.bounds.center
            val movedCenterDoc = centerDoc + Offset(tfState.tx, tfState.ty)
            val centerPt = docToCanvas(movedCenterDoc)
            val crossR = 5.dp.toPx() / (zoom * fitScale)
            drawLine(Color(0xFF181B22), centerPt - Offset(crossR, 0f), centerPt + Offset(crossR, 0f), strokeWidth = 3f.dp.toPx() / (zoom * fitScale))
            drawLine(Color(0xFF181B22), centerPt - Offset(0f, crossR), centerPt + Offset(0f, crossR), strokeWidth = 3f.dp.toPx() / (zoom * fitScale))
            drawLine(morandi.accent, centerPt - Offset(crossR, 0f), centerPt + Offset(crossR, 0f), strokeWidth = 1.5f.dp.toPx() / (zoom * fitScale))
            drawLine(morandi.accent, centerPt - Offset(0f, crossR), centerPt + Offset(0f, crossR), strokeWidth = 1.5f.dp.toPx() / (zoom * fitScale))

            // Glyph sizes: arm is 0.52 of the 11dp ring radius, about 5.7dp before the zoom
            // division, and sets the length of every icon stroke.
            val baseRadius = 11f.dp.toPx() / (zoom * fitScale)
            val ringStroke = 1.4f.dp.toPx() / (zoom * fitScale)
            val arm = baseRadius * 0.52f
            val handleFill = Color(0xFF22262E)
            val handleCenter = Color.White
            val rotateRing = morandi.accent
            val strokeSpec = Stroke(1.5f.dp.toPx() / (zoom * fitScale), cap = StrokeCap.Round, join = StrokeJoin.Round)

            // Indices 1 and 3 get an accent ring and a rotation glyph, while the other handles get
            // a grey ring. Glyphs are drawn axis-aligned in canvas space and do not turn with the
            // frame.
            handles.forEachIndexed { idx, pt ->
                val isRotateHandle = idx == 1 || idx == 3
                val handleRing = if (isRotateHandle) morandi.accent else Color(0xFF9098A6)

                drawCircle(color = handleFill, radius = baseRadius, center = pt)
                drawCircle(color = handleRing, radius = baseRadius, center = pt, style = Stroke(width = ringStroke))

                when (idx) {
                    // Indices 0 and 2 get a diagonal from top-left to bottom-right, with a short
                    // horizontal and a short vertical barb at each end, each 0.45 of arm long.
                    0, 2 -> {
                        drawLine(handleCenter, pt - Offset(arm, arm), pt + Offset(arm, arm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt - Offset(arm, arm), pt - Offset(arm - arm * 0.45f, arm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt - Offset(arm, arm), pt - Offset(arm, arm - arm * 0.45f), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(arm, arm), pt + Offset(arm - arm * 0.45f, arm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(arm, arm), pt + Offset(arm, arm - arm * 0.45f), strokeSpec.width, strokeSpec.cap)
                    }
                    // Indices 1 and 3 get an open arc starting at 40° and sweeping 260° to end at
                    // 300°, with angles measured clockwise from the positive x axis as Compose
                    // draws arcs. An arrowhead marks the arc's end.
                    1, 3 -> {
                        val rotateRect = androidx.compose.ui.geometry.Rect(pt - Offset(arm, arm), pt + Offset(arm, arm))
                        drawArc(
                            color = rotateRing,
                            startAngle = 40f,
                            sweepAngle = 260f,
                            useCenter = false,
                            topLeft = rotateRect.topLeft,
                            size = rotateRect.size,
                            style = strokeSpec
                        )
                        // The arrowhead sits at the arc's end on the circle of radius arm. cos
                        // 300° = 0.5 and sin 300° ≈ -0.87, so the tip is at pt + (0.5·arm,
                        // -0.87·arm), up and to the right.
                        val endAngle = Math.toRadians(300.0)
                        val arrowTip = pt + Offset((cos(endAngle) * arm).toFloat(), (sin(endAngle) * arm).toFloat())
                        drawLine(morandi.accent, arrowTip, arrowTip + Offset(-arm * 0.35f, -arm * 0.2f), strokeSpec.width, strokeSpec.cap)
                        drawLine(morandi.accent, arrowTip, arrowTip + Offset(-arm * 0.15f, arm * 0.35f), strokeSpec.width, strokeSpec.cap)
                    }
                    // Indices 4 and 6 get a vertical double arrow, with barbs sideArm (0.38 of
                    // arm) long running from each end back toward the center.
                    4, 6 -> {
                        drawLine(handleCenter, pt - Offset(0f, arm), pt + Offset(0f, arm), strokeSpec.width, strokeSpec.cap)
                        val sideArm = arm * 0.38f
                        drawLine(handleCenter, pt - Offset(0f, arm), pt - Offset(-sideArm, arm - sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt - Offset(0f, arm), pt - Offset(sideArm, arm - sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(0f, arm), pt + Offset(-sideArm, arm - sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(0f, arm), pt + Offset(sideArm, arm - sideArm), strokeSpec.width, strokeSpec.cap)
                    }
                    // Indices 5 and 7 get the horizontal counterpart. Indices above 7 match no
                    // branch of the when and keep only the fill and ring.
                    5, 7 -> {
                        drawLine(handleCenter, pt - Offset(arm, 0f), pt + Offset(arm, 0f), strokeSpec.width, strokeSpec.cap)
                        val sideArm = arm * 0.38f
                        drawLine(handleCenter, pt - Offset(arm, 0f), pt - Offset(arm - sideArm, -sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt - Offset(arm, 0f), pt - Offset(arm - sideArm, sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(arm, 0f), pt + Offset(arm - sideArm, -sideArm), strokeSpec.width, strokeSpec.cap)
                        drawLine(handleCenter, pt + Offset(arm, 0f), pt + Offset(arm - sideArm, sideArm), strokeSpec.width, strokeSpec.cap)
                    }
                }
            }
        }
    }
}
