/*
 * Turns touches on the timeline track area into layer, frame and trim actions, and maps screen
 * positions to track rows and frames. The pointer handler reads the touch slop and long-press
 * timeout, then hands all live states, animatables and menu and drag holders to
 * TimelineTrackGestures and runs its track(). The companion helpers take State holders and the
 * model as parameters and read them at call time. They work in content space: y plus vertical
 * scroll gives the row, and x minus the header width plus horizontal scroll gives the frame.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationSeek
import com.ralvalor.paint.core.animationToggleFrameSelection
import com.ralvalor.paint.core.setCurrentLayer
import com.ralvalor.paint.core.toggleLayerVisible

import kotlinx.coroutines.CoroutineScope

/** Pointer input handler for the timeline track area, together with its
 *  non-@Composable hit-test and tap helpers. */
class TimelineTrackAreaGestureHandler(
    private val liveScrollY: State<Float>,
    private val liveMaxScrollY: State<Float>,
    private val vm: PaintViewModel,
    private val coroutineScope: CoroutineScope,
    private val liveHaptics: State<HapticFeedback>,
    private val liveLayers: State<List<PaintViewModel.LayerUiState>>,
    private val liveRowPx: State<Float>,
    private val liveHeaderW: State<Float>,
    private val thumbImages: Map<Long, ImageBitmap>,
    private val blockAnimOffsets: Map<Int, Animatable<Float, AnimationVector1D>>,
    private val gapAnimFrame: Animatable<Float, AnimationVector1D>,
    private val onScrollYChange: (Float) -> Unit,
    private val frameMenu: MutableState<FrameMenuState?>,
    private val trackMenu: MutableState<TrackMenuState?>,
    private val trimTouchRadius: Float,
    private val trimOverflowRightPx: Float,
    private val headPadPx: Float,
    private val eyeZonePx: Float,
    private val trimDrag: MutableState<TrimDragState?>,
    private val dragDx: MutableFloatState,
    private val isSnappingTrim: MutableState<Boolean>,
    private val trimSnapDx: Animatable<Float, AnimationVector1D>,
    private val isDropping: MutableState<Boolean>,
    private val frameDrag: MutableState<FrameDragState?>,
    private val dragLift: Animatable<Float, AnimationVector1D>,
    private val dragGhostDx: Animatable<Float, AnimationVector1D>
) : PointerInputEventHandler {

    /**
     * Slop and timeout are read once when the pointer coroutine starts. The States themselves go
     * to the gesture code, so it sees current values on every event.
     */
    override suspend fun PointerInputScope.invoke() {
        val liveA = liveScrollY
        val liveM = liveMaxScrollY
        val touchSlop = viewConfiguration.touchSlop
        val longPressTimeout = viewConfiguration.longPressTimeoutMillis
        // All gesture handling runs inside this single pointer event scope, and the handler
        // returns only when track() returns.
        awaitPointerEventScope {
            // The vertical scroll state is passed as liveAcc and its change callback as
            // onScrollAccChange.
            with(TimelineTrackGestures(
                longPressTimeoutMillis = longPressTimeout,
                vm = vm, cs = coroutineScope, haptics = liveHaptics, liveLayers = liveLayers,
                liveRowPx = liveRowPx, liveHeaderW = liveHeaderW, liveAcc = liveA,
                touchSlop = touchSlop, thumbImages = thumbImages, blockAnimOffsets = blockAnimOffsets,
                gapAnimFrame = gapAnimFrame, liveMaxScrollY = liveM, onScrollAccChange = onScrollYChange,
                frameMenu = frameMenu, trackMenu = trackMenu, trimTouchRadius = trimTouchRadius,
                trimOverflowRightPx = trimOverflowRightPx,
                headPadPx = headPadPx, eyeZonePx = eyeZonePx,
                trimDrag = trimDrag, dragDx = dragDx, isSnappingTrim = isSnappingTrim,
                trimSnapDx = trimSnapDx, isDropping = isDropping,
                frameDrag = frameDrag, dragLift = dragLift, dragGhostDx = dragGhostDx
            )) { track() }
        }
    }

    companion object {
        /** Non-@Composable hit test on the frame area.
         *  Returns (layerIndex, frameIndex, insideKeyframeBlock); when the tap lands inside a
         *  keyframe block the frame index is that block's start. Null for the header or outside any row. */
        fun hitTest(
            layers: State<List<PaintViewModel.LayerUiState>>,
            rowPx: State<Float>, headerW: State<Float>, scrollY: State<Float>,
            model: PaintViewModel, x: Float, y: Float
        ): Triple<Int, Int, Boolean>? {
            // Each State is read once, so the whole test uses one consistent layer list, row
            // height and header width.
            val l = layers.value; val rp = rowPx.value; val hw = headerW.value
            // For example, y 30 with scroll 90 and row height 40 gives row (30+90)/40 = 3.
            val row = ((y + scrollY.value) / rp).toInt()
            if (row < 0 || row >= l.size) return null
            // The header column gives null even on a valid row.
            if (x < hw) return null
            // The row position and the layer's own index can differ, and every model lookup uses
            // the layer's index.
            val idx = l[row].index
            // For example, scroll 100, x 260, header 60 and frame width 50 give (100+200)/50 =
            // frame 6.
            val frame = ((model.anim.scrollPx + x - hw) / model.anim.frameWidthPx).toInt()
            // Find the keyframe block covering the frame; the last block lasts lastFrameHold frames
            val sortedKfs: List<Int> = model.anim.keyframeCache[idx] ?: emptyList()
            // resolved tracks the start of the last keyframe at or before frame. hitCovers is set
            // only when frame lies inside a block.
            val n: Int = sortedKfs.size; var ki = 0; var hitCovers = false; var resolved = -1
            // Each block runs from its keyframe to the next one, and the walk stops at the first
            // block that covers the frame. For example, keyframes [0, 4] with hold 2: frame 5 lies
            // in [4, 6) and resolves to 4, while frame 7 covers nothing.
            while (ki < n) { val kf: Int = sortedKfs[ki]; val ke: Int = if (ki + 1 < n) sortedKfs[ki + 1] else { val hold: Int = model.anim.lastFrameHold[idx] ?: 1; kf + hold }; if (kf <= frame && frame < ke) { hitCovers = true; resolved = kf; break }; if (kf <= frame) resolved = kf; ki++ }
            val cd = markerColorOf(model, idx)
            val hitRepeatGhost: Boolean = cd != null
            // When markerColorOf is non-null for the layer, the raw frame is returned without
            // block snapping.
            if (hitRepeatGhost) return Triple(idx, frame, false)
            // Gaps and frames past the last block keep the raw frame and report false.
            return if (hitCovers) Triple(idx, resolved, true) else Triple(idx, frame, false)
        }

        /** Non-@Composable trim handle hit test.
         *  Returns null if no handle at (x, y) for the current layer's keyframe block. */
        fun hitTestTrimHandle(
            model: PaintViewModel, layers: State<List<PaintViewModel.LayerUiState>>,
            rowPx: State<Float>, headerW: State<Float>, scrollY: State<Float>,
            touchRadius: Float,
            overflowRightPx: Float, x: Float, y: Float
        ): TrimDragState? {
            // No trim handle can be grabbed during playback.
            if (model.anim.isPlaying) return null
            val l = layers.value; val rp = rowPx.value; val hw = headerW.value
            val row = ((y + scrollY.value) / rp).toInt()
            if (row < 0 || row >= l.size) return null
            val idx = l[row].index
            // Layers for which markerColorOf is non-null never show trim handles.
            if (markerColorOf(model, idx) != null) return null
            // A track picked by a frame-area tap wins. A negative selectedTrack falls back to the
            // current layer.
            val currentLayer = if (model.anim.selectedTrack >= 0) model.anim.selectedTrack else model.currentLayerIndex
            if (idx != currentLayer) return null
            val rawKfs: List<Int> = model.anim.keyframeCache[idx] ?: emptyList()
            if (rawKfs.isEmpty()) return null
            val time = model.anim.currentTime
            val n = rawKfs.size; var i = 0
            while (i < n) {
                val kf: Int = rawKfs[i]; val ke: Int = if (i + 1 < n) rawKfs[i + 1] else (model.anim.lastFrameHold[idx] ?: 1) + kf
                // In multi-select, every block whose start frame is selected has a handle.
                // Otherwise only the block that contains the playhead has one.
                val sel = if (model.anim.isMultiSelectMode) model.anim.selectedFrames.contains(kf) else time in kf until ke
                if (sel) {
                    // The hold is at least 1, so the handle never sits on the block's start.
                    val curHold = (ke - kf).coerceAtLeast(1)
                    // This is the block's right edge in screen x. For example, kf 4, hold 2, frame
                    // width 50, header 60 and scroll 100 give 6*50+60-100 = 260.
                    val handleX =
                            (kf + curHold) * model.anim.frameWidthPx + hw - model.anim.scrollPx
                    // The touch zone extends touchRadius to the left but overflowRightPx to the
                    // right. Only x is checked here, because y only picked the row.
                    if (x in (handleX - touchRadius)..(handleX + overflowRightPx)) {
                        // The first matching block wins. The state holds the layer index, block
                        // start and current hold for the drag.
                        return TrimDragState(idx, kf, curHold)
                    }
                }
                i++
            }
            return null
        }

        /** Non-@Composable single-tap hit test + action.
         *  Header zone: eye toggle or layer selection. Frame zone: select the track and seek,
         *  or toggle the frame selection in multi-select. */
        fun doTap(
            layers: State<List<PaintViewModel.LayerUiState>>,
            rowPx: State<Float>, headerW: State<Float>, scrollY: State<Float>,
            headPadPx: Float, eyeZonePx: Float,
            model: PaintViewModel, x: Float, y: Float
        ) {
            // The row is not bounds-checked here; each branch checks it itself.
            val l = layers.value; val rp = rowPx.value; val hw = headerW.value
            val row = ((y + scrollY.value) / rp).toInt()
            if (x < hw) {
                if (row in l.indices) {
                    val layer = l[row]
                    // Taps left of headPadPx + eyeZonePx toggle visibility. The rest of the header
                    // selects the layer.
                    if (x < headPadPx + eyeZonePx) {
                        toggleLayerVisible(model, layer.index)
                    } else {
                        setCurrentLayer(model, layer.index)
                    }
                }
            } else {
                var clickFrame = ((model.anim.scrollPx + x - hw) / model.anim.frameWidthPx).toInt()
                // A tap outside every row skips track selection and only seeks.
                if (row in l.indices) {
                    val layerIdx = l[row].index
                    setCurrentLayer(model, layerIdx)

                    // Record user intent: which track this tap explicitly selected
                    model.anim.selectedTrack = layerIdx

                    if (model.anim.isMultiSelectMode) {
                        // Snap to the start of the keyframe block under the tap
                        val raw = (model.anim.keyframeCache[layerIdx] ?: emptyList())
                        var actualStart = -1
                        // The break assumes ascending keyframes. For example, keyframes [0, 4, 9]
                        // with a tap at 6 snap to 4. A tap before the first keyframe keeps the raw
                        // frame.
                        for (kf in raw) { if (kf <= clickFrame) actualStart = kf else break }
                        if (actualStart >= 0) clickFrame = actualStart
                        // Multi-select mode: toggle keyframe selection state, seek to it
                        animationToggleFrameSelection(model, clickFrame)
                        animationSeek(model, clickFrame)
                        // Returning here keeps the seek below from running a second time.
                        return
                    }
                }
                // Normal mode: just seek to time
                animationSeek(model, clickFrame)
            }
        }
    }
}
