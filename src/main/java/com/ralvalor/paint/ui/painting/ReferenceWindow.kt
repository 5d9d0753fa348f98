/*
 * Shows the floating reference window and picks colours from it. The reference bitmaps, or on the
 * other tab the canvas bitmap, are laid out in one row by layoutReferenceImages. The Canvas then
 * draws that row under a pan, rotate, zoom and flip transform. sampleReferenceColor undoes the
 * same transform step by step to find the pixel under a finger. ReferenceWindow keeps the gesture
 * and eyedropper state in remembered holders that both the gesture code and the drawing read.
 * Position, size and view flags live on the view model, and persistReferenceState is called after
 * each change a user finishes.
 */
package com.ralvalor.paint.ui.painting

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistReferenceState
import com.ralvalor.paint.core.referenceBitmap
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "#RRGGBB" of [color] (alpha dropped). */
internal fun colorToHex(color: Color): String {
    // Each channel is scaled to the range 0 to 255 and rounded, and the mask then drops the alpha
    // byte. For example, red 1, green 0.5 and blue 0 give "#FF8000".
    val argb = android.graphics.Color.argb(255, (color.red * 255).roundToInt(), (color.green * 255).roundToInt(), (color.blue * 255).roundToInt())
    return String.format("#%06X", 0xFFFFFF and argb)
}

/**
 * Lays [bitmaps] out side by side as tall as the view [view], the row scaled down to fit its
 * width; the images' bounds and the row's size.
 */
internal fun layoutReferenceImages(bitmaps: List<Bitmap>, view: IntSize): Pair<List<PlacedReferenceImage>, Size> {
    // A view that has not been measured yet, or an empty list, gives no images and a zero size.
    if (bitmaps.isEmpty() || view.width <= 0 || view.height <= 0) return emptyList<PlacedReferenceImage>() to Size.Zero
    val h = view.height.toFloat()
    // Each image is scaled to the view's height while keeping its aspect ratio, and the widths are
    // summed.
    val total = bitmaps.sumOf { (it.width * h / it.height).toDouble() }.toFloat()
    // The scale only shrinks the row. For example, in a 600x300 view, images of 200x100 and
    // 100x100 become 600 and 300 wide, which makes 900 in total. The scale s is then 2/3, so the
    // images end up 400 and 200 wide and 200 tall, in a row of 600x200.
    val s = if (total > view.width) view.width / total else 1f
    var x = 0f
    val placed = bitmaps.map { b ->
        val w = b.width * h / b.height * s
        PlacedReferenceImage(b, Rect(x, 0f, x + w, h * s)).also { x += w }
    }
    return placed to Size(x, h * s)
}

/** The greyscale view's matrix; a colour picked from that view is greyed by the same weights. */
private val greyscale = ColorMatrix().apply { setToSaturation(0f) }

/**
 * The colour under [point] of the reference window's view (viewW x viewH, with its zoom, rotation,
 * pan and flip): of the placed images on tab 0, of the canvas [bitmap] on the other tab. Null off
 * the images.
 */
