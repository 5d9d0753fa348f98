/*
 * Runs a brush test pad: each touch stroke is sent to the native engine through
 * RalvalorCoreBridge, the engine renders into an ARGB bitmap, and a Compose Canvas draws that
 * bitmap. Every finished stroke's points are kept in a snapshot list, so undo and canvas resizes
 * can clear the engine and replay what is left. The calls follow a fixed order: scratchpadStart
 * when the size is set, then strokeStart, strokeMove and strokeEnd, then scratchpadRender into the
 * bitmap, then a renderTick bump so the canvas redraws. The capture button crops the bitmap to its
 * drawn pixels and scales them into a 256 px preset thumbnail, or draws a sample curve when the
 * pad holds too little. The file also holds the new-brush and rename dialogs and a checkerboard
 * painter.
 */
package com.ralvalor.paint.ui.painting.brush

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.capturePresetThumbnail
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

// ─── Scratchpad ───────────────────────────────────────────────────────

/** One sample of a scratchpad stroke, in the scratchpad's pixels. */
data class ScratchPoint(
    val x: Float,
    val y: Float,
    val pressure: Float,
    val tiltX: Float = 0f,
    val tiltY: Float = 0f,
    val rotation: Float = 0f,
)

/**
 * One stroke on the scratchpad: the first touch starts it, each move hands on its samples (the
 * batched ones first), lifting ends it.
 */
internal suspend fun AwaitPointerEventScope.scratchpadGesture(
    vm: com.ralvalor.paint.core.PaintViewModel,
    onStrokeStart: (ScratchPoint) -> Unit,
    onStrokeEnd: () -> Unit,
    onStrokeAddPoints: (List<ScratchPoint>) -> Unit,
) {
    /**
     * A reported pressure of 0 or less becomes 1, so those samples still draw at full strength.
     */
    fun pressure(p: Float) = if (p > 0f) p else 1f
    /**
     * With requireUnconsumed = false, a down that another handler has already consumed still
     * starts a stroke here.
     */
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onStrokeStart(ScratchPoint(down.position.x, down.position.y, pressure(down.pressure)))
    while (true) {
        // Only the first pointer is followed. If an event carries no change for its id, the loop
        // ends and the stroke is closed.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        // Historical samples take the pressure of the current change, not their own, and tilt and
        // rotation keep their 0 defaults. For example, a move with 3 historical positions yields 4
        // points, all with the same pressure.
        val points = change.historical.map { ScratchPoint(it.position.x, it.position.y, pressure(change.pressure)) } +
            ScratchPoint(change.position.x, change.position.y, pressure(change.pressure))
        change.consume()
        // The event that lifts the pointer is consumed, but its position is never passed to
        // onStrokeAddPoints.
        if (!change.pressed) break
        onStrokeAddPoints(points)
    }
    /**
     * This runs whether the loop ended on a lift or on a missing change, so each started stroke
     * gets exactly one end call.
     */
    onStrokeEnd()
}

/**
 * Forwards each gesture to scratchpadGesture and draws the bitmap unscaled at the origin. The
 * pointerInput key is Unit, so the gesture loop keeps the vm and callbacks from the first
 * composition. Callers must pass lambdas whose captured state stays valid for the lifetime of this
 * canvas.
 */
@Composable
fun ScratchpadCanvas(
    vm: com.ralvalor.paint.core.PaintViewModel,
    scratchBitmap: Bitmap?,
    renderTick: Int,
    onStrokeStart: (ScratchPoint) -> Unit,
    onStrokeAddPoints: (List<ScratchPoint>) -> Unit,
    onStrokeEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                scratchpadGesture(
                    vm = vm,
                    onStrokeStart = onStrokeStart,
                    onStrokeEnd = onStrokeEnd,
                    onStrokeAddPoints = onStrokeAddPoints,
                )
            }
        },
    ) {
        // Read the tick so the canvas redraws whenever the bitmap is re-rendered in place
        renderTick
        // Android throws when asked to draw a recycled bitmap, so recycled and null bitmaps are
        // skipped and leave the canvas empty.
        if (scratchBitmap != null && !scratchBitmap.isRecycled) {
            // The panel sizes the bitmap to this canvas, so bitmap pixels line up 1:1 with pointer
            // positions.
            drawContext.canvas.nativeCanvas.drawBitmap(scratchBitmap, 0f, 0f, null)
        }
    }
}

