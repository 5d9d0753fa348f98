/*
 * Draws two overlays into a DrawScope: drawing guides for the canvas bitmap, and a colour-picker
 * loupe. drawDrawingGuides reads the guide settings from the view model and works in a space whose
 * origin is the bitmap centre, so x runs from -bw/2 to bw/2. It picks one of the grid, isometric,
 * perspective or symmetry layouts by mode. Document-space values are converted to bitmap pixels
 * with the ratio of bitmap width or height to document size. Line widths and marker radii are
 * divided by zoom times fitScale. drawColorLoupe uses plain dp sizes with no zoom scaling.
 */
package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CanvasDecorGeometry
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.Perspective3DMath
import com.ralvalor.paint.model.Point2D
import com.ralvalor.paint.model.SymmetryType
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.parseColor

fun DrawScope.drawDrawingGuides(
    vm: PaintViewModel,
    bmpWidth: Float,
    bmpHeight: Float,
    zoom: Float,
    fitScale: Float,
) {
    // Truncating to Int and back makes bw and bh whole-pixel sizes, e.g. 1023.7 becomes 1023.
    val w = bmpWidth.toInt()
    val h = bmpHeight.toInt()
    val bw = w.toFloat(); val bh = h.toFloat()
    fun dpToPx(dp: Float) = dp * density
    val halfW = bw / 2f; val halfH = bh / 2f
    val dg = vm.drawingGuide
    // Nothing is drawn unless the guide itself is visible and its lines are switched on.
    if (!CanvasDecorGeometry.guidesVisible(dg) || !vm.drawingGuideLinesVisible) return
    val gColor = parseColor(dg.colorHex).copy(alpha = dg.opacity)
    val totalScale = zoom * fitScale
    // 线宽按总缩放反算，使屏幕上始终约为 1dp
    val baseStroke = Stroke(width = dpToPx(1f) / totalScale)
    when (dg.mode) {
        GuideMode.GRID_2D -> {
            // gridSize is in document units; multiplying by bitmap width over document width turns
            // it into bitmap pixels, with a 16px floor. maxOf(1, …) avoids dividing by a zero
            // document width.
            val gs = (dg.gridSize * (bw / maxOf(1, vm.docWidth))).coerceAtLeast(16f)
            // Lines fall on multiples of gs counted from the centre, so the grid stays centred.
            // Kotlin's % keeps the dividend's sign: with halfW=100 and gs=30, -100 % 30 is -10, so
            // xi starts at -60, then -30, 0, 30, 60 and 90.
            var xi = -halfW + (gs - (-halfW) % gs)
            while (xi < halfW) { drawLine(gColor, Offset(xi, -halfH), Offset(xi, halfH), strokeWidth = baseStroke.width); xi += gs }
            var yi = -halfH + (gs - (-halfH) % gs)
            while (yi < halfH) { drawLine(gColor, Offset(-halfW, yi), Offset(halfW, yi), strokeWidth = baseStroke.width); yi += gs }
        }
        GuideMode.ISOMETRIC -> {
            // Same document-to-bitmap scaling as the square grid, but with a 24px floor.
            val gs = (dg.gridSize * (bw / maxOf(1, vm.docWidth))).coerceAtLeast(24f)
            // 0.57735 is tan 30°, the slope of the two isometric diagonal families.
            val iz = 0.57735f
            var xi = -halfW
            while (xi < halfW) { drawLine(gColor, Offset(xi, -halfH), Offset(xi, halfH), strokeWidth = baseStroke.width); xi += gs }
            // di is each diagonal's y at x=0. Running it past ±halfH by halfW·iz lets the sloped
            // lines also reach the corners.
            var di = -halfH - halfW * iz
            while (di < halfH + halfW * iz) {
                // Each pass draws one line of slope +iz and its mirror of slope -iz through the
                // same centre intercept.
                drawLine(gColor, Offset(-halfW, di - halfW * iz), Offset(halfW, di + halfW * iz), strokeWidth = baseStroke.width)
                drawLine(gColor, Offset(-halfW, di + halfW * iz), Offset(halfW, di - halfW * iz), strokeWidth = baseStroke.width)
                di += gs
            }
        }
        GuideMode.PERSPECTIVE -> {
            if (dg.perspective3d) {
                // Projects a ground-plane segment (y=0) and fades it by mean camera depth. If
                // either end can't be projected, the segment is skipped.
                fun fadeSegment(x1: Float, z1: Float, x2: Float, z2: Float, isAccent: Boolean) {
                    val p1 = Perspective3DMath.projectWithDepth(
                        x1, 0f, z1,
                        dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg,
                        cameraDist = 9f, w = bw, h = bh,
                    ) ?: return
                    val p2 = Perspective3DMath.projectWithDepth(
                        x2, 0f, z2,
                        dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg,
                        cameraDist = 9f, w = bw, h = bh,
                    ) ?: return
                    val segDist = (p1.camZ + p2.camZ) * 0.5f
                    val segFadeStartDist = 32f
                    val segFadeEndDist = 9f
                    // Segments deeper than 32 are dropped. Those at 9 or nearer are fully opaque.
                    // Between these, the weight is the squared linear ramp: depth 20.5 gives
                    // ((32-20.5)/23)² = 0.25.
                    if (segDist >= segFadeStartDist) return
                    val distT = if (segDist <= segFadeEndDist) 1f else {
                        ((segFadeStartDist - segDist) / (segFadeStartDist - segFadeEndDist))
                            .coerceIn(0f, 1f).let { it * it }
                    }
                    // A weight under 0.02 means a depth beyond about 28.75, and nothing is drawn.
                    if (distT < 0.02f) return
                    // Accent lines are brightened to 1.3× the guide alpha and regular lines
                    // halved. The floors keep a very low opacity setting from hiding the grid.
                    val baseA = if (isAccent) (gColor.alpha * 1.3f).coerceIn(0.10f, 1f)
                    else (gColor.alpha * 0.50f).coerceIn(0.04f, 1f)
                    val segAlpha = (baseA * distT).coerceIn(0f, 1f)
                    val lineW = if (isAccent) baseStroke.width * 1.3f else baseStroke.width * 0.85f
                    drawLine(gColor.copy(alpha = segAlpha), Offset(p1.x, p1.y), Offset(p2.x, p2.y), strokeWidth = lineW)
                }
                val canvas = drawContext
                val oldSize = canvas.size
                // The save is paired with the restore in finally, so the clip cannot leak into
                // later drawing even if projection throws.
                canvas.canvas.save()
                try {
                    // 只裁剪 XY 画布范围；Z 不裁剪，交给深度衰减做远景融入。
                    val clipW = bw / 2f; val clipH = bh / 2f
                    canvas.transform.clipRect(-clipW, -clipH, clipW, clipH, ClipOp.Intersect)
                    if (dg.perspectiveShowGround) {
                        // 地面网格：每个步长位置各画一条沿 x 与一条沿 z 的分段线，中轴 (ii == 0) 加重。
                        val densityHint = dg.perspectiveGridDensity.coerceIn(4, 24)
                        // Higher density means finer spacing. Density 8 gives dx=1.5 and nx=24, so
                        // lines span ±36. Density 24 gives dx=0.5, but nx is capped at 40, so
                        // lines only span ±20.
                        val dx = (12f / densityHint).coerceIn(0.5f, 2.5f)
                        val xRange = 36f
                        val zRange = 36f
                        val nx = (xRange / dx).toInt().coerceIn(12, 40)
                        for (ii in -nx..nx) {
                            val t = ii * dx
                            val accent = ii == 0
                            // Each line is cut into segments 2·dx long. Every piece is then faded
                            // by its own depth, and a piece that can't be projected drops out
                            // without taking the whole line with it.
                            val step = dx * 2f
                            var x = -xRange
                            while (x < xRange) {
                                val x2 = minOf(xRange, x + step)
                                fadeSegment(x, t, x2, t, accent)
                                x = x2
                            }
                            var z = -zRange
                            while (z < zRange) {
                                val z2 = minOf(zRange, z + step)
                                fadeSegment(t, z, t, z2, accent)
                                z = z2
                            }
                        }
                    }
                    if (dg.perspectiveShowCube) {
                        // Twelve edges of a box: a 2×2 base on the ground from -1 to 1 in x and z,
                        // 2 units tall. The third value marks the four vertical edges.
                        val cubeLines = listOf(
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 0f, -1f), com.ralvalor.paint.model.Point3D(1f, 0f, -1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 0f, -1f), com.ralvalor.paint.model.Point3D(1f, 0f, 1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 0f, 1f), com.ralvalor.paint.model.Point3D(-1f, 0f, 1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 0f, 1f), com.ralvalor.paint.model.Point3D(-1f, 0f, -1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 2f, -1f), com.ralvalor.paint.model.Point3D(1f, 2f, -1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 2f, -1f), com.ralvalor.paint.model.Point3D(1f, 2f, 1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 2f, 1f), com.ralvalor.paint.model.Point3D(-1f, 2f, 1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 2f, 1f), com.ralvalor.paint.model.Point3D(-1f, 2f, -1f), false),
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 0f, -1f), com.ralvalor.paint.model.Point3D(-1f, 2f, -1f), true),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 0f, -1f), com.ralvalor.paint.model.Point3D(1f, 2f, -1f), true),
                            Triple(com.ralvalor.paint.model.Point3D(1f, 0f, 1f), com.ralvalor.paint.model.Point3D(1f, 2f, 1f), true),
                            Triple(com.ralvalor.paint.model.Point3D(-1f, 0f, 1f), com.ralvalor.paint.model.Point3D(-1f, 2f, 1f), true),
                        )
                        // Both cube colours share one alpha, boosted from the guide opacity with a
                        // 0.15 floor so the cube stays visible.
                        val boostedA = (gColor.alpha * 1.3f).coerceIn(0.15f, 1f)
                        val verticalColor = Color(0xFF78C896).copy(alpha = boostedA)
                        val edgeColor = Color(0xFFDCA86A).copy(alpha = boostedA)
                        cubeLines.forEach { (p1, p2, vertical) ->
                            val s1 = Perspective3DMath.project(p1.x, p1.y, p1.z, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                            val s2 = Perspective3DMath.project(p2.x, p2.y, p2.z, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                            // An edge is drawn only when both endpoints project; otherwise it is
                            // left out entirely.
                            if (s1 != null && s2 != null) {
                                drawLine(
                                    color = if (vertical) verticalColor else edgeColor,
                                    start = Offset(s1.x, s1.y),
                                    end = Offset(s2.x, s2.y),
                                    strokeWidth = baseStroke.width * 0.95f,
                                )
                            }
                        }
                        // Axis markers run from the origin to 1.8 along x and z and 2.8 along y.
                        // Their fixed colours are not scaled by guide opacity.
                        val originS = Perspective3DMath.project(0f, 0f, 0f, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                        val xAxisS = Perspective3DMath.project(1.8f, 0f, 0f, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                        val yAxisS = Perspective3DMath.project(0f, 2.8f, 0f, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                        val zAxisS = Perspective3DMath.project(0f, 0f, 1.8f, dg.perspectiveYawDeg, dg.perspectivePitchDeg, dg.perspectiveRollDeg, dg.perspectiveFovDeg, cameraDist = 9f, w = bw, h = bh)
                        if (originS != null) {
                            if (xAxisS != null) drawLine(Color(0xFFE06C75), Offset(originS.x, originS.y), Offset(xAxisS.x, xAxisS.y), strokeWidth = baseStroke.width * 1.2f)
                            if (yAxisS != null) drawLine(Color(0xFF98C379), Offset(originS.x, originS.y), Offset(yAxisS.x, yAxisS.y), strokeWidth = baseStroke.width * 1.2f)
                            if (zAxisS != null) drawLine(Color(0xFF61AFEF), Offset(originS.x, originS.y), Offset(zAxisS.x, zAxisS.y), strokeWidth = baseStroke.width * 1.2f)
                        }
                    }
                } finally {
                    canvas.canvas.restore()
                    // Restores the draw context size captured before the clip, together with the
                    // canvas state above.
                    canvas.size = oldSize
                }
                // The 3D view replaces the vanishing-point drawing below, so the mode ends here.
                return
            }
            // 没有消失点时，以文档水平中点、上方 35% 处作为默认消失点。
            val vps = if (dg.perspectiveVanishingPoints.isEmpty()) {
                // Example: a 1000×800 document gives the point (500, 280), which maps to (0, -120)
                // in centred coordinates when the bitmap matches the document size.
                listOf(Point2D(vm.docWidth * 0.5f, vm.docHeight * 0.35f))
            } else {
                dg.perspectiveVanishingPoints
            }
            val sx = bw / maxOf(1, vm.docWidth); val sy = bh / maxOf(1, vm.docHeight)
            // The huge length makes horizon lines and rays run past the visible area at any zoom
            // or pan.
            val extent = maxOf(bw, bh) * 50f + 500_000f
            // 地平线：至少两点时沿前两点连线两侧延伸；只有一点时画过该点的水平线
            if (vps.size >= 2) {
                val v0 = Offset(vps[0].x * sx - halfW, vps[0].y * sy - halfH)
                val v1 = Offset(vps[1].x * sx - halfW, vps[1].y * sy - halfH)
                val dx = v1.x - v0.x
                val dy = v1.y - v0.y
                val len = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // When the first two points coincide within 1e-3, there is no direction to extend
                // along, so a horizontal line through the first point is drawn instead.
                if (len > 1e-3f) {
                    val ux = dx / len
                    val uy = dy / len
                    val axis = extent
                    drawLine(
                        morandi.accent.copy(alpha = 0.80f),
                        Offset(v0.x - ux * axis, v0.y - uy * axis),
                        Offset(v1.x + ux * axis, v1.y + uy * axis),
                        strokeWidth = baseStroke.width * 1.5f,
                    )
                } else {
                    drawLine(
                        morandi.accent.copy(alpha = 0.80f),
                        Offset(-extent, v0.y), Offset(extent, v0.y),
                        strokeWidth = baseStroke.width * 1.5f,
                    )
                }
            } else if (vps.size == 1) {
                val v0y = vps[0].y * sy - halfH
                drawLine(
                    morandi.accent.copy(alpha = 0.5f),
                    Offset(-extent, v0y), Offset(extent, v0y),
                    strokeWidth = baseStroke.width,
                )
            }
            // Rays are spread evenly over a full turn: a count of 4 gives angles of 0°, 90°, 180°
            // and 270°. The count is clamped to 2–360.
            val perspRayCount = dg.perspectiveRayCount.coerceIn(2, 360)
            vps.forEach { vp ->
                val c = Offset(vp.x * sx - halfW, vp.y * sy - halfH)
                // Adding twice the point's distance from the centre lets rays from a far
                // off-canvas point still cross the whole bitmap.
                val maxExtent = extent + kotlin.math.hypot(c.x.toDouble(), c.y.toDouble()).toFloat() * 2f
                for (k in 0 until perspRayCount) {
                    val angle = k.toFloat() / perspRayCount * 2f * Math.PI.toFloat()
                    val end = Offset(c.x + maxExtent * kotlin.math.cos(angle), c.y + maxExtent * kotlin.math.sin(angle))
                    drawLine(gColor, c, end, strokeWidth = baseStroke.width)
                }
                // While the guide panel is open, each point gets a halo and a larger dot, marking
                // it as an editable handle.
                if (vm.drawingGuidePanelOpen) {
                    drawCircle(morandi.accent.copy(alpha = 0.35f), radius = dpToPx(12f) / totalScale, center = c)
                }
                drawCircle(morandi.accent, radius = dpToPx(if (vm.drawingGuidePanelOpen) 7f else 5f) / totalScale, center = c)
                drawCircle(Color.White, radius = dpToPx(3f) / totalScale, center = c)
            }
        }
        GuideMode.SYMMETRY -> {
            val sx = bw / maxOf(1, vm.docWidth); val sy = bh / maxOf(1, vm.docHeight)
            // Centre fractions are turned into bitmap pixels and shifted to the centred origin:
            // centre 0.5 gives cx = bw/2 - halfW = 0.
            val cx = vm.docWidth * dg.symmetryCenterX * sx - halfW
            val cy = vm.docHeight * dg.symmetryCenterY * sy - halfH
            val ac = morandi.accent.copy(alpha = 0.85f)
            // The dash lengths are in bitmap units and are not divided by totalScale, so unlike
            // the stroke width the dashes change size on screen with zoom.
            val dashPE = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
            val ls = Stroke(width = dpToPx(1.5f) / totalScale, pathEffect = dashPE)
            // The rotation is wrapped into one turn and converted to radians (π/180 per degree).
            val angle = (dg.symmetryRotationDeg % 360f) * 0.017453292f
            val cosA = kotlin.math.cos(angle); val sinA = kotlin.math.sin(angle)
            val lineExt = maxOf(bw, bh) * 2.5f
            // Rotates the unit direction (dcx, dcy) by the symmetry angle. It then draws a line
            // through the centre reaching lineExt to both sides.
            fun line(dcx: Float, dcy: Float) {
                val ex = dcx * cosA - dcy * sinA; val ey = dcx * sinA + dcy * cosA
                drawLine(ac, Offset(cx - ex * lineExt, cy - ey * lineExt), Offset(cx + ex * lineExt, cy + ey * lineExt), strokeWidth = ls.width, pathEffect = ls.pathEffect)
            }
            when (dg.symmetryType) {
                // Direction (0,1) points along y, so a vertical mirror axis uses it and a
                // horizontal one uses (1,0).
                SymmetryType.VERTICAL -> line(0f, 1f)
                SymmetryType.HORIZONTAL -> line(1f, 0f)
                SymmetryType.QUADRANT -> { line(0f, 1f); line(1f, 0f) }
                SymmetryType.RADIAL -> {
                    // Radial mode adds the two 45° diagonals to the quadrant axes, giving four
                    // mirror lines.
                    line(0f, 1f); line(1f, 0f)
                    line(0.70710677f, 0.70710677f); line(-0.70710677f, 0.70710677f)
                }
            }
            val center = Offset(cx, cy)
            if (vm.drawingGuidePanelOpen) {
                drawCircle(morandi.accent.copy(alpha = 0.35f), radius = dpToPx(12f) / totalScale, center = center)
                drawCircle(morandi.accent, radius = dpToPx(6f) / totalScale, center = center)
                drawCircle(Color.White, radius = dpToPx(2.5f) / totalScale, center = center)
                val hFull = minOf(bw, bh) * 0.35f
                // The rotation handle sits 0.35·min(bw, bh) from the centre along the rotated
                // (0,1) axis. At rotation 0 it is directly below the centre.
                val handle = Offset(cx - hFull * sinA, cy + hFull * cosA)
                drawCircle(morandi.accent.copy(alpha = 0.25f), radius = dpToPx(13f) / totalScale, center = handle)
                drawCircle(morandi.accent, radius = dpToPx(7f) / totalScale, center = handle)
                drawCircle(Color.White, radius = dpToPx(3.5f) / totalScale, center = handle)
                drawCircle(morandi.accent, radius = dpToPx(1.5f) / totalScale, center = handle)
            } else {
                // With the panel closed, only a small centre dot is shown.
                drawCircle(morandi.accent, radius = dpToPx(4f) / totalScale, center = center)
            }
        }
        // No guide lines are drawn in this mode.
        GuideMode.OFF -> { }
    }
}