internal fun sampleReferenceColor(
    point: Offset, viewW: Int, viewH: Int,
    zoom: Float, rotation: Float, panX: Float, panY: Float,
    isFlipped: Boolean, isGrayscale: Boolean, activeTab: Int,
    placedImages: List<PlacedReferenceImage>, layoutSize: Size, bitmap: Bitmap?,
): Color? {
    // On the canvas tab, the bitmap is laid out again for the view size. This matches what
    // ReferenceWindow draws for that tab.
    val (images, size) = if (activeTab == 0) placedImages to layoutSize
        else layoutReferenceImages(listOfNotNull(bitmap), IntSize(viewW, viewH))
    // A zoom of zero or less gives no colour, because the steps below divide by the zoom.
    if (zoom <= 0f) return null
    // These steps undo the Canvas transform in reverse order. This step first removes the
    // view-centre translation together with the pan.
    val dx = point.x - (viewW / 2f + panX)
    val dy = point.y - (viewH / 2f + panY)
    // Rotating by minus the rotation undoes the turn, and dividing by the zoom undoes the scale.
    // For example, with a 600x400 view, no pan or rotation, and a zoom of 2, the point (400, 200)
    // gives x = 50 and y = 0.
    val rad = Math.toRadians(-rotation.toDouble())
    var x = ((dx * cos(rad) - dy * sin(rad)) / zoom).toFloat()
    val y = ((dx * sin(rad) + dy * cos(rad)) / zoom).toFloat()
    // The view draws a flip as a negative x scale, so negating x undoes it.
    if (isFlipped) x = -x
    // Adding half the row size undoes the last translation, which had moved the row's centre to
    // the origin.
    val p = Offset(x + size.width / 2f, y + size.height / 2f)
    // The first image whose bounds hold the point is used; a point off every image returns null.
    val hit = images.firstOrNull { it.bounds.contains(p) } ?: return null
    val b = hit.bitmap
    // The coercion keeps points on the right or bottom edge, where the fraction is exactly 1,
    // inside the bitmap.
    val px = ((p.x - hit.bounds.left) / hit.bounds.width * b.width).toInt().coerceIn(0, b.width - 1)
    val py = ((p.y - hit.bounds.top) / hit.bounds.height * b.height).toInt().coerceIn(0, b.height - 1)
    val c = Color(b.getPixel(px, py))
    if (!isGrayscale) return c
    // The grey value uses the same weights as the drawn greyscale, so the picked grey matches what
    // is shown. The result is opaque, because the sampled alpha is dropped.
    val l = greyscale[0, 0] * c.red + greyscale[0, 1] * c.green + greyscale[0, 2] * c.blue
    return Color(l, l, l)
}

/** One gesture on the reference view, for awaitEachGesture ([handleReferenceGesture]). */
internal fun ReferenceWindowGesture(
    vm: PaintViewModel, haptic: HapticFeedback, density: Density,
    lastTapTimeMs: MutableLongState,
    isEyedropping: MutableState<Boolean>,
    eyedropperInitialColor: MutableState<Color>,
    eyedropperScreenPos: MutableState<Offset>,
    viewportSize: MutableState<IntSize>,
    currentPlacedImages: State<List<PlacedReferenceImage>>,
    currentLayoutSize: State<Size>,
    eyedropperCurrentColor: MutableState<Color>,
): suspend AwaitPointerEventScope.() -> Unit = {
    handleReferenceGesture(vm, haptic, density, lastTapTimeMs, isEyedropping, eyedropperInitialColor, eyedropperScreenPos,
        viewportSize, currentPlacedImages, currentLayoutSize, eyedropperCurrentColor)
}

/** A thumbnail of the image at [uri]: [bitmap] when given, else read off the main thread. */
@Composable
internal fun AlbumThumbnailItem(uri: Uri, modifier: Modifier, bitmap: Bitmap? = null) {
    // State is keyed on uri, so a new uri starts again from the given bitmap. The load runs on the
    // IO dispatcher only when no bitmap was given, and nothing is drawn until a bitmap is there.
    val context = LocalContext.current
    val loaded = remember(uri) { mutableStateOf(bitmap) }
    LaunchedEffect(uri) {
        if (loaded.value == null) withContext(Dispatchers.IO) { loadAlbumThumbnail(context, uri, loaded) }
    }
    loaded.value?.let { Image(it.asImageBitmap(), null, modifier) }
}

/**
 * The floating reference window: the project's reference images (tab 0) or the canvas (tab 1),
 * panned, zoomed and turned with the fingers; a held finger picks a colour (handleReferenceGesture).
 * The bar above imports images, flips, greys and closes; a tap hides it.
 */
