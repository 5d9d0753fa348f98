package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange

import com.ralvalor.paint.core.PaintViewModel

private class PresetDragMoveAction(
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
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Only the vertical delta is used. Horizontal movement is ignored.
        val dragAmount = offset.y
        // 更新手指在视口中的位置
        presetListFingerYInViewport.floatValue += dragAmount
        // 计算浮动项在视口中的位置（手指位置 - 偏移量），并限制在视口范围内
        val viewportHeightPxRaw = presetListViewportHeightPx.floatValue
        // The floating row must fit fully inside the viewport. If the viewport is shorter than one
        // row, the bound is 0.
        val maxFloatingY = (viewportHeightPxRaw - presetRowHeightPx).coerceAtLeast(0f)
        // For example, with a 500px viewport, 50px rows, the finger at 300 and a grab offset of
        // 20, the result is 280, which is inside 0..450.
        val newFloatingY = (presetListFingerYInViewport.floatValue - presetListDragYOffsetInItem.floatValue)
            .coerceIn(0f, maxFloatingY)
        presetListFloatingY.floatValue = newFloatingY
        // 自动滚动检测：根据浮动项在视口中的位置判断
        val distanceToTop = autoScrollThreshold - presetListFloatingY.floatValue
        // While the viewport height is still 0, bottom auto-scroll stays off.
        val distanceToBottom = if (presetListViewportHeightPx.floatValue > 0f) {
            presetListFloatingY.floatValue + presetRowHeightPx -
                (presetListViewportHeightPx.floatValue - autoScrollThreshold)
        } else 0f
        // Speed grows linearly with depth into an edge band. With threshold 100 and max 20, a
        // floating y of 40 gives -(60/100 × 20) = -12. The top band gives negative speed and the
        // bottom band gives positive. The top band is checked first.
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
