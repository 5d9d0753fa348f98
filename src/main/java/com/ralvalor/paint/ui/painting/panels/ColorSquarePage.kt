/*
 * Draws a saturation/value picker square for the given hue and turns touches on it into saturation
 * and value updates through onSatVal. A double tap near the white, pure-hue or black regions snaps
 * to that color. The "hsv" model draws the square with two gradients; every other model fills an
 * 80x80 bitmap pixel by pixel and redraws it only when the hue or model changes. Hue, saturation
 * and value sliders and a row of quick swatches sit below the square. Every touch gesture and
 * slider drag is bracketed by onInteractionStart and onInteractionEnd.
 */
package com.ralvalor.paint.ui.painting.panels

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateBrushColor
import kotlin.math.abs

/** Saturation/value square for the current [hue], with H, S and V sliders and quick swatches below. */
@Composable
fun SquareHsbColorPage(
    vm: PaintViewModel,
    hue: Float,
    sat: Float,
    valB: Float,
    onHue: (Float) -> Unit,
    onSatVal: (Float, Float) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit
) {
    // Created lazily on the first non-hsv draw and then reused, so the bitmap is allocated at most
    // once per composition.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Reused pixel buffer for the 80x80 square bitmap
    val pixels = remember { IntArray(80 * 80) }
    var lastHue by remember { mutableFloatStateOf(-1f) }
    var lastModel by remember { mutableStateOf("") }
    // Double-tap state lives outside awaitEachGesture so it carries over from one gesture to the
    // next.
    val lastTapTime = remember { mutableLongStateOf(0L) }
    val lastTapOffset = remember { mutableStateOf(Offset.Zero) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(175.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize().pointerInput(hue, vm.colorModel) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        down.consume()
                        onInteractionStart()

                        val now = System.currentTimeMillis()
                        val w = size.width.toFloat()
                        val h = size.height.toFloat()
                        val dist = (down.position - lastTapOffset.value).getDistance()

                        // Saturation grows left to right and value grows bottom to top. For
                        // example, a tap at x = w/4, y = 0.1h gives S = 0.25 and V = 0.9.
                        val downS = (down.position.x / w).coerceIn(0f, 1f)
                        val downV = (1f - down.position.y / h).coerceIn(0f, 1f)

                        // A second down within 320 ms and 48 dp of the previous one counts as a
                        // double tap.
                        val isDoubleTap = now - lastTapTime.longValue < 320L && dist < 48.dp.toPx()

                        if (isDoubleTap) {
                            // Snap zones: the top-left corner gives white (0,1), the top-right
                            // corner gives the pure hue (1,1), and the bottom 22% gives black
                            // while keeping S. A double tap at S=0.1, V=0.9 therefore sets (0,1).
                            if (downS <= 0.28f && downV >= 0.72f) onSatVal(0f, 1f)      // white
                            else if (downS >= 0.72f && downV >= 0.72f) onSatVal(1f, 1f) // pure hue
                            else if (downV <= 0.22f) onSatVal(downS, 0f)                // black
                            else onSatVal(downS, downV)
                            // Clearing the time means a third quick tap starts a new pair instead
                            // of counting as another double tap.
                            lastTapTime.longValue = 0L
                        } else {
                            lastTapTime.longValue = now
                            lastTapOffset.value = down.position
                            onSatVal(downS, downV)
                        }

                        // Follows the drag until the first pointer is no longer pressed or the
                        // event has no changes, sending the clamped position each frame.
                        do {
                            val event: PointerEvent = awaitPointerEvent()
                            val canceled = event.changes.firstOrNull()?.pressed != true
                            if (!canceled) {
                                val pos = event.changes.first().position
                                val s = (pos.x / w).coerceIn(0f, 1f)
                                val v = (1f - pos.y / h).coerceIn(0f, 1f)
                                onSatVal(s, v)
                                // Consuming each move keeps enclosing gesture handlers from also
                                // acting on the drag.
                                event.changes.first().consume()
                            }
                        } while (!canceled)

                        onInteractionEnd()
                    }
                }
            ) {
                val w = size.width
                val h = size.height

                // The white-to-hue horizontal gradient with a transparent-to-black overlay makes
                // the HSV square, so no bitmap is needed for this model.
                if (vm.colorModel == "hsv") {
                    val pureHue = hueToPureColor(hue)
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.White, pureHue),
                            startX = 0f,
                            endX = w
                        ),
                        size = size
                    )
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black),
                            startY = 0f,
                            endY = h
                        ),
                        size = size
                    )
                } else {
                    val res = 80
                    val bmp = bitmap ?: Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888).also { bitmap = it }
                    // The square depends only on hue and model, so changing saturation or value
                    // never triggers a redraw. Hue changes of 0.8 or less reuse the previous
                    // bitmap.
                    if (abs(lastHue - hue) > 0.8f || lastModel != vm.colorModel) {
                        for (y in 0 until res) {
                            for (x in 0 until res) {
                                // The ends map exactly to 0 and 1: x=0 gives 0 and x=79 gives 1.
                                // Row 0 gets iy = 1, matching the inverted y used for touches.
                                val ix = x / (res - 1f)
                                val iy = 1f - (y / (res - 1f))
                                pixels[y * res + x] = hsvModelToRgb(hue, ix, iy, vm.colorModel)
                            }
                        }
                        // A stride of res matches the row-major index y * res + x used to fill the
                        // buffer.
                        bmp.setPixels(pixels, 0, res, 0, 0, res, res)
                        lastHue = hue
                        lastModel = vm.colorModel
                    }
                    // The 80x80 bitmap is stretched to the canvas size, trading detail for a cheap
                    // fill.
                    drawImage(bmp.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                }

                // The marker uses the same mapping as the touch code, so it sits exactly under the
                // finger during a drag.
                val markerX = sat * w
                val markerY = (1f - valB) * h
                // A white ring with an inner dark ring keeps the marker visible on both light and
                // dark parts of the square.
                drawCircle(
                    color = Color.White,
                    radius = 7.dp.toPx(),
                    center = Offset(markerX, markerY),
                    style = Stroke(width = 2.5.dp.toPx())
                )
                drawCircle(
                    color = Color.Black.copy(alpha = 0.65f),
                    radius = 5.dp.toPx(),
                    center = Offset(markerX, markerY),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            CompactHsvSlider("H", hue, 360f, rainbowHueColors, onInteractionStart, onInteractionEnd, onHue, suffix = "°")
            // Saturation is shown in percent and divided back to 0..1 in the callback. Its track
            // runs from S=0 to S=1 at the current hue and value.
            CompactHsvSlider(
                "S", sat * 100f, 100f, listOf(
                    Color(hsvModelToRgb(hue, 0f, valB, vm.colorModel)),
                    Color(hsvModelToRgb(hue, 1f, valB, vm.colorModel))
                ), onInteractionStart, onInteractionEnd, { onSatVal(it / 100f, valB) }, suffix = "%"
            )
            // Value works the same way, and its track is built from the current saturation.
            CompactHsvSlider(
                "V", valB * 100f, 100f, listOf(
                    Color(hsvModelToRgb(hue, sat, 0f, vm.colorModel)),
                    Color(hsvModelToRgb(hue, sat, 1f, vm.colorModel))
                ), onInteractionStart, onInteractionEnd, { onSatVal(sat, it / 100f) }, suffix = "%"
            )
        }

        // Swatch picks go to updateBrushColor with a hex value instead of through onSatVal.
        val brushColor = vm.brushColor
        BottomQuickSwatchesSection(vm, brushColor) { hex ->
            updateBrushColor(vm, hex)
        }
    }
}
