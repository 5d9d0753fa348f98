/*
 * Handles each pointer move of a preset drag, for the grid and for the vertical list. Both
 * handlers add the drag deltas to a finger position held in shared Compose state. From it they
 * derive a floating item position clamped inside the viewport and turn nearness to the top or
 * bottom edge into a signed auto-scroll speed, then pass the state to the matching reorder check.
 * They need a drag-start step to have seeded the finger position, the grab offset inside the item
 * and, for the grid, the card size. The speed is only stored here; these handlers do not scroll
 * anything themselves.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import com.ralvalor.paint.core.PaintViewModel
import androidx.compose.foundation.lazy.LazyListState

/**
 * Holds every grid drag state by reference, so each call reads and writes the same values that the
 * drag-start action filled in.
 */
internal class PresetDragMoveAction(
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val presetGridFingerXInViewport: MutableFloatState,
    private val presetGridFingerYInViewport: MutableFloatState,
    private val presetGridCardWidthPx: MutableFloatState,
    private val presetGridCardHeightPx: MutableFloatState,
    private val presetGridViewportWidthPx: MutableFloatState,
    private val presetGridViewportHeightPx: MutableFloatState,
    private val presetGridDragXOffsetInItem: MutableFloatState,
    private val presetGridFloatingX: MutableFloatState,
    private val presetGridDragYOffsetInItem: MutableFloatState,
    private val presetGridFloatingY: MutableFloatState,
    private val presetGridAutoScrollSpeed: MutableFloatState,
    private val presetGridScrollState: LazyGridState,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val draggingPresetGridName: MutableState<String?>,
) : (PointerInputChange, Offset) -> Unit {
    /**
     * Runs once per drag event with the delta since the last event. The finger position is a
     * running sum, so it is correct only if drag start seeded it with the item's offset plus the
     * touch point.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Update finger position in viewport
        presetGridFingerXInViewport.floatValue = presetGridFingerXInViewport.floatValue + dragAmount.x
        presetGridFingerYInViewport.floatValue = presetGridFingerYInViewport.floatValue + dragAmount.y
        // Update floating card position (finger position minus offset where finger touched item)
        // Clamp to keep card within viewport bounds
        val cardWidth = if (presetGridCardWidthPx.floatValue > 0f) presetGridCardWidthPx.floatValue else 80f
        val cardHeight = if (presetGridCardHeightPx.floatValue > 0f) presetGridCardHeightPx.floatValue else 80f
        // coerceAtLeast(0) keeps the upper clamp bound non-negative when the viewport is smaller
        // than a card or not yet measured, because coerceIn throws if its maximum is below its
        // minimum.
        val maxOffsetX = (presetGridViewportWidthPx.floatValue - cardWidth).coerceAtLeast(0f)
        val maxOffsetY = (presetGridViewportHeightPx.floatValue - cardHeight).coerceAtLeast(0f)
        // Example: a viewport width of 400 and a card width of 80 give maxOffsetX 320. A finger at
        // x 350 that grabbed the card 20 px from its left edge gives 330, which is clamped to 320.
        presetGridFloatingX.floatValue =
            (presetGridFingerXInViewport.floatValue - presetGridDragXOffsetInItem.floatValue).coerceIn(0f, maxOffsetX)
        presetGridFloatingY.floatValue =
            (presetGridFingerYInViewport.floatValue - presetGridDragYOffsetInItem.floatValue).coerceIn(0f, maxOffsetY)
        // Check for auto-scroll based on floating card position
        val topEdgeDistance = autoScrollThreshold - presetGridFloatingY.floatValue
        // Positive when the card's bottom edge enters the bottom band: with viewport 800, card 80,
        // threshold 100 and floating Y 700 it is 780 - 700 = 80. An unmeasured viewport yields 0,
        // so the bottom rule cannot fire.
        val bottomEdgeDistance = if (presetGridViewportHeightPx.floatValue > 0f) {
            (presetGridFloatingY.floatValue + cardHeight) - (presetGridViewportHeightPx.floatValue - autoScrollThreshold)
        } else 0f
        // Speed grows linearly with how far the card reaches into the band and is capped at
        // maxScrollSpeed. In the examples, 70 of 100 gives -0.7 × max (scroll up) and 80 of 100
        // gives +0.8 × max (scroll down). The top band is checked first, so when both bands
        // overlap in a short viewport, the upward direction wins.
        val scrollSpeed = when {
            topEdgeDistance > 0 -> {
                val ratio = (topEdgeDistance / autoScrollThreshold).coerceIn(0f, 1f)
                -(maxScrollSpeed * ratio)
            }
            bottomEdgeDistance > 0 -> {
                val ratio = (bottomEdgeDistance / autoScrollThreshold).coerceIn(0f, 1f)
                maxScrollSpeed * ratio
            }
            else -> 0f
        }
        // Written on every move, including 0 once the card leaves both bands, so the stored speed
        // drops back as soon as the card moves toward the middle.
        presetGridAutoScrollSpeed.floatValue = scrollSpeed
        // Check for reorder based on floating card position
        checkAndPerformPresetGridReorder(
            presetGridScrollState, vm, haptic, draggingPresetGridName,
            presetGridCardWidthPx, presetGridCardHeightPx,
            presetGridFloatingX, presetGridFloatingY,
        )
    }
}

/**
 * Vertical-only counterpart of the grid handler. The row height is a fixed Float instead of a
 * measured state, and only Y is tracked.
 */
private class PresetListDragMoveAction(
    private val presetRowHeightPx: Float,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val presetListFingerYInViewport: MutableFloatState,
    private val presetListViewportHeightPx: MutableFloatState,
    private val presetListDragYOffsetInItem: MutableFloatState,
    private val presetListFloatingY: MutableFloatState,
    private val presetListAutoScrollSpeed: MutableFloatState,
    private val presetScrollState: LazyListState,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val draggingPresetName: MutableState<String?>,
) : (PointerInputChange, Offset) -> Unit {
    /**
     * Only the y component of the delta is used; horizontal finger movement is ignored.
     */
    override fun invoke(change: PointerInputChange, offset: Offset) {
        val dragAmount = offset.y
        // 更新手指在视口中的位置
        presetListFingerYInViewport.floatValue += dragAmount
        // 计算浮动项在视口中的位置（手指位置 - 偏移量），并限制在视口范围内
        val viewportHeightPxRaw = presetListViewportHeightPx.floatValue
        // Same non-negative upper bound as the grid: if the viewport is 0 or shorter than one row,
        // the floating row is pinned at 0.
        val maxFloatingY = (viewportHeightPxRaw - presetRowHeightPx).coerceAtLeast(0f)
        val newFloatingY = (presetListFingerYInViewport.floatValue - presetListDragYOffsetInItem.floatValue)
            .coerceIn(0f, maxFloatingY)
        presetListFloatingY.floatValue = newFloatingY
        // 自动滚动检测：根据浮动项在视口中的位置判断
        val distanceToTop = autoScrollThreshold - presetListFloatingY.floatValue
        // Yields 0 while the viewport height is unknown. With viewport 600, row 60, threshold 80
        // and floating Y 500, it is 560 - 520 = 40.
        val distanceToBottom = if (presetListViewportHeightPx.floatValue > 0f) {
            presetListFloatingY.floatValue + presetRowHeightPx -
                (presetListViewportHeightPx.floatValue - autoScrollThreshold)
        } else 0f
        // Same linear ramp as the grid, with the top band checked first; in the example above, 40
        // / 80 gives half of maxScrollSpeed downward.
        val newSpeed = when {
            distanceToTop > 0f -> {
                // 浮动项靠近视口顶部
                val ratio = (distanceToTop / autoScrollThreshold).coerceIn(0f, 1f)
                -(ratio * maxScrollSpeed)
            }
            distanceToBottom > 0f -> {
                // 浮动项靠近视口底部
                val ratio = (distanceToBottom / autoScrollThreshold).coerceIn(0f, 1f)
                maxScrollSpeed * ratio
            }
            else -> 0f
        }
        // The reorder check that follows gets the fixed row height and the just-clamped floating
        // Y, so it works from the same position the speed was computed from.
        presetListAutoScrollSpeed.floatValue = newSpeed
        // 检测并执行相邻项重排
        checkAndPerformPresetListReorder(
            presetScrollState,
            presetRowHeightPx,
            vm,
            haptic,
            draggingPresetName,
            presetListFloatingY,
        )
    }
}

/** The grid card's drag move. */
internal fun PresetGridDragMove(
    autoScrollThreshold: Float, maxScrollSpeed: Float,
    presetGridFingerXInViewportState: MutableFloatState, presetGridFingerYInViewportState: MutableFloatState,
    presetGridCardWidthPxState: MutableFloatState, presetGridCardHeightPxState: MutableFloatState,
    presetGridViewportWidthPxState: MutableFloatState, presetGridViewportHeightPxState: MutableFloatState,
    presetGridDragXOffsetInItemState: MutableFloatState, presetGridFloatingXState: MutableFloatState,
    presetGridDragYOffsetInItemState: MutableFloatState, presetGridFloatingYState: MutableFloatState,
    presetGridAutoScrollSpeedState: MutableFloatState, presetGridScrollState: LazyGridState,
    vm: PaintViewModel, haptic: HapticFeedback, draggingPresetGridNameState: MutableState<String?>,
) = PresetDragMoveAction(
    autoScrollThreshold, maxScrollSpeed, presetGridFingerXInViewportState, presetGridFingerYInViewportState,
    presetGridCardWidthPxState, presetGridCardHeightPxState, presetGridViewportWidthPxState, presetGridViewportHeightPxState,
    presetGridDragXOffsetInItemState, presetGridFloatingXState, presetGridDragYOffsetInItemState, presetGridFloatingYState,
    presetGridAutoScrollSpeedState, presetGridScrollState, vm, haptic, draggingPresetGridNameState,
)

/** The list row's drag move. */
internal fun presetListDragMove(
    presetRowHeightPx: Float, autoScrollThreshold: Float, maxScrollSpeed: Float,
    presetListFingerYInViewport: MutableFloatState, presetListViewportHeightPx: MutableFloatState,
    presetListDragYOffsetInItem: MutableFloatState, presetListFloatingY: MutableFloatState,
    presetListAutoScrollSpeed: MutableFloatState, presetScrollState: LazyListState, vm: PaintViewModel,
    haptic: HapticFeedback, draggingPresetName: MutableState<String?>, change: PointerInputChange, offset: Offset,
) = PresetListDragMoveAction(
    presetRowHeightPx, autoScrollThreshold, maxScrollSpeed, presetListFingerYInViewport, presetListViewportHeightPx,
    presetListDragYOffsetInItem, presetListFloatingY, presetListAutoScrollSpeed, presetScrollState, vm, haptic, draggingPresetName,
)(change, offset)