/**
 * Draws the loupe only while picking is active. Sizes here are screen dp and are not divided by
 * zoom, unlike the guides.
 */
fun DrawScope.drawColorLoupe(
    pickerActive: Boolean, pickerScreenPos: Offset,
    pickerInitialColor: Color, pickerCurrentColor: Color,
) {
    fun dpToPx(dp: Float) = dp * density
    if (pickerActive) {
        // The loupe is lifted 80dp above the touch point, so the finger does not cover it.
        val offset = -dpToPx(80f)
        val c = pickerScreenPos + Offset(0f, offset)
        val outer = dpToPx(45f)
        val inner = dpToPx(28f)
        val band = outer - inner
        // The stroke is centred on the mid radius (36.5dp) with a width equal to the band (17dp),
        // so it fills exactly from the inner to the outer ring.
        val r = (outer + inner) / 2f
        drawCircle(Color.Black.copy(alpha = 0.35f), radius = outer + dpToPx(4f), center = c)
        // Compose measures angles clockwise from 3 o'clock with y pointing down, so 180°→360° is
        // the top half; the initial colour goes there.
        drawArc(pickerInitialColor, startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
            style = Stroke(width = band))
        // 0°→180° is the bottom half, which shows the colour currently under the picker.
        drawArc(pickerCurrentColor, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
            style = Stroke(width = band))
        drawCircle(Color.Black.copy(alpha = 0.5f), radius = outer, center = c, style = Stroke(width = dpToPx(1.5f)))
        drawCircle(Color.Black.copy(alpha = 0.5f), radius = inner, center = c, style = Stroke(width = dpToPx(1.5f)))
        val plusH = dpToPx(6f)
        // A small plus marks the loupe centre.
        drawLine(Color.Black.copy(alpha = 0.7f), Offset(c.x - plusH, c.y), Offset(c.x + plusH, c.y), strokeWidth = dpToPx(1.5f))
        drawLine(Color.Black.copy(alpha = 0.7f), Offset(c.x, c.y - plusH), Offset(c.x, c.y + plusH), strokeWidth = dpToPx(1.5f))
        val crossLen = dpToPx(14f)
        // The crosshair at the real touch point is drawn twice, a wide dark line under a thin
        // white one, so it stays visible on both light and dark pixels.
        drawLine(Color.Black.copy(alpha = 0.5f), Offset(pickerScreenPos.x - crossLen, pickerScreenPos.y), Offset(pickerScreenPos.x + crossLen, pickerScreenPos.y), strokeWidth = dpToPx(3f))
        drawLine(Color.White, Offset(pickerScreenPos.x - crossLen, pickerScreenPos.y), Offset(pickerScreenPos.x + crossLen, pickerScreenPos.y), strokeWidth = dpToPx(1.5f))
        drawLine(Color.Black.copy(alpha = 0.5f), Offset(pickerScreenPos.x, pickerScreenPos.y - crossLen), Offset(pickerScreenPos.x, pickerScreenPos.y + crossLen), strokeWidth = dpToPx(3f))
        drawLine(Color.White, Offset(pickerScreenPos.x, pickerScreenPos.y - crossLen), Offset(pickerScreenPos.x, pickerScreenPos.y + crossLen), strokeWidth = dpToPx(1.5f))
    }
}
