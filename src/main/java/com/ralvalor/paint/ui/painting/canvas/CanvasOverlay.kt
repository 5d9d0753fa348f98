/*
 * Draws everything that sits over the painted canvas. One Compose Canvas applies the view
 * transform once, so the selection ants, drawing guides, transform preview and handles all draw in
 * document units. The colour loupe is drawn after that transform, in screen pixels, and the brush
 * cursor is a separate composable placed on top. A remembered scratch object supplies reusable
 * buffers to the transform preview on every frame, and the ants' phase animates only while there
 * is an outline.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Paint
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CanvasDecorGeometry
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.painting.canvas.CanvasDecorDraw.drawSelectionAnts

/** The buffers drawTransformPreview draws with. */
private class TransformPreviewScratch {
    val srcQuad = FloatArray(8)
    val dstQuad = FloatArray(8)
    val matrix = android.graphics.Matrix()
    val clipPath = android.graphics.Path()
    val srcRect = android.graphics.Rect()
    val dstRectF = android.graphics.RectF()
    /**
     * FILTER_BITMAP_FLAG gives scaled bitmap draws bilinear filtering instead of nearest-neighbour
     * sampling.
     */
    val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
}

/**
 * What is drawn over the canvas in Compose: in the document's space (origin at the bitmap's
 * centre, under the view transform) the selection outline, the drawing guides and the transform
 * preview with its handles; on screen the eyedropper loupe and the brush cursor.
 */
@Composable
internal fun CanvasOverlay(
    vm: PaintViewModel,
    zoom: State<Float>, rotation: State<Float>, panX: State<Float>, panY: State<Float>,
    flipX: Boolean, flipY: Boolean, fitScale: Float,
    tool: Tool, tfState: TransformState,
    polyPoints: List<Offset>, cropRect: Rect?,
    liveShapeStart: MutableState<Offset?>, liveShapeEnd: MutableState<Offset?>,
    measureStart: MutableState<Offset?>, measureEnd: MutableState<Offset?>,
    pickerActive: MutableState<Boolean>, pickerScreenPos: MutableState<Offset>,
    pickerInitialColor: MutableState<Color>, pickerCurrentColor: MutableState<Color>,
    cursorScreenPos: MutableState<Offset?>, cursorHovering: MutableState<Boolean>,
    cursorTouching: MutableState<Boolean>, livePressure: MutableState<Float>,
    wandFlash: MutableState<Offset?>, liveSelectionPath: MutableState<Path?>,
    checker: Paint,
) {
    // The sizes are kept as Float so the draw calls can take them directly; if either is zero or
    // negative, nothing in document space is drawn.
    val bw = CanvasDecorGeometry.overlayBitmapSize(vm.renderW, vm.docWidth).toFloat()
    val bh = CanvasDecorGeometry.overlayBitmapSize(vm.renderH, vm.docHeight).toFloat()
    val isTransform = tool == Tool.TRANSFORM && tfState.active
    // A live, in-progress selection path is shown as it is; the stored outline appears only when
    // selectionOutlineVisible allows it for the current selection state and whether a transform is
    // running.
    val outline = liveSelectionPath.value ?: vm.selectionOutlinePath?.takeIf {
        CanvasDecorGeometry.selectionOutlineVisible(vm.hasSelection, isTransform, false, vm.selectionMode)
    }
    // The marching ants move only while there is an outline to show.
    val antsPhase = if (outline != null) {
        // The phase runs linearly from 0 to 1 every 600 ms and then restarts from 0.
        rememberInfiniteTransition(label = "ants").animateFloat(
            0f, 1f, infiniteRepeatable(tween(600, easing = LinearEasing)), label = "antsPhase",
        ).value
    } else 0f
    // Scratch objects of the transform preview, kept across frames.
    val tfScratch = remember { TransformPreviewScratch() }
    Canvas(Modifier.fillMaxSize()) {
        // The total scale is zoom times fitScale: zoom 2 with fitScale 0.5 gives 1. The floor of
        // 0.001 keeps the transform from collapsing to zero, and drawSelectionAnts receives the
        // same value.
        val total = (zoom.value * fitScale).coerceAtLeast(0.001f)
        if (bw > 0f && bh > 0f) {
            // Steps apply to points in reverse order: scale (and mirror) first, then rotate about
            // the document origin, then move that origin to the view centre plus the pan.
            withTransform({
                translate(size.width / 2f + panX.value, size.height / 2f + panY.value)
                rotate(rotation.value, Offset.Zero)
                // A flip negates the scale on its axis, mirroring the document about its own
                // centre.
                scale(if (flipX) -total else total, if (flipY) -total else total, Offset.Zero)
            }) {
                if (outline != null) drawSelectionAnts(outline, total, antsPhase)
                drawDrawingGuides(vm, bw, bh, zoom.value, fitScale)
                // with(tfScratch) brings the scratch buffers into scope, so the same objects are
                // reused on every frame.
                with(tfScratch) {
                    drawTransformPreview(vm, tool, tfState, bw, bh, srcQuad, dstQuad, matrix, clipPath, srcRect, dstRectF, bitmapPaint)
                }
                drawTransformHandles(vm, tool, tfState, bw, bh, zoom.value, fitScale)
            }
        }
        // This call sits outside withTransform, so the loupe is placed at its raw screen position.
        drawColorLoupe(pickerActive.value, pickerScreenPos.value, pickerInitialColor.value, pickerCurrentColor.value)
    }
    // Because it is composed after the Canvas, the cursor draws above every overlay layer.
    BrushCursorOverlay(
        vm, tool, zoom.value, fitScale,
        cursorScreenPos = cursorScreenPos,
        isCursorHovering = cursorHovering,
        isCursorTouching = cursorTouching,
        livePressure = livePressure,
    )
}