@Composable
fun BrushStudioScratchpadPanel(
    vm: com.ralvalor.paint.core.PaintViewModel,
    modifier: Modifier = Modifier,
    isCollapsible: Boolean = false,
    isExpanded: Boolean = true,
    onToggleExpanded: () -> Unit = {},
    onClose: () -> Unit = {},
    onImportThumbnail: () -> Unit = {},
) {
    val context = LocalContext.current

    // Holds the size the current bitmap was made for, so that repeated size callbacks with the
    // same size do nothing.
    val canvasSizeState = remember { mutableStateOf(IntSize.Zero) }
    // The panel owns this bitmap. It is recycled when replaced on resize and when the panel is
    // disposed.
    val scratchBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // Finished strokes in drawing order. Because this is a snapshot list, the undo and clear tints
    // recompose when it changes.
    val strokes = remember { mutableStateListOf<List<ScratchPoint>>() }
    // Points of the stroke in progress. This is a plain list, so changes to it do not by
    // themselves trigger recomposition.
    val currentStroke = remember { mutableListOf<ScratchPoint>() }
    // The bitmap object stays the same when the engine re-renders into it, so this counter is
    // bumped after each render to make the canvas redraw.
    val renderTick = remember { mutableIntStateOf(0) }
    val showChecker = remember { mutableStateOf(false) }

    // The toast text is resolved here because stringResource cannot be called inside the click
    // lambda.
    val thumbSaved = stringResource(R.string.brush_studio_toast_thumbnail_updated)

    // Sync the engine's brush color when the panel mounts; release the bitmap on dispose.
    DisposableEffect(Unit) {
        // Any error from pushing the color is swallowed, so the panel still mounts.
        try { RalvalorCoreBridge.setBrushColor(vm.brushColor) } catch (_: Throwable) {}
        onDispose {
            // Setting the state to null after recycling keeps later callbacks from rendering into
            // a freed bitmap.
            scratchBitmapState.value?.recycle()
            scratchBitmapState.value = null
        }
    }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(morandi.panelHi.copy(0.5f))
            .border(0.6.dp, morandi.border.copy(0.2f), RoundedCornerShape(14.dp))
            .padding(8.dp),
    ) {
        // Header: title + undo/clear/checker-bg + capture + close
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.brush_studio_scratchpad_title),
                    color = morandi.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.brush_studio_scratchpad_sub),
                    color = morandi.subText,
                    fontSize = 10.sp,
                )
            }

            ReIconButton(
                R.drawable.ic_undo, stringResource(R.string.brush_studio_scratchpad_undo),
                onClick = {
                    if (strokes.isNotEmpty()) {
                        // The last finished stroke is dropped, then the engine is cleared and
                        // rebuilt by replaying the strokes that remain.
                        strokes.removeAt(strokes.lastIndex)
                        scratchBitmapState.value?.let { bmp ->
                            if (!bmp.isRecycled) replayStrokesOnEngine(strokes, renderTick, bmp)
                        }
                    }
                },
                size = 30.dp, iconTint = if (strokes.isNotEmpty()) morandi.text else morandi.subText.copy(0.35f), iconSize = 15.dp,
            )
            // Clears the stored strokes, the engine and the bitmap pixels together, then bumps the
            // tick so the empty pad is shown.
            ReIconButton(
                R.drawable.ic_trash, stringResource(R.string.brush_studio_scratchpad_clear),
                onClick = {
                    strokes.clear()
                    currentStroke.clear()
                    RalvalorCoreBridge.scratchpadClear()
                    scratchBitmapState.value?.eraseColor(android.graphics.Color.TRANSPARENT)
                    renderTick.intValue++
                },
                size = 30.dp, iconTint = if (strokes.isNotEmpty()) morandi.text else morandi.subText.copy(0.35f), iconSize = 15.dp,
            )

            // Checkerboard background toggle for transparency
            ReIconButton(
                if (showChecker.value) R.drawable.ic_layers else R.drawable.ic_circle,
                stringResource(if (showChecker.value) R.string.scratchpad_bg_checker else R.string.scratchpad_bg_solid),
                onClick = { showChecker.value = !showChecker.value },
                size = 30.dp, iconTint = morandi.subText, iconSize = 15.dp,
            )

            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(morandi.panel.copy(0.85f))
                    .clickable {
                        // The toast is shown after every capture, because
                        // captureScratchpadAsThumbnail reports no result.
                        captureScratchpadAsThumbnail(context, vm, scratchBitmapState.value, strokes)
                        Toast.makeText(context, thumbSaved, Toast.LENGTH_SHORT).show()
                    }
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_pencil),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = morandi.accent,
                    )
                    Text(stringResource(R.string.brush_studio_scratchpad_set_icon), color = morandi.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.width(4.dp))
            // Import Thumbnail button for scratchpad panel
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(morandi.panel.copy(0.85f))
                    .clickable(onClick = onImportThumbnail)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_image),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = morandi.text,
                    )
                    Text(stringResource(R.string.brush_studio_import_thumbnail), color = morandi.text, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            // The close button appears only in the collapsible layout.
            if (isCollapsible) {
                Spacer(Modifier.width(4.dp))
                ReIconButton(R.drawable.ic_x, stringResource(R.string.common_close), onClose, size = 30.dp, iconTint = morandi.subText, iconSize = 15.dp)
            }
        }

        Spacer(Modifier.height(6.dp))

        // Scratchpad canvas
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFFFFFF))
                .onSizeChanged { size ->
                    if (size.width <= 0 || size.height <= 0) return@onSizeChanged
                    // Sizes with zero or negative width or height are ignored above, and a size
                    // equal to the last one returns here, so the bitmap and engine are rebuilt
                    // only on a real change.
                    val canvasSize = canvasSizeState.value
                    if (size.width == canvasSize.width && size.height == canvasSize.height) return@onSizeChanged
                    canvasSizeState.value = size
                    // The new bitmap matches the box in pixels. The old one is recycled before the
                    // state points to the new one.
                    val bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                    scratchBitmapState.value?.recycle()
                    scratchBitmapState.value = bmp
                    // The engine is restarted at the new size, then the stored strokes are
                    // replayed at their stored pixel coordinates. They are not rescaled to the new
                    // size.
                    RalvalorCoreBridge.scratchpadStart(size.width, size.height)
                    replayStrokesOnEngine(strokes, renderTick, bmp)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The checkerboard lies under the canvas and shows only where the bitmap is
            // transparent. Otherwise the box's white background shows.
            if (showChecker.value) {
                CheckerboardBackground(Modifier.fillMaxSize(), color1 = Color(0xFFFFFFFF), color2 = Color(0xFFE8E8EC))
            }
            // Each callback feeds the engine, renders into the bitmap if it is still live, and
            // bumps renderTick. Stroke start also pushes vm.brushColor, so a color chosen
            // elsewhere applies to the next stroke.
            ScratchpadCanvas(
                vm = vm,
                scratchBitmap = scratchBitmapState.value,
                renderTick = renderTick.intValue,
                onStrokeStart = { p ->
                    currentStroke.clear()
                    currentStroke.add(p)
                    try { RalvalorCoreBridge.setBrushColor(vm.brushColor) } catch (_: Throwable) {}
                    RalvalorCoreBridge.scratchpadStrokeStart(p.x, p.y, p.pressure, p.tiltX, p.tiltY, p.rotation)
                    scratchBitmapState.value?.let { bmp ->
                        if (!bmp.isRecycled) RalvalorCoreBridge.scratchpadRender(bmp)
                    }
                    renderTick.intValue++
                },
                onStrokeAddPoints = { pts ->
                    currentStroke.addAll(pts)
                    for (p in pts) {
                        // Points are sent to the engine one by one, but the bitmap is rendered
                        // once per batch.
                        RalvalorCoreBridge.scratchpadStrokeMove(p.x, p.y, p.pressure, p.tiltX, p.tiltY, p.rotation)
                    }
                    scratchBitmapState.value?.let { bmp ->
                        if (!bmp.isRecycled) RalvalorCoreBridge.scratchpadRender(bmp)
                    }
                    renderTick.intValue++
                },
                onStrokeEnd = {
                    RalvalorCoreBridge.scratchpadStrokeEnd()
                    scratchBitmapState.value?.let { bmp ->
                        if (!bmp.isRecycled) RalvalorCoreBridge.scratchpadRender(bmp)
                    }
                    if (currentStroke.isNotEmpty()) {
                        // A copy is stored so that clearing currentStroke does not empty the saved
                        // stroke. A tap with no moves is kept as a one-point stroke.
                        strokes.add(currentStroke.toList())
                        currentStroke.clear()
                    }
                    renderTick.intValue++
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Because currentStroke is not observed, the hint disappears on the recomposition
            // caused by the renderTick bump at stroke start.
            if (strokes.isEmpty() && currentStroke.isEmpty()) {
                Text(
                    stringResource(R.string.brush_studio_scratchpad_hint),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0x66000000),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Clears the engine and feeds each non-empty stored stroke back as start, moves and end, then
 * renders once and bumps the tick. No brush color is set here, so replayed strokes use whatever
 * color the engine currently holds. The engine must already be started at the bitmap's size.
 */
private fun replayStrokesOnEngine(
    strokes: SnapshotStateList<List<ScratchPoint>>,
    renderTick: MutableIntState,
    bitmap: Bitmap,
) {
    RalvalorCoreBridge.scratchpadClear()
    for (stroke in strokes) {
        if (stroke.isEmpty()) continue
        val first = stroke[0]
        RalvalorCoreBridge.scratchpadStrokeStart(
            first.x, first.y, first.pressure, first.tiltX, first.tiltY, first.rotation
        )
        for (i in 1 until stroke.size) {
            val p = stroke[i]
            RalvalorCoreBridge.scratchpadStrokeMove(
                p.x, p.y, p.pressure, p.tiltX, p.tiltY, p.rotation
            )
        }
        RalvalorCoreBridge.scratchpadStrokeEnd()
    }
    // The bitmap is erased to transparent before rendering, so it holds only what the engine
    // renders now.
    bitmap.eraseColor(android.graphics.Color.TRANSPARENT)
    RalvalorCoreBridge.scratchpadRender(bitmap)
    renderTick.intValue++
}

/**
 * Renders the scratchpad contents (or a sample stroke when it is empty)
 * into a 256x256 preset thumbnail.
 */
fun captureScratchpadAsThumbnail(
    context: android.content.Context,
    vm: com.ralvalor.paint.core.PaintViewModel,
    scratchBitmap: Bitmap?,
    strokes: List<List<ScratchPoint>>,
) {
    val thumbSize = 256
    val bmp = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    // An opaque light background is laid down first, so the thumbnail has no transparent pixels.
    canvas.drawColor(android.graphics.Color.rgb(243, 242, 240))
    // Any failure to parse the brush color falls back to dark gray. Only the sample-curve path
    // uses this color.
    val brushArgb = try { android.graphics.Color.parseColor(vm.brushColor) } catch (_: Throwable) { android.graphics.Color.DKGRAY }

    if (scratchBitmap != null) {
        val src: Rect? = findNonTransparentBounds(scratchBitmap)
        // Drawn content must be more than 6 px in both width and height, or the sample curve is
        // drawn instead. Content 6 px wide, for example, falls through.
        if (src != null && src.width() > 6 && src.height() > 6) {
            val pad = 32f
            val target = thumbSize.toFloat() - pad * 2f
            // The target box is 256 − 64 = 192 px. For content of 96×48: scale = min(2, 4) = 2,
            // giving 192×96 at left 32, top 32 + (192 − 96)/2 = 80. Content of 20×10 gives 9.6,
            // which is clamped to 4, so it becomes 80×40. Content of 2000×1000 gives 0.096, which
            // is clamped to 0.1, so it becomes 200×100 at left 28 and reaches into the padding.
            val scale = minOf(target / src.width(), target / src.height()).coerceIn(0.1f, 4f)
            val dw = src.width() * scale
            val dh = src.height() * scale
            val left = pad + (target - dw) / 2f
            val top = pad + (target - dh) / 2f
            val dst = RectF(left, top, left + dw, top + dh)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Only the cropped source rect is drawn, with filtering, into the centered
            // destination.
            canvas.drawBitmap(scratchBitmap, Rect(src), dst, paint)
            vm.capturePresetThumbnail(bmp)
            return
        }
    }
    // Fallback sample stroke. Width is clamped to 12–36 px and alpha to 40–255. For example, an
    // opacity of 0.1 gives 25, which is raised to 40.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = brushArgb
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = vm.brushSize.toFloat().coerceIn(12f, 36f)
        alpha = (vm.brushOpacity * 255).toInt().coerceIn(40, 255)
    }
    // The curve runs from bottom-left (40, 216) to top-right (216, 40).
    val path = Path().apply {
        moveTo(40f, thumbSize - 40f)
        cubicTo(80f, 160f, 176f, 100f, thumbSize - 40f, 40f)
    }
    canvas.drawPath(path, p)
    vm.capturePresetThumbnail(bmp)
}

/** Scan for the smallest rect that encloses non-transparent pixels. */
private fun findNonTransparentBounds(bmp: Bitmap): Rect? {
    // Reads the bitmap one row at a time into a single reused array, so the scan touches every
    // pixel once.
    val w = bmp.width; val h = bmp.height
    if (w <= 0 || h <= 0) return null
    val row = IntArray(w)
    var minX = w; var minY = h; var maxX = -1; var maxY = -1
    for (y in 0 until h) {
        bmp.getPixels(row, 0, w, 0, y, w, 1)
        for (x in 0 until w) {
            val a = (row[x] ushr 24) and 0xFF
            // Pixels with alpha of 12 or less count as empty, so nearly invisible edges do not
            // widen the bounds.
            if (a <= 12) continue
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
    }
    // If no pixel passes, maxX stays −1, so an empty or fully faint bitmap yields null.
    if (maxX < minX || maxY < minY) return null
    // Right and bottom are exclusive. A single pixel at (5, 7) gives Rect(5, 7, 6, 8), which is
    // 1×1.
    return Rect(minX, minY, maxX + 1, maxY + 1)
}

// ─── New/Rename Dialogs ───────────────────────────────────────────────

@Composable
fun StudioNewBrushDialog(
    onDismiss: () -> Unit,
    onCreate: (name: String, tag: String) -> Unit,
    cardBg: Color,
    textMain: Color, textSub: Color, borderCol: Color,
) {
    // The tag starts as the localized custom tag, and remember is keyed on that string. Nothing in
    // this dialog changes the tag, so onCreate receives that tag with the trimmed name.
    val customTag = stringResource(R.string.brush_preset_custom_tag)
    val name = remember { mutableStateOf("") }
    val tag = remember(customTag) { mutableStateOf(customTag) }
    // Create is disabled while the name is blank or whitespace only.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val ok = name.value.isNotBlank()
            ReTextButton(
                stringResource(R.string.common_create),
                { onCreate(name.value.trim(), tag.value) },
                enabled = ok,
                textColor = if (ok) textMain else textSub,
            )
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onDismiss, textColor = textSub) },
        title = { Text(stringResource(R.string.brush_studio_new_dialog_title), color = textMain, fontSize = 15.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.brush_studio_new_dialog_hint), color = textSub, fontSize = 12.sp)
                BasicTextField(
                    value = name.value, onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(morandi.panel).padding(10.dp),
                    textStyle = TextStyle(color = textMain, fontSize = 14.sp), singleLine = true,
                )
            }
        },
        containerColor = cardBg,
    )
}

