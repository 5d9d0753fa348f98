package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.frameThumbKey
import com.ralvalor.paint.model.TimelineDragLayout
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The track area's gestures, one per press: a tap selects/seeks (see
 * [TimelineTrackAreaGestureHandler.doTap]); a drag on the trim handle changes the block's span; a
 * long press opens the track menu on a header or the frame menu on a cell, and on a keyframe block
 * moving on after it drags the block to another slot; a sideways drag scrolls the frames. Vertical
 * drags are left to the row scroll.
 */
internal class TimelineTrackGestures(
    private val longPressTimeoutMillis: Long,
    private val vm: PaintViewModel,
    private val cs: CoroutineScope,
    private val haptics: State<HapticFeedback>,
    private val liveLayers: State<List<PaintViewModel.LayerUiState>>,
    private val liveRowPx: State<Float>,
    private val liveHeaderW: State<Float>,
    private val liveAcc: State<Float>,
    private val touchSlop: Float,
    private val thumbImages: Map<Long, ImageBitmap>,
    private val blockAnimOffsets: Map<Int, Animatable<Float, AnimationVector1D>>,
    private val gapAnimFrame: Animatable<Float, AnimationVector1D>,
    private val liveMaxScrollY: State<Float>,
    private val onScrollAccChange: (Float) -> Unit,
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
    private val dragGhostDx: Animatable<Float, AnimationVector1D>,
) {

    suspend fun AwaitPointerEventScope.track() {
        while (true) {
            val down = awaitFirstDown(requireUnconsumed = false)
            val x = down.position.x
            val y = down.position.y
            // Trim handle first: it sits on a block's right edge, over the block's own cells.
            val td = TimelineTrackAreaGestureHandler.hitTestTrimHandle(
                vm, liveLayers, liveRowPx, liveHeaderW, liveAcc, trimTouchRadius, trimOverflowRightPx, x, y,
            )
            if (td != null && !isSnappingTrim.value && !isDropping.value) {
                trimDrag.value = td
                dragDx.floatValue = 0f
                val dx = followHorizontal(down.id)
                val frameW = vm.anim.frameWidthPx
                val finalSpan = (td.origSpan + (dx / frameW).roundToInt()).coerceAtLeast(1)
                isSnappingTrim.value = true
                cs.launch {
                    timelineTrackSnapFinish(
                        trimSnapDx, (finalSpan - td.origSpan) * frameW, finalSpan, td, vm,
                        finalSpan - td.origSpan, dragDx, trimDrag, isSnappingTrim,
                    )
                }
                continue
            }
            val moveX = Ref.FloatRef()
            val moveY = Ref.FloatRef()
            // null: held past the long-press time without moving; 0 released (a tap); 1 moved; 2 a second finger.
            val phase = withTimeoutOrNull(longPressTimeoutMillis) { DragPhaseDetector(moveX, moveY, touchSlop, down).run { invoke() } }
            when (phase) {
                0 -> TimelineTrackAreaGestureHandler.doTap(liveLayers, liveRowPx, liveHeaderW, liveAcc, headPadPx, eyeZonePx, vm, x, y)
                null -> longPress(down.id, x, y)
                1 -> if (abs(moveX.element) > abs(moveY.element)) scrollFrames(down.id)
                else -> Unit
            }
        }
    }

    /** Follows pointer [id] until it lifts; returns its horizontal travel, kept in [dragDx]. */
    private suspend fun AwaitPointerEventScope.followHorizontal(id: androidx.compose.ui.input.pointer.PointerId): Float {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            if (!change.pressed) break
            dragDx.floatValue += change.positionChange().x
            change.consume()
        }
        return dragDx.floatValue
    }

    /** A sideways drag scrolls the frames (not before frame 0) until pointer [id] lifts. */
    private suspend fun AwaitPointerEventScope.scrollFrames(id: androidx.compose.ui.input.pointer.PointerId) {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            if (!change.pressed) break
            vm.anim.scrollPx = (vm.anim.scrollPx - change.positionChange().x).coerceAtLeast(0f)
            change.consume()
        }
    }

    private suspend fun AwaitPointerEventScope.longPress(id: androidx.compose.ui.input.pointer.PointerId, x: Float, y: Float) {
        haptics.value.performHapticFeedback(HapticFeedbackType.LongPress)
        val rows = liveLayers.value
        val row = ((y + liveAcc.value) / liveRowPx.value).toInt()
        if (row !in rows.indices) return
        if (x < liveHeaderW.value) {
            trackMenu.value = TrackMenuState(rows[row].index, rows[row].name, x, y)
            return
        }
        val (layer, time, onBlock) = TimelineTrackAreaGestureHandler.hitTest(
            liveLayers, liveRowPx, liveHeaderW, liveAcc, vm, x, y,
        ) ?: return
        if (!onBlock || vm.anim.isPlaying || isDropping.value) {
            frameMenu.value = FrameMenuState(layer, time, onBlock, x, y)
            return
        }
        // Held on a block: it lifts; moving on drags it, letting go in place opens the menu.
        val drag = FrameDragState(layer, time, thumbImages[frameThumbKey(layer, time)])
        val keys = vm.anim.keyframeCache[layer].orEmpty()
        frameDrag.value = drag
        dragDx.floatValue = 0f
        cs.launch { timelineTrackDragLift(dragLift, gapAnimFrame, TimelineDragLayout(time.toFloat(), keys.indexOf(time))) }
        val dx = followHorizontal(id)
        val frameW = vm.anim.frameWidthPx
        if (abs(dx) < touchSlop) {
            frameDrag.value = null
            cs.launch { timelineTrackDragRelease(dragLift) }
            frameMenu.value = FrameMenuState(layer, time, true, x, y)
            return
        }
        // The slot is the place of the keyframe nearest the drop frame.
        val dropFrame = time + dx / frameW
        val slot = keys.indices.minByOrNull { abs(keys[it] - dropFrame) } ?: -1
        val target = if (slot >= 0) keys[slot] else time
        val layout = TimelineDragLayout(target.toFloat(), if (slot == keys.indexOf(time)) -1 else slot)
        @Suppress("UNCHECKED_CAST")
        val offsets = blockAnimOffsets as MutableMap<Int, Animatable<Float, AnimationVector1D>>
        cs.launch {
            gapAnimFrame.snapTo(layout.targetStartFrame)
            TimelineDropSequence(
                dragGhostDx, (target - time) * frameW, layout, vm, drag, offsets, dragDx, isDropping, dragLift, frameDrag,
            ).invoke(this)
        }
    }
}
