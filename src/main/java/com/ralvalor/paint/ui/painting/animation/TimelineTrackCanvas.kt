/*
 * Draws the animation timeline. TimelineRuler paints frame numbers, ticks, an optional audio
 * waveform and a playhead dot, and seeks the playhead while the ruler is pressed.
 * TimelineTrackArea paints one row per visible layer: held keyframes, thumbnails, tags, marker
 * badges, selection outlines and trim handles, beside a pinned header column with eye icons and
 * names. Both read frame width, horizontal scroll and playhead time from vm.anim, so frame f
 * always sits at x = f * frameWidthPx - scrollPx. TimelineTrackArea creates the drag, trim, menu
 * and animation holders and passes the same objects to TimelineTrackAreaGestureHandler, so the
 * gesture code and the Canvas, which only reads them to draw ghosts, drop targets, shifted keys
 * and the span tooltip, share one set of state.
 */
package com.ralvalor.paint.ui.painting.animation

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.PerfTrace
import com.ralvalor.paint.core.animationSeek
import com.ralvalor.paint.core.frameThumbKey
import com.ralvalor.paint.core.playbackEndFrame
import com.ralvalor.paint.model.FramesToLayersOps
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/** Default width of the track-header column. */
private val TRACK_HEADER_W = 104.dp

/** Tints for the marker background / foreground layers on the timeline. */
val MarkerBackgroundColor = Color(0xFFB8860B)

val MarkerForegroundColor = Color(0xFF7E5AA0)

/**
 * Picks the tint for a marker layer, or null for any other layer; a null result is what makes the
 * track area draw a row as an ordinary track. Because the when tests the background index first, a
 * layer index matching both marker indices gets the background tint.
 */
internal fun markerColorOf(vm: PaintViewModel, layerIndex: Int): Color? = when (layerIndex) {
    vm.anim.backgroundLayerIndex -> MarkerBackgroundColor
    vm.anim.foregroundLayerIndex -> MarkerForegroundColor
    else -> null
}

// ────────────────────────────────────────────────────────────────────────────
//  Timeline ruler — frame numbers, ticks, audio waveform and playhead caret.
// ────────────────────────────────────────────────────────────────────────────
@Composable
fun TimelineRuler(
    vm: PaintViewModel,
    modifier: Modifier = Modifier
) {
    val frameW = vm.anim.frameWidthPx
    val scroll = vm.anim.scrollPx
    // The ruler is numbered past the clip length when the playback end goes further, e.g. length
    // 24 with a playback end of 30 gives 31 frames drawn at full strength.
    val totalRulerFrames = maxOf(vm.anim.length, playbackEndFrame(vm) + 1)
    val rulerMeasurer = rememberTextMeasurer()
    // Keyed on vm, so the pointer loop is only restarted when the view model instance changes.
    Canvas(modifier.pointerInput(vm) {
        // Pressing on the ruler scrubs the playhead to the frame under the pointer.
        awaitPointerEventScope {
            // Loops over raw pointer events without a gesture detector, so every event with the
            // pointer still down seeks. A press followed by a slide therefore scrubs through each
            // frame it crosses.
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: continue
                if (change.pressed) {
                    // Reads scroll and frame width from vm.anim here, not the values captured
                    // above, so a seek uses the current layout. With scrollPx 200, frame width 30
                    // and a press at x 130, (130 + 200) / 30 = 11, so frame 11 is sought. A
                    // pointer left of the first frame is clamped to frame 0.
                    val frame = ((change.position.x + vm.anim.scrollPx) / vm.anim.frameWidthPx).toInt()
                        .coerceAtLeast(0)
                    vm.animationSeek(frame)
                    change.consume()
                }
            }
        }
    }) {
        // Only frames near the visible window are drawn, with two spare frames on each side so
        // partly visible cells at the edges are not dropped. With scroll 200, frame width 30 and
        // width 600, frames 4 through 28 are visited.
        val firstFrame = maxOf((scroll / frameW).toInt() - 2, 0)
        val lastFrame = ((scroll + size.width) / frameW).toInt() + 2

        // Audio waveform strip (behind ruler numbers/ticks).
        val waveform = vm.anim.audioWaveform
        // An empty waveform list means no audio strip is drawn at all.
        if (waveform.isNotEmpty()) {
            // The waveform is stretched over the clip length, with at least 1 so the division
            // below cannot be by zero.
            val fc = maxOf(1, vm.anim.length)
            // Samples per frame. With 300 samples and a length of 100, each frame reads every
            // third sample, so frame 10 reads sample 30.
            val stepWave = waveform.size.toFloat() / fc.toFloat()
            // Bars are centred at 58% of the ruler height and grow up and down by up to 35% of it,
            // so the numbers at the top stay mostly clear.
            val cy = size.height * 0.58f
            val cH = size.height * 0.35f
            for (i in firstFrame..lastFrame) {
                // Frames outside the clip length have no audio and are skipped, even though the
                // ruler may extend further.
                if (i < 0 || i >= fc) continue
                val x = i * frameW - scroll
                // Clamped so rounding at the end of the clip never indexes past the last sample.
                val idx = (i * stepWave).toInt().coerceIn(0, waveform.size - 1)
                val v = waveform[idx] * cH
                // Bars shorter than 0.8 px in each direction are skipped, so silence leaves no
                // visible marks.
                if (v > 0.8f) {
                    drawRoundRect(
                        color = morandi.accent.copy(alpha = 0.35f),
                        topLeft = Offset(x + 2f, cy - v),
                        size = Size(maxOf(frameW - 4f, 2f), v * 2f),
                        cornerRadius = CornerRadius(2f, 2f)
                    )
                }
            }
        }

        // Frame numbers and ticks use the same window as the waveform. Frames at or past
        // totalRulerFrames are drawn in faded colours, which marks where the timeline ends.
        for (f in firstFrame..lastFrame) {
            if (f < 0) continue
            val x = f * frameW - scroll
            val inside = f < totalRulerFrames
            val tickColor: Color = if (inside) morandi.text else morandi.subText.copy(alpha = 0.65f)
            // Every fifth frame gets a stronger tick colour than the frames between.
            val lineColor: Color = if (f % 5 == 0) {
                if (inside) morandi.subText else morandi.subText.copy(alpha = 0.5f)
            } else {
                if (inside) morandi.border else morandi.border.copy(alpha = 0.45f)
            }
            // Every fifth frame is always labelled. Every frame is labelled once cells are wider
            // than 26 px. A label that would start past the ruler's right edge has no room.
            if ((f % 5 == 0 || frameW > 26f) && x + 3f < size.width) {
                drawText(
                    rulerMeasurer, f.toString(),
                    topLeft = Offset(x + 3f, 4f),
                    style = androidx.compose.ui.text.TextStyle(color = tickColor, fontSize = 9.sp)
                )
            }
            // Each tick is a 5 px stroke at the bottom edge, at the left boundary of its frame
            // cell.
            drawLine(lineColor, Offset(x, size.height - 5f), Offset(x, size.height), strokeWidth = 1f)
        }

        // Playhead caret
        val playheadX = vm.anim.currentTime * frameW + frameW / 2f - scroll
        // The dot sits at the centre of the current frame cell and is drawn while its centre is
        // within 10 px of the ruler, so a dot just off an edge still shows in part.
        if (playheadX in -10f..(size.width + 10f)) {
            drawCircle(
                color = morandi.accent,
                radius = 3f.dp.toPx(),
                center = Offset(playheadX, size.height - 4f.dp.toPx())
            )
        }
    }
}

