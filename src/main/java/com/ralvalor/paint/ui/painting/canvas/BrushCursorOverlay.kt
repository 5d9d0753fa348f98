/*
 * Draws a pointer overlay on the painting canvas that shows where the active tool will paint and
 * how large its mark will be. First, the per-tool cursor mode and the hover and touch flags decide
 * whether anything is drawn. Next, CursorOutlineGeometry.outlineRadius turns the tool size, zoom
 * times fitScale and the live pressure into a radius in screen pixels. vm.cursorStyleMode then
 * chooses a ring, a crosshair, a dot, a ring with a crosshair, or the brush footprint polygons
 * rotated by the brush angle. The MutableState values are read inside the draw lambda, so a change
 * to any of them redraws the overlay.
 */
package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CursorOutlineGeometry
import com.ralvalor.paint.model.Tool

// ─────────────────────────────────────────────────────────────────────────
//  UI: Brush-cursor overlay
// ─────────────────────────────────────────────────────────────────────────

/**
 * Desenează fizic dimensiunea pensulei / gumei ca un cerc pe canvas.
 *
 * cursorStyleMode: 0=Implicit, 1=Cruce, 2=Punct, 4=Invizibil,
 * 5=Cerc+Cruce, 6=Conturul amprentei.
 */
@Composable
fun BrushCursorOverlay(
    vm: PaintViewModel,
    tool: Tool,
    zoom: Float,
    fitScale: Float,
    liquifyBrushSize: Float = 60f,
    cursorScreenPos: MutableState<androidx.compose.ui.geometry.Offset?>,
    isCursorHovering: MutableState<Boolean>,
    isCursorTouching: MutableState<Boolean>,
    livePressure: MutableState<Float>,
) {
    Canvas(Modifier.fillMaxSize()) {
        // The eraser has its own cursor-visibility setting, and every other tool uses the brush
        // setting.
        val cursorMode = if (tool == Tool.ERASER) vm.eraserCursorMode else vm.brushCursorMode
        // Any mode other than 1, 2 or 3, including 0, hides the outline.
        val shouldDrawBrushCursor = when (cursorMode) {
            // 1 = doar la apăsare, 2 = doar hover, 3 = apăsare sau hover.
            1 -> isCursorTouching.value
            2 -> isCursorHovering.value
            3 -> isCursorTouching.value || isCursorHovering.value
            else -> false
        }
        // Only brush, eraser, smudge and liquify can show an outline, so for other tools this
        // overlay draws nothing.
        val showBrushOutline = shouldDrawBrushCursor &&
            (tool == Tool.BRUSH || tool == Tool.ERASER || tool == Tool.SMUDGE || tool == Tool.LIQUIFY)
        // With no known cursor position the lambda returns early and nothing is drawn.
        val pos = cursorScreenPos.value ?: return@Canvas
        // Style 4 hides the outline, and any style value not matched by the when below also draws
        // nothing.
        if (showBrushOutline && vm.cursorStyleMode != 4) {
            // The floor keeps the scale above zero before it reaches the radius calculation; zoom
            // 2 with fitScale 0.5 gives a scale of 1.
            val scale = (zoom * fitScale).coerceAtLeast(0.001f)
            // Pressure matters only while touching, and it is clamped so a reading of 0.02 becomes
            // 0.08; while hovering the full size is shown.
            val pressureNorm = if (isCursorTouching.value) livePressure.value.coerceIn(0.08f, 1f) else 1f
            // Liquify are propriul brushSize independent
            val effectiveSize = if (tool == Tool.LIQUIFY) liquifyBrushSize else vm.brushSize.toFloat()
            // Whether this radius includes pressure and scale as the real stroke would depends on
            // the cursorOutlineReflectsActualSize flag that is passed through.
            val baseRadius = CursorOutlineGeometry.outlineRadius(
                effectiveSize,
                scale,
                pressureNorm,
                vm.cursorOutlineReflectsActualSize,
            )
            when (vm.cursorStyleMode) {
                // The darker ring is drawn first, 0.8 px larger and wider, so the white ring on
                // top keeps a dark edge and stays visible on both light and dark art.
                0 -> {
                    // Implicit: halou subtil pentru contrast cu arta, fără dublă cruciuliţă.
                    drawCircle(
                        color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f),
                        radius = baseRadius + 0.8f,
                        center = pos,
                        style = Stroke(width = 1.6f.dp.toPx()),
                    )
                    drawCircle(
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.95f),
                        radius = baseRadius,
                        center = pos,
                        style = Stroke(width = 1.0f.dp.toPx()),
                    )
                }
                // Each arm reaches 9 dp from the centre.
                1 -> {
                    // Cruce fără cerc.
                    val arm = 9f.dp.toPx()
                    val cross = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f)
                    // The thick black lines are drawn before the thin white ones so that the white
                    // cross ends up with a dark outline.
                    drawLine(cross, Offset(pos.x - arm, pos.y), Offset(pos.x + arm, pos.y), strokeWidth = 1.8f.dp.toPx())
                    drawLine(cross, Offset(pos.x, pos.y - arm), Offset(pos.x, pos.y + arm), strokeWidth = 1.8f.dp.toPx())
                    drawLine(androidx.compose.ui.graphics.Color.White, Offset(pos.x - arm, pos.y), Offset(pos.x + arm, pos.y), strokeWidth = 1.0f.dp.toPx())
                    drawLine(androidx.compose.ui.graphics.Color.White, Offset(pos.x, pos.y - arm), Offset(pos.x, pos.y + arm), strokeWidth = 1.0f.dp.toPx())
                }
                2 -> {
                    // Punct
                    drawCircle(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f), 3.5f.dp.toPx(), pos)
                    drawCircle(androidx.compose.ui.graphics.Color.White, 2f.dp.toPx(), pos)
                }
                5 -> {
                    // Cercul mărimii pensulei + mică cruce.
                    drawCircle(
                        color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f),
                        radius = baseRadius + 0.8f,
                        center = pos,
                        style = Stroke(width = 1.8f.dp.toPx()),
                    )
                    drawCircle(
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.95f),
                        radius = baseRadius,
                        center = pos,
                        style = Stroke(width = 1.0f.dp.toPx()),
                    )
                    // The arms here are shorter than in style 1 and use the same two-pass black
                    // and white outline.
                    val arm = 6f.dp.toPx()
                    val cross = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f)
                    drawLine(cross, Offset(pos.x - arm, pos.y), Offset(pos.x + arm, pos.y), strokeWidth = 1.8f.dp.toPx())
                    drawLine(cross, Offset(pos.x, pos.y - arm), Offset(pos.x, pos.y + arm), strokeWidth = 1.8f.dp.toPx())
                    drawLine(androidx.compose.ui.graphics.Color.White, Offset(pos.x - arm, pos.y), Offset(pos.x + arm, pos.y), strokeWidth = 1.0f.dp.toPx())
                    drawLine(androidx.compose.ui.graphics.Color.White, Offset(pos.x, pos.y - arm), Offset(pos.x, pos.y + arm), strokeWidth = 1.0f.dp.toPx())
                }
                6 -> {
                    // Conturul amprentei pensulei: fiecare poligon e desenat ca
                    // cale închisă, scalat cu raza și centrat pe pos. Fără
                    // poligoane se desenează un cerc simplu.
                    val polys = vm.brushOutlinePolygons
                    // If the list is not empty but every polygon is skipped, the path stays empty,
                    // and neither an outline nor the fallback circle is drawn.
                    if (!polys.isNullOrEmpty()) {
                        val path = androidx.compose.ui.graphics.Path()
                        for (poly in polys) {
                            // Each polygon is a flat array of x, y pairs around the brush centre,
                            // and integer division ignores an odd trailing value. Each value is
                            // multiplied by baseRadius, so the point (0.5, -1) with a radius of 20
                            // becomes (10, -20).
                            val n = poly.size / 2
                            if (n < 2) continue
                            path.moveTo(poly[0] * baseRadius, poly[1] * baseRadius)
                            for (i in 1 until n) {
                                path.lineTo(poly[i * 2] * baseRadius, poly[i * 2 + 1] * baseRadius)
                            }
                            // Every polygon is closed as its own subpath of one Path, so a single
                            // drawPath strokes all of them.
                            path.close()
                        }
                        // Conturul e rotit cu brushAngle + brushRotation în
                        // jurul poziției cursorului.
                        val angleDeg = (vm.brushAngle + vm.brushRotation).toFloat()
                        val drawScopeContext = drawContext
                        val saveSize = drawScopeContext.size
                        // Saving first lets the restore in the outer finally undo the rotation
                        // even if drawing throws.
                        drawScopeContext.canvas.save()
                        try {
                            // The rotation pivots on pos and the translation then moves the path
                            // origin onto pos, so the footprint turns about its own centre at the
                            // cursor.
                            drawScopeContext.transform.rotate(angleDeg, pos)
                            drawScopeContext.transform.translate(pos.x, pos.y)
                            try {
                                drawPath(
                                    path = path,
                                    color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.75f),
                                    style = Stroke(width = 0.4f.dp.toPx()),
                                )
                            } finally {
                                // This reverses the translation even when drawPath fails, before
                                // the outer restore removes the rotation.
                                drawScopeContext.transform.translate(-pos.x, -pos.y)
                            }
                        } finally {
                            drawScopeContext.canvas.restore()
                            // Restabilim dimensiunea salvată a contextului.
                            drawScopeContext.size = saveSize
                        }
                    } else {
                        // With no polygon data the fallback is a plain circle in the same thin
                        // stroke.
                        drawCircle(
                            color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.75f),
                            radius = baseRadius,
                            center = pos,
                            style = Stroke(width = 0.4f.dp.toPx()),
                        )
                    }
                }
            }
        }
    }
}
