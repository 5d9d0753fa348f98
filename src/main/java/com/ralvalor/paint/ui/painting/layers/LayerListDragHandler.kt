/*
 * Watches every pointer event over the layer list in the Initial pass and handles it in one of two
 * modes. While draggedRowIndex reports a dragged row, the first change's moves are consumed,
 * shifted by the list offsets and fed to updateDragPos, and its release hands the shared drag
 * states to endDrag. Otherwise it watches for two pressed pointers closing vertically and, past a
 * threshold, merges the upper touched layer down. The MutableState fields are shared with the list
 * composable, and this class touches them only through the helper functions.
 */
package com.ralvalor.paint.ui.painting.layers

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.mergeDown
import com.ralvalor.paint.model.LayerNodeType

/**
 * 图层列表指针处理：`pointerInput { awaitPointerEventScope { ... } }` ——
 * `Initial` pass 监听手势，拖排时直接 consume change 并更新拖拽位置；
 * 未拖排时检测双指捏合，触发「向下合并」。
 */
internal class LayerListDragHandler(
    private val displayList: List<PaintViewModel.LayerUiState>,
    private val rowPx: Int,
    private val vm: PaintViewModel,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val pinchMergedMsg: String,
    private val draggingFrom: MutableIntState,
    private val displayRows: List<PaintViewModel.LayerUiState>,
    private val density: Density,
    private val collapsedGroupNames: Set<String>,
    private val listState: LazyListState,
    private val rowBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    private val dragTargetIdx: MutableIntState,
    private val dragOver: MutableState<Pair<Int, DropMode>?>,
    private val dragFingerX: MutableFloatState,
    private val listLeft: MutableFloatState,
    private val dragFingerY: MutableFloatState,
    private val listTop: MutableFloatState,
    private val dragStartX: MutableFloatState,
    private val previewDropIdx: MutableIntState,
    private val dragStartY: MutableFloatState,
    private val listWidth: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * The loop has no break, so it runs until the pointerInput coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Pinch state lives across events of this loop, and a zero start distance means no
            // pinch is armed.
            var pinchStartDistance = 0f
            var pinchFired = false
            var pinchLastFireTime = 0L
            var pinchTopIdxStart = -1
            var pinchBottomIdxStart = -1
            while (true) {
                // The Initial pass delivers the event here before the row children see it, so
                // consuming it below takes effect ahead of them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val dragging = draggedRowIndex(draggingFrom)
                if (dragging >= 0) {
                    // A non-negative drag index means dragging. Only the first change drives the
                    // drag, and an event without changes is skipped.
                    val change = event.changes.firstOrNull() ?: continue
                    // A release counts even if another handler consumed the change, so a drag
                    // still ends when the finger lifts.
                    if (change.changedToUpIgnoreConsumed()) {
                        endDrag(
                            vm = vm,
                            displayRows = displayRows,
                            density = this@LayerListDragHandler.density,
                            collapsedGroupNames = collapsedGroupNames,
                            listState = listState,
                            rowBounds = rowBounds,
                            rowPx = rowPx,
                            draggingFrom = draggingFrom,
                            dragTargetIdx = dragTargetIdx,
                            dragOver = dragOver,
                            dragFingerX = dragFingerX,
                            listLeft = listLeft,
                            dragFingerY = dragFingerY,
                            listTop = listTop,
                            dragStartX = dragStartX,
                            previewDropIdx = previewDropIdx,
                            dragStartY = dragStartY,
                        )
                    } else {
                        // Consumed so that descendant handlers checking consumption see this move
                        // as handled.
                        change.consume()
                        // change.position is local to this node, and the offsets from listLeftPx
                        // and listTopPx move it into the coordinates updateDragPos receives as fx
                        // and fy.
                        val fx = listLeftPx(listLeft) + change.position.x
                        val fy = listTopPx(listTop) + change.position.y
                        updateDragPos(
                            displayList = displayList,
                            vm = vm,
                            density = this@LayerListDragHandler.density,
                            listState = listState,
                            rowPx = rowPx,
                            rowBounds = rowBounds,
                            displayRows = displayRows,
                            draggingFrom = draggingFrom,
                            dragFingerX = dragFingerX,
                            dragFingerY = dragFingerY,
                            listLeft = listLeft,
                            listWidth = listWidth,
                            dragOver = dragOver,
                            dragTargetIdx = dragTargetIdx,
                            listTop = listTop,
                            previewDropIdx = previewDropIdx,
                            fx = fx,
                            fy = fy,
                        )
                    }
                } else {
                    // 双指捏合检测
                    val pressed = event.changes.filter { it.pressed }
                    val now = System.currentTimeMillis()
                    if (pressed.size == 2) {
                        val a = pressed[0]
                        val b = pressed[1]
                        // Only vertical separation counts, so sideways finger movement neither
                        // arms nor fires a pinch.
                        val dy = kotlin.math.abs(a.position.y - b.position.y)
                        // If both fingers start at the same y, dy is 0, nothing stays armed, and
                        // the start is taken again on the next event.
                        if (pinchStartDistance == 0f) {
                            if (displayList.isNotEmpty()) {
                                val maxIdxStart = (displayList.size - 1).coerceAtLeast(0)
                                // Rows are assumed to be rowPx tall. With rowPx = 120 and y = 250,
                                // unscrolled, this gives row 2, clamped to the last row.
                                val scrollPx = listState.firstVisibleItemIndex * rowPx + listState.firstVisibleItemScrollOffset
                                // The start rows are fixed here and not updated while the fingers
                                // move, so the merge target is where the fingers first landed.
                                pinchTopIdxStart = ((a.position.y + scrollPx) / rowPx).toInt().coerceIn(0, maxIdxStart)
                                pinchBottomIdxStart = ((b.position.y + scrollPx) / rowPx).toInt().coerceIn(0, maxIdxStart)
                                pinchStartDistance = dy
                            }
                        } else {
                            // After firing, nothing more happens until every finger lifts. The
                            // cooldown also spans separate pinches because pinchLastFireTime is
                            // never reset.
                            if (pinchFired || now - pinchLastFireTime <= 1200L) continue
                            // The pinch fires once the gap shrinks by more than 48 dp. At density
                            // 3 that is 144 px, so a start gap of 400 px must drop below 256 px.
                            val distanceExceeds = (pinchStartDistance - dy) > 48.dp.toPx()
                            if (!distanceExceeds) continue
                            // pressed[0] need not be the upper finger, so the two start rows are
                            // sorted into top and bottom.
                            val topIdxNow = minOf(pinchTopIdxStart, pinchBottomIdxStart)
                            val bottomIdxNow = maxOf(pinchTopIdxStart, pinchBottomIdxStart)
                            if (topIdxNow >= bottomIdxNow) continue
                            if (topIdxNow < 0 || topIdxNow >= displayList.size) continue
                            // mergeDown receives the upper touched row's layer index, not its row
                            // position.
                            val topLayer = displayList[topIdxNow]
                            // 背景层（index 0 /「背景」/「Background」忽略大小写）不参与捏合合并；
                            // 滤镜图层（nodeType == 3）只提示不可合并。
                            val targetIsBackground =
                                topLayer.index == 0 ||
                                    topLayer.name == "背景" ||
                                    topLayer.name.equals("Background", ignoreCase = true)
                            val targetIsFilter = topLayer.nodeType == LayerNodeType.ADJUSTMENT
                            // A background target skips without setting pinchFired or showing a
                            // toast, so the checks repeat on every later event of the same pinch.
                            if (targetIsBackground) continue
                            // A filter target still consumes both pointers and counts as a firing,
                            // but it only shows a toast.
                            if (targetIsFilter) {
                                a.consume()
                                b.consume()
                                vm.showActionToast(
                                    context.getString(com.ralvalor.paint.R.string.layer_toast_filter_cannot_merge),
                                    com.ralvalor.paint.R.drawable.ic_image_adjust,
                                )
                            } else {
                                a.consume()
                                b.consume()
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                mergeDown(vm, topLayer.index)
                                vm.showActionToast(pinchMergedMsg, com.ralvalor.paint.R.drawable.ic_merge_down)
                            }
                            // Both outcomes start the cooldown and lock the pinch until all
                            // fingers lift.
                            pinchLastFireTime = now
                            pinchFired = true
                        }
                    } else if (pressed.isEmpty()) {
                        // Only a full lift resets this state, so one or three pointers leave it
                        // unchanged. The stored start rows remain but are overwritten the next
                        // time the pinch arms.
                        pinchStartDistance = 0f
                        pinchFired = false
                    }
                }
            }
        }
    }
}