// ────────────────────────────────────────────────────────────────────────────
//  Track area — single Canvas that draws every row (keyframes, layer name,
//  visibility eye), plus the frame / track menus.
// ────────────────────────────────────────────────────────────────────────────
@Composable
fun TimelineTrackArea(
    vm: PaintViewModel,
    rowPx: Float,
    scrollY: Float,
    onScrollYChange: (Float) -> Unit,
    maxScrollY: Float = Float.MAX_VALUE,
    modifier: Modifier = Modifier,
    trackHeaderW: Dp = TRACK_HEADER_W
) {
    // Live holders that the pointerInput(Unit) block reads, so the gesture
    // loop is not relaunched whenever these values change.
    val scrollYState = rememberUpdatedState(scrollY)
    // The maximum scroll is read through the same live holder for the same reason as scrollY.
    val maxScrollYState = rememberUpdatedState(maxScrollY)
    // Layer indices hidden inside collapsed groups, computed from parallel per-layer lists. It is
    // recomputed only when the layer list or the set of collapsed group names changes.
    val hidden = remember(vm.layers, vm.anim.timelineCollapsedGroups) {
        val set = FramesToLayersOps.hiddenIndices(
            indices = vm.layers.map { it.index },
            depths = vm.layers.map { it.depth },
            names = vm.layers.map { it.name },
            isGroup = vm.layers.map { it.isGroup },
            collapsed = vm.anim.timelineCollapsedGroups
        )
        set
    }
    // Rows drawn top to bottom, in the reverse order of vm.layers, without hidden layers. Row r is
    // at y = r * rowPx in both the lane and the header.
    val visibleRows = remember(vm.layers, hidden) {
        vm.layers.filter { it.index !in hidden }.reversed()
    }
    val ruler = LocalDensity.current
    val ctx = LocalContext.current
    val eyeOpen = painterResource(R.drawable.ic_eye)
    val eyeCrossed = painterResource(R.drawable.ic_eye_off)
    // Header layout metrics in px.
    val trackHeaderW_px = with(ruler) { trackHeaderW.toPx() }
    // Headers narrower than 80 dp switch every header metric below to its smaller value.
    val compact = trackHeaderW < 80.dp
    val padding = with(ruler) { (if (compact) 4f else 6f).dp.toPx() }
    // Slot reserved for the eye icon.
    val calibratedSize = with(ruler) { (if (compact) 20f else 24f).dp.toPx() }
    // Drawn size of the eye icon inside its slot.
    val calibratedGap = with(ruler) { (if (compact) 15f else 17f).dp.toPx() }
    // Size of the backdrop behind the icon of a hidden layer.
    val iconY = with(ruler) { (if (compact) 18f else 22f).dp.toPx() }
    // Names start after the left padding, the eye slot and a 2 or 4 dp gap. At density 1 and the
    // default 104 dp width this gives 6 + 24 + 4 = 34 px, leaving 104 - 34 - 6 = 64 px for the
    // name.
    val nameX = padding + calibratedSize + with(ruler) { (if (compact) 2f else 4f).dp.toPx() }
    // Kept at least 1 px so the text constraint below is never zero or negative on a very narrow
    // header.
    val nameWpx = (trackHeaderW_px - nameX - padding).coerceAtLeast(1f)
    val rowMeasurer = rememberTextMeasurer()
    // Pre-measure each row's name once per (rows, measurer, density, name width).
    val measuredNames = remember(visibleRows, rowMeasurer, ruler, nameWpx) {
        // Keyed by layer index, and laid out to one ellipsised line, so the draw loop only places
        // text and never measures it.
        visibleRows.associate { layer ->
            layer.index to rowMeasurer.measure(
                text = layer.name,
                style = androidx.compose.ui.text.TextStyle(fontSize = 11.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = nameWpx.roundToInt())
            )
        }
    }
    // Both marker badge labels are measured once with one style and reused for every marker key.
    // They are remeasured when the measurer, density or context changes.
    val markerMetrics = remember(rowMeasurer, ruler, ctx) {
        val bgStyle = androidx.compose.ui.text.TextStyle(
            color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.SemiBold
        )
        val bgTxt = rowMeasurer.measure(ctx.getString(R.string.anim_marker_badge_background), bgStyle)
        val fgTxt = rowMeasurer.measure(ctx.getString(R.string.anim_marker_badge_foreground), bgStyle)
        bgTxt to fgTxt
    }
    // The gesture handler receives these holders rather than raw values, so it always sees the
    // current rows, row height and header width without being recreated.
    val visibleRowsState = rememberUpdatedState(visibleRows)
    val rowPxState = rememberUpdatedState(rowPx)
    val trackHeaderWPxState = rememberUpdatedState(trackHeaderW_px)

    // Each menu and drag holder is kept as a MutableState object, and not only as a delegated
    // variable, so the same object can be handed to the gesture handler while this composable
    // reads and writes it through the delegate.
    val frameMenuState = remember { mutableStateOf<FrameMenuState?>(null) }
    var frameMenu by frameMenuState
    val trackMenuState = remember { mutableStateOf<TrackMenuState?>(null) }
    var trackMenu by trackMenuState
    val frameDragState = remember { mutableStateOf<FrameDragState?>(null) }
    var frameDrag by frameDragState
    val trimDragState = remember { mutableStateOf<TrimDragState?>(null) }
    var trimDrag by trimDragState
    // Horizontal pointer travel of the current frame / trim drag.
    val dragDeltaPxState = remember { mutableFloatStateOf(0f) }
    var dragDeltaPx by dragDeltaPxState
    // Latest viewport width; updated in onSizeChanged.
    var timelineViewportWidthPx by remember { mutableFloatStateOf(0f) }
    // Top edge of the track area in window coordinates; anchors the popups.
    var timelineBarOriginY by remember { mutableFloatStateOf(0f) }
    // The haptic feedback is also read through a live holder, and its current value is passed to
    // the frame menu.
    val hapticState = rememberUpdatedState(LocalHapticFeedback.current)
    // Scope that the gesture handler receives for launching its animations; it is tied to this
    // composable's lifetime.
    val dragScope = rememberCoroutineScope()
    // Lift amount of the dragged key. The code below treats about 0 as resting and 1 as fully
    // lifted, and scales the ghost and the drop outline with it.
    val liftAnim = remember { Animatable(0f) }
    // While dragSettling is true, the ghost takes its horizontal offset from this value instead of
    // the live pointer delta.
    val dragSettle = remember { Animatable(0f) }
    val dragSettlingState = remember { mutableStateOf(false) }
    var dragSettling by dragSettlingState
    // Per-keyframe horizontal offsets, in frames, keyed by the key's frame time, applied to the
    // other keys of the row being dragged.
    val frameShiftAnims = remember { mutableMapOf<Int, Animatable<Float, AnimationVector1D>>() }
    // Frame position of the drop outline, in frames; it is multiplied by frame width when drawn.
    val dropTarget = remember { Animatable(0f) }
    // While trimSettling is true, this value replaces the live pointer delta for both the trimmed
    // key's width and the span tooltip.
    val trimSettle = remember { Animatable(0f) }
    val trimSettlingState = remember { mutableStateOf(false) }
    var trimSettling by trimSettlingState

    val frameW = vm.anim.frameWidthPx
    val scroll = vm.anim.scrollPx
    val currentTime = vm.anim.currentTime
    val keyframes = vm.anim.keyframeCache
    val thumbnails = vm.anim.frameThumbImages
    val showThumbnails = vm.anim.showThumbnails
    // The lane always reaches far enough to hold the playhead, even past the clip length and the
    // playback end.
    val totalFrames = maxOf(vm.anim.length, maxOf(playbackEndFrame(vm) + 1, vm.anim.currentTime + 1))
    // Width to height ratio that thumbnails are fitted to inside a key cell.
    val thumbAspect = 1.4f
    val selStrokePx = with(ruler) { 2.5.dp.toPx() }
    val glowStrokePx = with(ruler) { 6.dp.toPx() }
    val handleWPx = with(ruler) { 5.dp.toPx() }
    val handleRadiusPx = with(ruler) { 2.5.dp.toPx() }
    // Touch widths, in px, that the gesture handler uses around trim handles and key edges.
    val trimHitPx = with(ruler) { 22.dp.toPx() }
    val edgeHitPx = with(ruler) { 8.dp.toPx() }

    // Selection pop: restarts from 0 and springs back to 1 whenever the
    // playhead or the selected track changes.
    val selPop = remember { Animatable(1f) }
    // Keyed on a pair, so moving the playhead or changing the selected track cancels the running
    // pop and starts a new one from 0.
    LaunchedEffect(currentTime to vm.anim.selectedTrack) {
        selPop.snapTo(0f)
        selPop.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 800f))
    }

    // The Box takes the caller's modifier and records its own window position, which the popups
    // use as their anchor.
    Box(
        modifier.onGloballyPositioned { coords ->
            timelineBarOriginY = coords.positionInWindow().y
        }
    ) {
        // The viewport width is stored both locally for the popups and in vm.anim.viewportWidthPx
        // on every size change.
        Canvas(modifier = Modifier.fillMaxSize().onSizeChanged { size ->
            timelineViewportWidthPx = size.width.toFloat()
            vm.anim.viewportWidthPx = size.width
        }
            .pointerInput(Unit) {
                // Vertical drag scrolls the rows.
                awaitEachGesture {
                    // Accepts a down even when another handler has already consumed it, so
                    // vertical scrolling works alongside the frame and trim gestures.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var lastY = down.position.y
                    while (true) {
                        // Only the first pointer of the gesture is followed. The gesture ends when
                        // that pointer is released or no longer appears in the event.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        val dy = change.position.y - lastY
                        lastY = change.position.y
                        if (dy != 0f) {
                            // Scrolls opposite to the finger and clamps to [0, maxScrollY]. If
                            // maxScrollY is negative, the lower clamp applied last gives 0.
                            onScrollYChange(
                                (scrollYState.value - dy).coerceAtMost(maxScrollYState.value).coerceAtLeast(0f)
                            )
                            // Only movements that actually scrolled are consumed; events with no
                            // vertical change are left to other handlers.
                            change.consume()
                        }
                    }
                }
            }
            .pointerInput(Unit, remember(thumbnails) {
                // Remembered per thumbnails map, so a new handler is built only when that map
                // changes. It receives the live holders, the shared animations and the hit sizes
                // instead of plain values.
                TimelineTrackAreaGestureHandler(
                    scrollYState, maxScrollYState, vm, dragScope, hapticState, visibleRowsState, rowPxState,
                    trackHeaderWPxState, thumbnails, frameShiftAnims, dropTarget, onScrollYChange, frameMenuState,
                    trackMenuState, trimHitPx, edgeHitPx, padding, calibratedSize, trimDragState, dragDeltaPxState,
                    trimSettlingState, trimSettle, dragSettlingState, frameDragState, liftAnim, dragSettle,
                )
            })) {
            // Width of the keyframe lane to the right of the header, never negative on a very
            // narrow canvas.
            val laneW = (size.width - trackHeaderW_px).coerceAtLeast(0f)

            // Keyframe lane: clipped right of the header, scrolled on both axes.
            clipRect(left = trackHeaderW_px, top = 0f, right = size.width, bottom = size.height) {
                translate(left = trackHeaderW_px - scroll, top = -scrollY) {
                    // At least the visible height plus the vertical scroll, so the playhead line
                    // reaches the bottom of the viewport even with few rows.
                    val contentH = (visibleRows.size * rowPx).coerceAtLeast(size.height + scrollY)
                    val thumbPad = 3.dp.toPx()
                    // Rows overlapping the viewport. With scrollY 90, rowPx 40 and height 200,
                    // rows 2 through 7 are drawn, capped at the last row. With no rows, lastRow is
                    // -1 and the loop is skipped.
                    val firstRow = (scrollY / rowPx).toInt().coerceAtLeast(0)
                    val lastRow = ((size.height + scrollY) / rowPx).toInt().coerceAtMost(visibleRows.size - 1)
                    // Inside the translate, x is measured in content pixels from frame 0. These
                    // bounds are the first and last frames visible in the lane.
                    val firstFrame = (scroll / frameW).toInt().coerceAtLeast(0)
                    val lastFrame = ((scroll + laneW) / frameW).toInt().coerceAtLeast(0)

                    for (rowIdx in firstRow..lastRow) {
                        val lay = visibleRows[rowIdx]
                        val y = rowIdx * rowPx
                        // Keyframe times for this layer, which may be missing or empty. The binary
                        // search below assumes they are in ascending order.
                        val kfs = keyframes[lay.index]
                        val markerTint = markerColorOf(vm, lay.index)
                        if (markerTint != null) {
                            // Marker rows get a faint wash across the visible lane. Its left edge
                            // is set to scroll because that is the lane's left edge in the
                            // translated coordinates.
                            drawRect(
                                color = markerTint.copy(alpha = 0.1f),
                                topLeft = Offset(scroll, y + 1f),
                                size = Size(laneW, (rowPx - 2f).coerceAtLeast(1f))
                            )
                        }
                        if (!kfs.isNullOrEmpty()) {
                            // Finds the first key at or after the first visible frame. A miss
                            // returns -(insertion point) - 1, which is turned back into the
                            // insertion point. With keys [0, 5, 12] and firstFrame 7, the search
                            // returns -3 and start becomes 2.
                            var start = kfs.binarySearch(firstFrame)
                            if (start < 0) start = -(start + 1)
                            // Begin one key early so a hold reaching into view is drawn.
                            var k = (start - 1).coerceAtLeast(0)
                            // Marker rows always start at their first key, because only that key
                            // is drawn and its bar is stretched across the view.
                            if (markerTint != null) k = 0
                            val dragging = frameDrag?.layer == lay.index
                            val dragFrom = frameDrag?.fromTime ?: -1
                            val trimming = trimDrag?.layer == lay.index
                            val trimFrame = trimDrag?.frameTime ?: -1
                            // While the trim is settling, the animated value replaces the live
                            // pointer delta, so the trimmed key eases into place after release.
                            val trimDelta = if (trimSettling) trimSettle.value else dragDeltaPx
                            val n = kfs.size
                            while (k < n) {
                                val t = kfs[k]
                                // Marker rows only draw their first key.
                                if (t > lastFrame + 13 || (markerTint != null && k > 0)) break
                                val lastHold = vm.anim.lastFrameHold[lay.index] ?: 1
                                // k is advanced before the skips below, so each continue still
                                // moves on to the next key.
                                k++
                                val next = if (k < kfs.size) kfs[k] else lastHold + t
                                var span = (next - t).coerceAtLeast(1)
                                if (markerTint != null) {
                                    // The marker key's bar reaches the lane end plus two frames,
                                    // or the timeline length if that is shorter, at least 1 frame.
                                    span = (minOf(totalFrames, lastFrame + 2) - t).coerceAtLeast(1)
                                }
                                // The dragged key is drawn as a floating ghost below.
                                if (dragging && t == dragFrom) continue

                                // x is in frames, not pixels, so the fractional shifts below stay
                                // in frame units until left multiplies by frameW.
                                var x = t.toFloat()
                                val spanW = span * frameW
                                // Each bar is 4 px narrower than its span, leaving a 2 px gap on
                                // each side, and is at least 2 px wide.
                                var w = (spanW - 4f).coerceAtLeast(2f)
                                if (trimming) {
                                    if (t == trimFrame) {
                                        // The trimmed key follows the pointer but never becomes
                                        // narrower than 0.4 of a frame.
                                        w = ((spanW + trimDelta).coerceAtLeast(frameW * 0.4f) - 4f).coerceAtLeast(2f)
                                    } else if (t > trimFrame) {
                                        // Later keys shift with the trimmed hold.
                                        val trimKfs = keyframes[lay.index]
                                        // Hold of the key being trimmed, found the same way as
                                        // next above: the gap to the following key, or the
                                        // last-key hold.
                                        val origSpan = if (trimKfs != null) {
                                            val idx = trimKfs.indexOf(trimFrame)
                                            if (idx in trimKfs.indices && idx + 1 < trimKfs.size) {
                                                trimKfs[idx + 1] - trimKfs[idx]
                                            } else {
                                                vm.anim.lastFrameHold[lay.index] ?: 1
                                            }
                                        } else {
                                            1
                                        }
                                        val origW = origSpan * frameW
                                        val minW = frameW * 0.4f
                                        // Later keys move by the change in the trimmed key's
                                        // width, converted to frames. With origSpan 2, frame width
                                        // 30 and a delta of -45, the width goes from 60 to 15 px,
                                        // so later keys move -1.5 frames. A delta of -55 hits the
                                        // 12 px minimum and moves them -1.6 frames.
                                        x += ((origW + trimDelta).coerceAtLeast(minW) - origW)
                                            .coerceAtLeast(-origW + minW) / frameW
                                    }
                                } else if (dragging) {
                                    // Other keys of the dragged row slide by their animated
                                    // offsets, in frames, as the dragged key passes them.
                                    x += frameShiftAnims[t]?.value ?: 0f
                                }

                                // Fall back to the current layer when no track is selected.
                                val selTrack = if (vm.anim.selectedTrack >= 0) {
                                    vm.anim.selectedTrack
                                } else {
                                    vm.currentLayerIndex
                                }
                                // A marker bar counts as current across its whole stretched span,
                                // and a normal key across its hold.
                                val end = if (markerTint != null) t + span else next
                                // Highlighted only on the selected track, while the playhead lies
                                // in [t, end).
                                val isCurrent = lay.index == selTrack && currentTime >= t && currentTime < end
                                // Keys picked in multi-select mode take priority over every other
                                // fill below.
                                val isPicked = vm.anim.isMultiSelectMode && t in vm.anim.selectedFrames
                                val left = x * frameW + 2f
                                val top = y + 4f
                                // Bars leave 4 px above and below inside each row.
                                val h = rowPx - 8f
                                val fill = when {
                                    isPicked -> morandi.accent.copy(alpha = 0.38f)
                                    markerTint != null -> markerTint.copy(alpha = if (isCurrent) 0.52f else 0.34f)
                                    isCurrent -> morandi.subText.copy(alpha = 0.42f)
                                    else -> morandi.subText.copy(alpha = 0.3f)
                                }
                                drawRoundRectCompat(fill, Offset(left, top), Size(w, h))

                                val thumb = thumbnails[frameThumbKey(lay.index, t)]
                                if (showThumbnails && thumb != null) {
                                    // Thumbnails are sized for one frame cell and repeated once
                                    // per held frame. The cell is fitted to thumbAspect inside the
                                    // padding. With frame width 40, h 40 and padding 3, the box is
                                    // 30 by 34, and since 30 / 1.4 is about 21.4, it becomes 30 by
                                    // 21.4.
                                    val cellW = frameW - 4f
                                    val inset2 = thumbPad * 2f
                                    var tw = cellW - inset2
                                    var th = h - inset2
                                    val fitH = tw / thumbAspect
                                    if (fitH > th) tw = th * thumbAspect else th = fitH
                                    if (markerTint != null) {
                                        // A marker key shows a single thumbnail. A trimmed key
                                        // shows one per frame of its current, rounded width.
                                        span = 1
                                    } else if (trimming && t == trimFrame) {
                                        span = ((w + 4f) / frameW).roundToInt().coerceAtLeast(1)
                                    }
                                    for (c in 0 until span) {
                                        val cx = left + c * frameW
                                        // A copy is drawn only if at least 40% of its width starts
                                        // within the bar, so a bar shortened by trimming drops its
                                        // trailing copies.
                                        if (tw * 0.4f + cx <= left + w) {
                                            drawImage(
                                                image = thumb,
                                                dstOffset = IntOffset(
                                                    (cx + (cellW - tw) / 2f).roundToInt(),
                                                    (top + (h - th) / 2f).roundToInt()
                                                ),
                                                dstSize = IntSize(
                                                    tw.roundToInt().coerceAtLeast(1),
                                                    th.roundToInt().coerceAtLeast(1)
                                                ),
                                                filterQuality = FilterQuality.Medium
                                            )
                                        }
                                    }
                                }

                                // Picked keys get a solid outline, slightly thicker than the
                                // selection stroke. Current keys get an animated glow plus an
                                // inner outline.
                                if (isPicked) {
                                    drawRoundRect(
                                        color = morandi.accent,
                                        topLeft = Offset(left, top),
                                        size = Size(w, h),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                                        style = Stroke(selStrokePx * 1.2f)
                                    )
                                } else if (isCurrent) {
                                    val pop = selPop.value
                                    // With pop going from 0 to 1, the inner stroke grows from 0.8
                                    // to 1.4 times selStrokePx and the glow from 0.5 to 1.2 times
                                    // glowStrokePx, which gives the pop effect.
                                    val inner = selStrokePx * (0.6f * pop + 0.8f)
                                    drawRoundRect(
                                        color = morandi.accent.copy(alpha = pop * 0.2f + 0.12f),
                                        topLeft = Offset(left, top),
                                        size = Size(w, h),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                                        style = Stroke(glowStrokePx * (0.7f * pop + 0.5f))
                                    )
                                    // The inner outline is inset by half its stroke width, so the
                                    // stroke stays inside the bar.
                                    drawRoundRect(
                                        color = morandi.accent,
                                        topLeft = Offset(left + inner / 2f, top + inner / 2f),
                                        size = Size((w - inner).coerceAtLeast(1f), (h - inner).coerceAtLeast(1f)),
                                        cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                                        style = Stroke(inner)
                                    )
                                }

                                // Coloured tag bar along the top of the key.
                                val tag = vm.anim.keyframeTags[frameThumbKey(lay.index, t)] ?: 0
                                // A tag of 0 or less draws nothing. Tags 1 to 3 each have a
                                // colour. Any higher tag gets a transparent bar, so only the dark
                                // backing shows.
                                if (tag > 0) {
                                    val tagColor = when (tag) {
                                        1 -> Color(0xFFE55D42)
                                        2 -> Color(0xFF3F77B0)
                                        3 -> Color(0xFF4FA06B)
                                        else -> Color.Transparent
                                    }
                                    // The bar is pushed inside the selection outline when one is
                                    // drawn, so the outline does not cover it.
                                    val inset = if (!isCurrent && !isPicked) 2.5f else selStrokePx + 1.5f
                                    val barH = 3.5.dp.toPx()
                                    val barTop = top + inset
                                    val barLeft = left + inset + 1f
                                    // The bar spans the key's width minus the inset and 1 px on
                                    // each side, at least 1 px.
                                    val barW = (w - (inset + 1f) * 2f).coerceAtLeast(1f)
                                    drawRoundRect(
                                        color = Color.Black.copy(alpha = 0.35f),
                                        topLeft = Offset(barLeft - 0.5f, barTop - 0.5f),
                                        size = Size(barW + 1f, barH + 1f),
                                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
                                    )
                                    drawRoundRect(
                                        color = tagColor,
                                        topLeft = Offset(barLeft, barTop),
                                        size = Size(barW, barH),
                                        cornerRadius = CornerRadius(1.8.dp.toPx(), 1.8.dp.toPx())
                                    )
                                }

                                // Marker badge in the bottom-left corner, only when it fits.
                                if (markerTint != null) {
                                    // Badge text for the background marker layer, or the
                                    // foreground text for the other marker layer.
                                    val badge = if (lay.index == vm.anim.backgroundLayerIndex) {
                                        markerMetrics.first
                                    } else {
                                        markerMetrics.second
                                    }
                                    val inset = if (!isCurrent && !isPicked) 2.5f else selStrokePx + 1.5f
                                    val padX = 4.dp.toPx()
                                    val padY = 1.5.dp.toPx()
                                    val bw = badge.size.width + padX * 2f
                                    val bh = badge.size.height + padY * 2f
                                    val bx = left + inset + 1f
                                    // The badge is drawn only when it fits inside the bar's inner
                                    // width and height, so short or thin bars show no badge.
                                    if (bw <= w - (inset + 1f) * 2f && bh <= h - inset * 2f) {
                                        val by = top + h - inset - 1f - bh
                                        drawRoundRect(
                                            color = Color.Black.copy(alpha = 0.28f),
                                            topLeft = Offset(bx - 0.5f, by - 0.5f),
                                            size = Size(bw + 1f, bh + 1f),
                                            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                                        )
                                        drawRoundRect(
                                            color = markerTint,
                                            topLeft = Offset(bx, by),
                                            size = Size(bw, bh),
                                            cornerRadius = CornerRadius(2.6.dp.toPx(), 2.6.dp.toPx())
                                        )
                                        drawText(badge, topLeft = Offset(bx + padX, by + padY))
                                    }
                                }

                                // Trim handle on the right edge of the selected key.
                                if (!vm.anim.isPlaying && markerTint == null) {
                                    // Handles are hidden during playback and on marker rows. In
                                    // multi-select mode every picked key gets one; otherwise only
                                    // the current key does.
                                    if ((!vm.anim.isMultiSelectMode && isCurrent) ||
                                        (vm.anim.isMultiSelectMode && isPicked)
                                    ) {
                                        val hx = left + w - handleWPx / 2f
                                        // The handle is 52% of the key height, but never shorter
                                        // than 14 dp, and is centred vertically on the key's right
                                        // edge.
                                        val hh = (h * 0.52f).coerceAtLeast(with(ruler) { 14.dp.toPx() })
                                        val hy = top + (h - hh) / 2f
                                        drawRoundRect(
                                            color = morandi.accent,
                                            topLeft = Offset(hx, hy),
                                            size = Size(handleWPx, hh),
                                            cornerRadius = CornerRadius(handleRadiusPx, handleRadiusPx)
                                        )
                                        drawRoundRect(
                                            color = Color.White.copy(alpha = 0.9f),
                                            topLeft = Offset(hx + 0.5f, hy + 0.5f),
                                            size = Size(
                                                (handleWPx - 1f).coerceAtLeast(1f),
                                                (hh - 1f).coerceAtLeast(1f)
                                            ),
                                            cornerRadius = CornerRadius(handleRadiusPx, handleRadiusPx),
                                            style = Stroke(1f)
                                        )
                                    }
                                }
                            }

                            // Drop-target outline for the key being dragged.
                            if (dragging && frameDrag != null) {
                                // The drop outline takes the dragged key's original hold, the same
                                // way a normal key's span is found, so it previews how many frames
                                // the key will cover where it lands.
                                val dragKfs = keyframes[lay.index]
                                val hold = if (dragKfs != null) {
                                    val idx = dragKfs.indexOf(dragFrom)
                                    if (idx in dragKfs.indices && idx + 1 < dragKfs.size) {
                                        dragKfs[idx + 1] - dragKfs[idx]
                                    } else {
                                        vm.anim.lastFrameHold[lay.index] ?: 1
                                    }
                                } else {
                                    1
                                }
                                val dropSpan = hold.coerceAtLeast(1)
                                // dropTarget is in frames, so the outline snaps wherever the
                                // animation puts it and is sized like a normal bar.
                                val gx = dropTarget.value * frameW + 2f
                                val gw = (dropSpan * frameW - 4f).coerceAtLeast(2f)
                                val gy = y + 4f
                                val gh = rowPx - 8f
                                val lift = liftAnim.value.coerceIn(0f, 1f)
                                // The outline only appears once the key is visibly lifted, and
                                // fades in with the lift.
                                if (lift > 0.02f) {
                                    drawRoundRect(
                                        color = morandi.accent.copy(alpha = lift * 0.2f),
                                        topLeft = Offset(gx, gy),
                                        size = Size(gw, gh),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                                    )
                                    drawRoundRect(
                                        color = morandi.accent.copy(alpha = lift * 0.85f),
                                        topLeft = Offset(gx, gy),
                                        size = Size(gw, gh),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                                        style = Stroke(1.8f)
                                    )
                                }
                            }
                        }
                    }

                    // Playhead line through all rows.
                    val playX = currentTime * frameW + frameW / 2f
                    drawLine(
                        color = morandi.accent,
                        start = Offset(playX, 0f),
                        end = Offset(playX, contentH),
                        strokeWidth = 2f
                    )

                    // Floating ghost of the dragged key.
                    frameDrag?.let { drag ->
                        val rowIdx = visibleRows.indexOfFirst { it.index == drag.layer }
                        // The ghost is drawn only while its layer is one of the visible rows. A
                        // drag on a row hidden inside a collapsed group draws no ghost.
                        if (rowIdx >= 0) {
                            val from = drag.fromTime
                            val hold = vm.anim.lastFrameHold[drag.layer] ?: 1
                            // The hold is the gap to the next later key, or the last-key hold when
                            // the dragged key is the last one.
                            val next = keyframes[drag.layer]?.firstOrNull { it > from } ?: (from + hold)
                            val span = (next - from).coerceAtLeast(1)
                            val spanF = span.toFloat()
                            val baseW = (spanF * frameW - 4f).coerceAtLeast(2f)
                            val baseH = rowPx - 8f
                            val lift = liftAnim.value
                            // Lifting scales the ghost up by as much as 6%.
                            val scale = 0.06f * lift + 1f
                            val gw = baseW * scale
                            val gh = baseH * scale
                            // dx is in pixels: the live pointer travel while dragging, then the
                            // settle animation after release.
                            val dx = if (dragSettling) dragSettle.value else dragDeltaPx
                            // The ghost rises by up to 4 dp with the lift, and the size growth is
                            // split evenly on both sides so it scales about its centre.
                            val gy = rowIdx * rowPx + 4f - 4.dp.toPx() * lift - (gh - baseH) / 2f
                            val gx = from * frameW + 2f + dx - (gw - baseW) / 2f
                            // The drop shadow is offset down and right in proportion to the lift,
                            // and appears only when the lift is above 0.05.
                            if (lift > 0.05f) {
                                drawRoundRect(
                                    color = Color.Black.copy(alpha = 0.25f * lift),
                                    topLeft = Offset(gx + 2.dp.toPx() * lift, gy + 4.dp.toPx() * lift),
                                    size = Size(gw, gh),
                                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                                )
                            }
                            drawRoundRect(
                                color = morandi.subText.copy(alpha = 0.45f),
                                topLeft = Offset(gx, gy),
                                size = Size(gw, gh),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                            )
                            drawRoundRect(
                                color = morandi.accent,
                                topLeft = Offset(gx, gy),
                                size = Size(gw, gh),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                                style = Stroke(selStrokePx * (lift * 0.3f + 1f))
                            )
                            // Uses the bitmap captured for the drag when there is one, and
                            // otherwise the cached thumbnail of the source key.
                            val thumb = drag.thumbBitmap ?: thumbnails[frameThumbKey(drag.layer, from)]
                            if (showThumbnails && thumb != null) {
                                val inset2 = thumbPad * 2f
                                var tw = frameW - 4f - inset2
                                var th = baseH - inset2
                                val fitH = tw / thumbAspect
                                if (fitH > th) tw = th * thumbAspect else th = fitH
                                val stw = tw * scale
                                val sth = th * scale
                                // One scaled thumbnail per held frame, each centred in its scaled
                                // share of the ghost width.
                                for (c in 0 until span) {
                                    drawImage(
                                        image = thumb,
                                        dstOffset = IntOffset(
                                            (gx + c * frameW * scale + (gw / spanF - stw) / 2f).roundToInt(),
                                            (gy + (gh - sth) / 2f).roundToInt()
                                        ),
                                        dstSize = IntSize(
                                            stw.roundToInt().coerceAtLeast(1),
                                            sth.roundToInt().coerceAtLeast(1)
                                        ),
                                        filterQuality = FilterQuality.Medium
                                    )
                                }
                            }
                        }
                    }

                    // Span tooltip while trimming a hold.
                    trimDrag?.let { trim ->
                        val rowIdx = visibleRows.indexOfFirst { it.index == trim.layer }
                        if (rowIdx >= 0) {
                            val delta = if (trimSettling) trimSettle.value else dragDeltaPx
                            // Span shown in the tooltip: the original hold plus the pointer travel
                            // rounded to whole frames, at least 1. With origSpan 3, a delta of 50
                            // and frame width 30, 50 / 30 rounds to 2, giving 5.
                            val newSpan = (trim.origSpan + (delta / frameW).roundToInt()).coerceAtLeast(1)
                            // The same count is passed for both format arguments of the string
                            // resource.
                            val tip = ctx.getString(R.string.timeline_span_tip, newSpan, newSpan)
                            val tipLayout = rowMeasurer.measure(
                                tip,
                                TextStyle(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            )
                            val tipW = tipLayout.size.width + 16f
                            val tipH = tipLayout.size.height + 8f
                            val trimW = (trim.origSpan * frameW + delta).coerceAtLeast(frameW * 0.4f)
                            // The tip is centred on the trimmed key's current right edge, using
                            // the same 0.4-frame minimum width as the bar.
                            val tipX = trim.frameTime * frameW + trimW - tipW / 2f
                            var tipY = rowIdx * rowPx - tipH - 6f
                            // Flip below the row when the tip would leave the top edge.
                            if (tipY < scrollY) {
                                // Content y is compared with scrollY because the translate makes
                                // scrollY the top of the viewport.
                                tipY = (rowIdx + 1) * rowPx + 6f
                            }
                            drawRoundRect(
                                color = morandi.panelHi.copy(alpha = 0.96f),
                                topLeft = Offset(tipX, tipY),
                                size = Size(tipW, tipH),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                            )
                            drawRoundRect(
                                color = morandi.accent.copy(alpha = 0.8f),
                                topLeft = Offset(tipX, tipY),
                                size = Size(tipW, tipH),
                                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                                style = Stroke(1.2f)
                            )
                            drawText(tipLayout, topLeft = Offset(tipX + 8f, tipY + 4f))
                        }
                    }
                }
            }

            // Header column: pinned left, scrolled vertically only.
            if (visibleRows.isNotEmpty()) {
                // The header is clipped to its column and only translated vertically, so it stays
                // pinned while the lane scrolls sideways.
                clipRect(left = 0f, top = 0f, right = trackHeaderW_px, bottom = size.height) {
                    translate(left = 0f, top = -scrollY) {
                        val firstRow = (scrollY / rowPx).toInt().coerceAtLeast(0)
                        // Uses the same row window as the lane, so header and lane rows line up at
                        // every scroll offset.
                        val lastRow = ((scrollY + size.height) / rowPx).toInt().coerceAtMost(visibleRows.size - 1)
                        for (rowIdx in firstRow..lastRow) {
                            val lay = visibleRows[rowIdx]
                            val y = rowIdx * rowPx
                            val cy = rowPx / 2f + y
                            // Chevron for collapsed groups.
                            if (lay.isGroup && lay.name in vm.anim.timelineCollapsedGroups) {
                                // A small right-pointing triangle near the header's right edge, 4
                                // dp tall each way from the row centre, marks a group whose name
                                // is in the collapsed set.
                                val ax = trackHeaderW_px - 7.dp.toPx()
                                val ah = 4.dp.toPx()
                                val path = Path()
                                val half = ah * 0.5f
                                val bx = ax - half
                                path.moveTo(bx, cy - ah)
                                path.lineTo(ax + half, cy)
                                path.lineTo(bx, ah + cy)
                                path.close()
                                drawPath(path, morandi.accent)
                            }
                            val markerTint = markerColorOf(vm, lay.index)
                            // Marker layers get a 3 dp stripe on the header's right edge in their
                            // marker colour.
                            if (markerTint != null) {
                                val stripeW = 3.dp.toPx()
                                drawRoundRect(
                                    color = markerTint,
                                    topLeft = Offset(trackHeaderW_px - stripeW, y + 3f),
                                    size = Size(stripeW, (rowPx - 6f).coerceAtLeast(1f)),
                                    cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx())
                                )
                            }
                            // Hidden layers get a square backdrop, iconY wide, centred in the eye
                            // slot behind the crossed eye.
                            if (!lay.visible) {
                                drawRoundRect(
                                    color = morandi.panel.copy(alpha = 0.7f),
                                    topLeft = Offset(padding + (calibratedSize - iconY) / 2f, cy - iconY / 2f),
                                    size = Size(iconY, iconY),
                                    cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx())
                                )
                            }
                            // The icon is drawn through the painter at calibratedGap size, centred
                            // in the eye slot and tinted per visibility.
                            val painter = if (lay.visible) eyeOpen else eyeCrossed
                            val tint = if (lay.visible) morandi.icon else morandi.subText.copy(alpha = 0.45f)
                            translate(
                                left = padding + (calibratedSize - calibratedGap) / 2f,
                                top = cy - calibratedGap / 2f
                            ) {
                                with(painter) {
                                    draw(
                                        size = Size(calibratedGap, calibratedGap),
                                        colorFilter = ColorFilter.tint(tint)
                                    )
                                }
                            }
                            // Names are only drawn when rows are taller than 40 px. Shorter rows
                            // show just the eye and the stripes.
                            if (rowPx > 40f) {
                                measuredNames[lay.index]?.let { txt ->
                                    val nameColor = if (lay.index == vm.currentLayerIndex) {
                                        morandi.accent
                                    } else {
                                        morandi.text
                                    }
                                    // The pre-measured layout is centred vertically on the row.
                                    // The current layer's name uses the accent colour.
                                    drawText(txt, nameColor, Offset(nameX, cy - txt.size.height / 2f))
                                }
                            }
                        }
                    }
                }
            }

            // Records a timing tick each time the track area is drawn.
            PerfTrace.tickNanos("timeline.draw", SystemClock.elapsedRealtimeNanos())
        }

        // Menu overlays — mounted at the same scope as the Canvas so popups
        // anchor to the full track area.
        frameMenu?.let { menu ->
            FrameMenuPopup(
                menu,
                vm,
                timelineViewportWidthPx,
                timelineBarOriginY,
                rowPx,
                hapticState.value
            ) { frameMenu = null }
        }
        // Each popup is shown while its state is non-null, and its dismiss callback clears that
        // state to close it.
        trackMenu?.let { menu ->
            TrackMenuPopup(
                menu,
                vm,
                timelineViewportWidthPx,
                timelineBarOriginY,
                rowPx
            ) { trackMenu = null }
        }
    }
}