@Composable
fun ReferenceWindow(
    vm: PaintViewModel,
    onClose: () -> Unit,
    hazeState: HazeState?,
    popupOpacity: Float,
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val shape = RoundedCornerShape(14.dp)
    // The remembered holders below are shared between the gesture code and the Canvas. The
    // gestures write the eyedropper's state, and the Canvas draws the loupe from it.
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    val lastTapTimeMs = remember { mutableLongStateOf(0L) }
    val isEyedropping = remember { mutableStateOf(false) }
    val eyedropperInitialColor = remember { mutableStateOf(Color.Black) }
    val eyedropperScreenPos = remember { mutableStateOf(Offset.Zero) }
    val eyedropperCurrentColor = remember { mutableStateOf(Color.Black) }
    // The bitmaps are rebuilt only when the referenceImages value changes. References for which
    // referenceBitmap gives null are skipped.
    val bitmaps = remember(vm.referenceImages) { vm.referenceImages.mapNotNull { referenceBitmap(it) } }
    // The layout is worked out again on every recomposition, so it follows the tab, the image list
    // and the viewport size.
    val layout = if (vm.referenceActiveTab == 0) layoutReferenceImages(bitmaps, viewportSize.value)
        else layoutReferenceImages(listOfNotNull(vm.displayBitmap), viewportSize.value)
    // The pointerInput block is keyed on Unit and is never restarted. These updated states let it
    // read the latest layout, instead of the one it captured at first.
    val currentPlacedImages = rememberUpdatedState(layout.first)
    val currentLayoutSize = rememberUpdatedState(layout.second)
    var showAlbum by remember { mutableStateOf(false) }
    // The filter is built once and reused for every draw.
    val grey = remember { ColorFilter.colorMatrix(greyscale) }

    Box(
        Modifier
            .offset { IntOffset(vm.referenceWindowX.coerceAtLeast(0f).roundToInt(), vm.referenceWindowY.coerceAtLeast(0f).roundToInt()) }
            .size(vm.referenceWindowWidth.dp, vm.referenceWindowHeight.dp)
            .reportUiSlot(vm, UiPanelSlot.REFERENCE_WINDOW)
            .shadow(14.dp, shape)
            .clip(shape)
            .evadablePanelSurface(vm, UiPanelSlot.REFERENCE_WINDOW, shape, alpha = popupOpacity, hazeState = hazeState)
            .evadablePanelContent(vm, UiPanelSlot.REFERENCE_WINDOW)
    ) {
        Column(Modifier.fillMaxSize()) {
            if (!vm.referenceBarsCollapsed) {
                Row(
                    Modifier.fillMaxWidth().height(34.dp).pointerInput(Unit) {
                        // Each move updates the position, but the state is saved only when the
                        // drag ends or is cancelled.
                        detectDragGestures(onDragEnd = { vm.persistReferenceState() }, onDragCancel = { vm.persistReferenceState() }) { change, delta ->
                            change.consume()
                            // The old value is clamped first, so a negative stored position starts
                            // the drag from 0.
                            vm.referenceWindowX = (vm.referenceWindowX.coerceAtLeast(0f) + delta.x).coerceAtLeast(0f)
                            vm.referenceWindowY = (vm.referenceWindowY.coerceAtLeast(0f) + delta.y).coerceAtLeast(0f)
                        }
                    }.padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each toggle on the bar is saved as soon as it is tapped. The import button
                    // only opens the album sheet.
                    BarButton(R.drawable.ic_image, vm.referenceActiveTab == 0) { vm.referenceActiveTab = 0; vm.persistReferenceState() }
                    BarButton(R.drawable.ic_canvas_tab, vm.referenceActiveTab == 1) { vm.referenceActiveTab = 1; vm.persistReferenceState() }
                    BarButton(R.drawable.ic_import, false) { showAlbum = true }
                    BarButton(R.drawable.ic_flip_h, vm.referenceIsFlipped) { vm.referenceIsFlipped = !vm.referenceIsFlipped; vm.persistReferenceState() }
                    BarButton(R.drawable.ic_contrast, vm.referenceIsGrayscale) { vm.referenceIsGrayscale = !vm.referenceIsGrayscale; vm.persistReferenceState() }
                    // The weighted spacer pushes the close button to the end of the bar.
                    Box(Modifier.weight(1f))
                    PanelCloseButton(onClick = onClose)
                }
            }
            Box(
                Modifier.fillMaxWidth().weight(1f).clipToBounds()
                    .onSizeChanged { viewportSize.value = it }
                    .pointerInput(Unit) {
                        referenceWindowGestures(vm, haptic, density, lastTapTimeMs, isEyedropping, eyedropperInitialColor,
                            eyedropperScreenPos, viewportSize, currentPlacedImages, currentLayoutSize, eyedropperCurrentColor)
                    }
            ) {
                // Every placed bitmap is wrapped as an ImageBitmap again on each recomposition.
                val images = layout.first.map { it to it.bitmap.asImageBitmap() }
                Canvas(Modifier.fillMaxSize()) {
                    val sx = if (vm.referenceIsFlipped) -vm.referenceZoom else vm.referenceZoom
                    // The transform moves the origin to the view centre plus the pan, then
                    // rotates, then scales (with the sign of x flipped for a mirror), and finally
                    // moves the row's centre onto the origin. sampleReferenceColor undoes these
                    // steps in the opposite order.
                    withTransform({
                        translate(size.width / 2f + vm.referencePanX, size.height / 2f + vm.referencePanY)
                        rotate(vm.referenceRotation, Offset.Zero)
                        scale(sx, vm.referenceZoom, Offset.Zero)
                        translate(-layout.second.width / 2f, -layout.second.height / 2f)
                    }) {
                        images.forEach { (p, img) ->
                            drawImage(
                                img, dstOffset = IntOffset(p.bounds.left.roundToInt(), p.bounds.top.roundToInt()),
                                dstSize = IntSize(p.bounds.width.roundToInt(), p.bounds.height.roundToInt()),
                                colorFilter = if (vm.referenceIsGrayscale) grey else null,
                            )
                        }
                    }
                    // The loupe is drawn outside the transform, so its position is in plain view
                    // pixels and does not turn or scale. It is a 28dp disc in the current colour
                    // with a white 3dp ring.
                    if (isEyedropping.value) {
                        drawCircle(eyedropperCurrentColor.value, 28.dp.toPx(), eyedropperScreenPos.value)
                        drawCircle(Color.White, 28.dp.toPx(), eyedropperScreenPos.value, style = Stroke(3.dp.toPx()))
                    }
                }
                if (!vm.referenceBarsCollapsed) {
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(22.dp).pointerInput(Unit) {
                            detectDragGestures(onDragEnd = { vm.persistReferenceState() }, onDragCancel = { vm.persistReferenceState() }) { change, delta ->
                                change.consume()
                                // The drag delta is in pixels, but width and height are stored in
                                // dp, so the delta is divided by the density. For example, 55px at
                                // a density of 2.75 adds 20dp. The window never shrinks below
                                // 160x140 dp.
                                vm.referenceWindowWidth = (vm.referenceWindowWidth + delta.x / density.density).coerceAtLeast(160f)
                                vm.referenceWindowHeight = (vm.referenceWindowHeight + delta.y / density.density).coerceAtLeast(140f)
                            }
                        }.padding(6.dp).background(morandi.icon.copy(alpha = 0.35f), RoundedCornerShape(3.dp))
                    )
                }
            }
        }
    }
    // The album sheet is shown outside the window's Box, so the window's clip does not cut it off.
    if (showAlbum) ReferenceAlbumPickerSheet(vm, onDismiss = { showAlbum = false })
}

@Composable
private fun BarButton(icon: Int, active: Boolean, onClick: () -> Unit) {
    // An active button gets a light accent background and an accent-coloured icon.
    Box(
        Modifier.size(28.dp).clip(RoundedCornerShape(6.dp))
            .background(if (active) morandi.accent.copy(alpha = 0.22f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), null, Modifier.size(16.dp), tint = if (active) morandi.accentHi else morandi.icon)
    }
}
