/*
 * Draws the Shift Trace onion-skin overlay: the previous and next frame bitmaps, each moved by its
 * own transform, plus a dashed border with corner brackets around whichever frame is the active
 * target. Each composition reads its settings from vm.anim and draws nothing when the feature is
 * inactive. Inside the Canvas, a view transform is built from pan, rotation, zoom times fitScale
 * and optional flips, with the origin at the view centre. Each frame's own transform is applied on
 * top of that in render-pixel units. The next frame is drawn before the previous one, so the
 * previous frame covers it where they overlap.
 */
package com.ralvalor.paint.ui.painting.animation

import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.ShiftTraceTarget

/**
 * Shift Trace overlay.
 *
 * Draws prev/next frame bitmaps and the bounds of the active target in document coordinates.
 */
@Composable
fun ShiftTraceOverlay(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
    zoom: State<Float>,
    rotation: State<Float>,
    panX: State<Float>,
    panY: State<Float>,
    flipX: Boolean = false,
    flipY: Boolean = false,
    fitScale: Float
) {
    val anim = vm.anim
    if (!anim.shiftTraceActive) return

    val prevBmp = anim.shiftTracePrevBitmap
    val nextBmp = anim.shiftTraceNextBitmap

    val activeTarget = anim.shiftTraceTarget

    val prevT = anim.shiftTracePrevTransform
    val nextT = anim.shiftTraceNextTransform

    val prevColor = anim.onionColorBackward
    val nextColor = anim.onionColorForward
    // Opacity is clamped to 0..255 because it is assigned straight to Paint.alpha, and tint is
    // clamped to 0..100 because it is read as a percentage.
    val opacity = anim.onionOpacity.coerceIn(0, 255)
    val tint = anim.onionTint.coerceIn(0, 100)

    // These Paints are remembered, so the same objects are reused across recompositions and draws.
    // Their alpha and colorFilter are overwritten before every bitmap draw, so no setting from an
    // earlier draw carries over. Each frame has its own Paint so each can hold its own colour
    // filter.
    val prevPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    val nextPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }

    Canvas(modifier = modifier.fillMaxSize()) {
        // Render size falls back to the document size when renderW or renderH is not positive. If
        // the fallback is also not positive, nothing is drawn.
        val vw = if (vm.renderW > 0) vm.renderW else vm.docWidth
        val vh = if (vm.renderH > 0) vm.renderH else vm.docHeight
        if (vw <= 0 || vh <= 0) return@Canvas

        val dpx = vw.toFloat()
        val dpy = vh.toFloat()
        // Clamping to at least 1 keeps the divisions below finite. For example, a 2048-pixel
        // render of a 1024-unit document gives scaleX 2.
        val docW = vm.docWidth.toFloat().coerceAtLeast(1f)
        val docH = vm.docHeight.toFloat().coerceAtLeast(1f)
        val scaleX = dpx / docW
        val scaleY = dpy / docH

        // The 0.001 floor keeps the later divisions by canvasScale finite. For example, zoom 2
        // with fitScale 0.5 gives canvasScale 1.
        val canvasScale = (zoom.value * fitScale).coerceAtLeast(0.001f)
        val cx = size.width / 2f + panX.value
        val cy = size.height / 2f + panY.value

        // Drawn points take these steps in reverse order: they are flipped, scaled, rotated, then
        // moved to the panned centre. Because every step pivots on the origin, the flips mirror
        // the content about its own centre.
        withTransform({
            translate(left = cx, top = cy)
            rotate(degrees = rotation.value, pivot = Offset.Zero)
            scale(scaleX = canvasScale, scaleY = canvasScale, pivot = Offset.Zero)
            if (flipX || flipY) {
                scale(
                    scaleX = if (flipX) -1f else 1f,
                    scaleY = if (flipY) -1f else 1f,
                    pivot = Offset.Zero
                )
            }
        }) {
            // The Android native canvas is used so drawBitmap can take the android Paint. Its
            // transform is the same one set up by the enclosing withTransform blocks.
            val canvas = drawContext.canvas.nativeCanvas

            // Draw NEXT frame first (so prev stays on top if both overlap).
            if (nextBmp != null && !nextBmp.isRecycled) {
                nextPaint.alpha = opacity
                if (tint <= 0) {
                    nextPaint.colorFilter = null
                } else {
                    // The tint percentage becomes the filter's alpha byte, so tint 40 gives (0.4 *
                    // 255).toInt() = 102. That byte replaces the top byte of the onion colour.
                    // SRC_ATOP paints the colour only over pixels the bitmap already covers,
                    // keeping the bitmap's own transparency.
                    val a = ((tint.toFloat() / 100f) * 255f).toInt().coerceIn(0, 255)
                    nextPaint.colorFilter = PorterDuffColorFilter(
                        (a shl 24) or (nextColor and 0x00FFFFFF),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }

                // The translation is stored in document units and is multiplied by the
                // render-to-document ratio to convert it into render pixels. Rotation, in degrees,
                // and the uniform scale then pivot on the frame centre.
                val tx = nextT.translation.x * scaleX
                val ty = nextT.translation.y * scaleY
                val deg = nextT.rotation
                val s = nextT.scale

                withTransform({
                    translate(left = tx, top = ty)
                    rotate(degrees = deg, pivot = Offset.Zero)
                    scale(scaleX = s, scaleY = s, pivot = Offset.Zero)
                }) {
                    // Offsetting by half the render size puts the bitmap's centre on the origin,
                    // but only when the bitmap measures vw by vh pixels.
                    canvas.drawBitmap(nextBmp, -dpx / 2f, -dpy / 2f, nextPaint)

                    // The rect center follows transform.translation.
                    val left = -dpx / 2f
                    // These bounds sit inside the per-frame transform, so the border rotates and
                    // scales together with the bitmap.
                    val top = -dpy / 2f
                    val right = dpx / 2f
                    val bottom = dpy / 2f

                    if (activeTarget == ShiftTraceTarget.NEXT) {
                        // Active handle indicator: accent-colored dashed border + corner brackets.
                        val strokePx = (1.5f / canvasScale)
                        val corner = 24f / canvasScale
                        val dash = floatArrayOf(12f / canvasScale, 8f / canvasScale)
                        val existingColor = Color(nextColor)
                        val accent = existingColor
                        // The border and the brackets both use the frame's onion colour, with the
                        // border at 85% alpha.
                        val existing = existingColor.copy(alpha = 0.85f)

                        // Full dashed border (visual only).
                        drawRect(
                            color = existing,
                            topLeft = Offset(left, top),
                            size = Size(dpx, dpy),
                            style = Stroke(width = strokePx, pathEffect = PathEffect.dashPathEffect(dash, phase = 0f))
                        )

                        // Corner brackets.
                        val w = strokePx * 1.8f
                        // Each corner gets two strokes running along its two edges for the bracket
                        // length. Their width is 1.8 times the border stroke, so at canvasScale 1
                        // they are 2.7 units wide.
                        drawLine(accent, Offset(left, top), Offset(left + corner, top), strokeWidth = w)
                        drawLine(accent, Offset(left, top), Offset(left, top + corner), strokeWidth = w)
                        drawLine(accent, Offset(right, top), Offset(right - corner, top), strokeWidth = w)
                        drawLine(accent, Offset(right, top), Offset(right, top + corner), strokeWidth = w)
                        drawLine(accent, Offset(right, bottom), Offset(right - corner, bottom), strokeWidth = w)
                        drawLine(accent, Offset(right, bottom), Offset(right, bottom - corner), strokeWidth = w)
                        drawLine(accent, Offset(left, bottom), Offset(left + corner, bottom), strokeWidth = w)
                        drawLine(accent, Offset(left, bottom), Offset(left, bottom - corner), strokeWidth = w)
                    }
                }
            }

            // Draw PREV frame
            if (prevBmp != null && !prevBmp.isRecycled) {
                // The previous frame repeats the next frame's steps using prevColor and prevT.
                // Because it is drawn second, it sits above the next frame.
                prevPaint.alpha = opacity
                if (tint <= 0) {
                    prevPaint.colorFilter = null
                } else {
                    // Same conversion as for the next frame: tint 100 gives alpha 255, a fully
                    // opaque colour wash over the frame's visible pixels.
                    val a = ((tint.toFloat() / 100f) * 255f).toInt().coerceIn(0, 255)
                    prevPaint.colorFilter = PorterDuffColorFilter(
                        (a shl 24) or (prevColor and 0x00FFFFFF),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }

                val tx = prevT.translation.x * scaleX
                val ty = prevT.translation.y * scaleY
                val deg = prevT.rotation
                val s = prevT.scale

                withTransform({
                    translate(left = tx, top = ty)
                    rotate(degrees = deg, pivot = Offset.Zero)
                    scale(scaleX = s, scaleY = s, pivot = Offset.Zero)
                }) {
                    canvas.drawBitmap(prevBmp, -dpx / 2f, -dpy / 2f, prevPaint)

                    val left = -dpx / 2f
                    val top = -dpy / 2f
                    val right = dpx / 2f
                    val bottom = dpy / 2f

                    // A border is drawn only for the frame matching the active target, so any
                    // other target value leaves both frames without a border.
                    if (activeTarget == ShiftTraceTarget.PREV) {
                        val strokePx = (1.5f / canvasScale)
                        val corner = 24f / canvasScale
                        val dash = floatArrayOf(12f / canvasScale, 8f / canvasScale)
                        val prevPrevColor = Color(prevColor)
                        val accent = prevPrevColor
                        val existing = prevPrevColor.copy(alpha = 0.85f)

                        drawRect(
                            color = existing,
                            topLeft = Offset(left, top),
                            size = Size(dpx, dpy),
                            style = Stroke(width = strokePx, pathEffect = PathEffect.dashPathEffect(dash, phase = 0f))
                        )
                        val w = strokePx * 1.8f
                        drawLine(accent, Offset(left, top), Offset(left + corner, top), strokeWidth = w)
                        drawLine(accent, Offset(left, top), Offset(left, top + corner), strokeWidth = w)
                        drawLine(accent, Offset(right, top), Offset(right - corner, top), strokeWidth = w)
                        drawLine(accent, Offset(right, top), Offset(right, top + corner), strokeWidth = w)
                        drawLine(accent, Offset(right, bottom), Offset(right - corner, bottom), strokeWidth = w)
                        drawLine(accent, Offset(right, bottom), Offset(right, bottom - corner), strokeWidth = w)
                        drawLine(accent, Offset(left, bottom), Offset(left + corner, bottom), strokeWidth = w)
                        drawLine(accent, Offset(left, bottom), Offset(left, bottom - corner), strokeWidth = w)
                    }
                }
            }
        }
    }
}