@Composable
fun StudioRenameDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onRename: (name: String) -> Unit,
    cardBg: Color,
    textMain: Color, textSub: Color, borderCol: Color,
) {
    // Remembered without a key, so a new initialName passed while the dialog stays shown does not
    // reset the field. The saved name is trimmed, and Save is disabled while it is blank.
    val name = remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val ok = name.value.isNotBlank()
            ReTextButton(stringResource(R.string.common_save), { onRename(name.value.trim()) }, enabled = ok, textColor = if (ok) textMain else textSub)
        },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onDismiss, textColor = textSub) },
        title = { Text(stringResource(R.string.brush_studio_rename_dialog_title), color = textMain, fontSize = 15.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.brush_studio_rename_dialog_hint), color = textSub, fontSize = 12.sp)
                BasicTextField(
                    value = name.value, onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(morandi.panel).padding(10.dp),
                    textStyle = TextStyle(color = textMain, fontSize = 14.sp), singleLine = true,
                )
            }
        },
        containerColor = cardBg,
    )
}

// ─── Checkerboard transparency pattern ─────────────────────────────────────

@Composable
fun CheckerboardBackground(
    modifier: Modifier = Modifier,
    color1: Color = morandi.panel,
    color2: Color = morandi.panelHi,
    gridSize: Dp = 12.dp,
) {
    // Cells are square, gridSize converted to pixels, and the top-left cell uses color1 because (0
    // + 0) is even.
    Canvas(modifier = modifier) {
        val cellPx = gridSize.toPx()
        // One extra column and row cover the partial last cell. For example, a width of 100 px
        // with 30 px cells gives 3 + 1 = 4 columns spanning 120 px, and the overflow is drawn past
        // the edge.
        val cols = (size.width / cellPx).toInt() + 1
        val rows = (size.height / cellPx).toInt() + 1
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                val c = if ((row + col) % 2 == 0) color1 else color2
                drawRect(c, Offset(col * cellPx, row * cellPx), androidx.compose.ui.geometry.Size(cellPx, cellPx))
            }
        }
    }
}

const val TIP_THUMB_MAX = 192
