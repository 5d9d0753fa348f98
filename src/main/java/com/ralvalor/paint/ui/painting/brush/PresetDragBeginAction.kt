/*
 * Starts a long-press drag on a preset list row. It fires a haptic pulse, works out where the row
 * sits in the viewport, and seeds three float states plus the dragging name that the rest of the
 * drag reads. The wrapper first keeps only the BrushPresetInfo entries of the untyped list, so the
 * fallback index counts those entries alone.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.ralvalor.paint.core.BrushPresetInfo

private class PresetDragBeginAction(
    private val haptic: HapticFeedback,
    private val presetScrollState: LazyListState,
    private val filtered: List<BrushPresetInfo>,
    private val presetRowHeightPx: Float,
    private val preset: BrushPresetInfo,
    private val presetListDragYOffsetInItem: MutableFloatState,
    private val presetListFloatingY: MutableFloatState,
    private val presetListFingerYInViewport: MutableFloatState,
    private val draggingPresetName: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // 触觉反馈
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // 从 LazyListState 读取该 item 的真实 offset
        val visibleItems = presetScrollState.layoutInfo.visibleItemsInfo
        val itemInfo = visibleItems.find { it.key == preset.name }
        // Prefers the laid-out offset of the visible item whose key matches the name. If the row
        // is off screen, it estimates index × row height: index 3 with 56 px rows gives 168. A
        // name absent from filtered gives index -1, which yields -presetRowHeightPx.
        val realItemOffset = if (itemInfo != null) {
            itemInfo.offset.toFloat()
        } else {
            // item 不在可视区域，用 index × rowHeight 近似
            val visibleIndex = filtered.indexOfFirst { it.name == preset.name }
            visibleIndex * presetRowHeightPx
        }
        // offset 是相对于被长按元素的位置（向下为正）
        presetListDragYOffsetInItem.floatValue = offset.y
        presetListFloatingY.floatValue = realItemOffset
        // 记录手指在视口中的初始位置
        presetListFingerYInViewport.floatValue = realItemOffset + offset.y
        draggingPresetName.value = preset.name
    }
}

internal fun presetListDragStart(
    haptic: HapticFeedback, presetScrollState: LazyListState, filtered: List<*>, presetRowHeightPx: Float,
    preset: BrushPresetInfo, presetListDragYOffsetInItem: MutableFloatState, presetListFloatingY: MutableFloatState,
    presetListFingerYInViewport: MutableFloatState, draggingPresetName: MutableState<String?>, offset: Offset,
) = PresetDragBeginAction(
    haptic, presetScrollState, filtered.filterIsInstance<BrushPresetInfo>(), presetRowHeightPx, preset,
    presetListDragYOffsetInItem, presetListFloatingY, presetListFingerYInViewport, draggingPresetName,
)(offset)
