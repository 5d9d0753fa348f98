/*
 * Sets up state when a preset card or row is long-pressed. For the grid, the start action vibrates
 * and looks up the card's current layout in the lazy grid. It then seeds the card size, grab
 * offset, floating position and finger position that every later move event builds on, and
 * finishes by naming the dragged preset. For the list, the long-press action instead clears any
 * drag and auto-scroll and puts the preset into reorder mode.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.BrushPresetInfo


internal class PresetDragStartAction(
    private val haptic: HapticFeedback,
    private val presetGridScrollState: LazyGridState,
    private val preset: BrushPresetInfo,
    private val presetGridCardWidthPx: MutableFloatState,
    private val presetGridCardHeightPx: MutableFloatState,
    private val presetGridDragXOffsetInItem: MutableFloatState,
    private val presetGridDragYOffsetInItem: MutableFloatState,
    private val presetGridFloatingX: MutableFloatState,
    private val presetGridFloatingY: MutableFloatState,
    private val presetGridFingerXInViewport: MutableFloatState,
    private val presetGridFingerYInViewport: MutableFloatState,
    private val draggingPresetGridName: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Capture item layout position BEFORE any drag state modifications
        val itemInfo = presetGridScrollState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.key == preset.name }
        // If the card is not found, the floating card starts at the viewport origin and the finger
        // position is just the touch offset.
        val startItemX = itemInfo?.offset?.x?.toFloat() ?: 0f
        val startItemY = itemInfo?.offset?.y?.toFloat() ?: 0f
        // Capture actual item dimensions for offset clamping during drag
        if (itemInfo != null) {
            presetGridCardWidthPx.floatValue = itemInfo.size.width.toFloat()
            presetGridCardHeightPx.floatValue = itemInfo.size.height.toFloat()
        }
        // Record where finger is on the item for stable positioning during drag
        presetGridDragXOffsetInItem.floatValue = offset.x
        presetGridDragYOffsetInItem.floatValue = offset.y
        // The floating copy starts exactly where the card sits, so it appears without a jump. For
        // example, a card at (160, 240) touched at (30, 50) puts the finger at (190, 290).
        presetGridFloatingX.floatValue = startItemX
        presetGridFloatingY.floatValue = startItemY
        // Initialize finger position in viewport (we know where touch happened on the item)
        presetGridFingerXInViewport.floatValue = startItemX + offset.x
        presetGridFingerYInViewport.floatValue = startItemY + offset.y
        // Set last, after every geometry field, so the preset is marked as dragged only once its
        // position and size are in place.
        draggingPresetGridName.value = preset.name
    }
}

/**
 * Same effect as PresetDragResetAction but on the list's states; presetListLongPress runs it at
 * once instead of returning it.
 */
private class PresetListLongPressAction(
    private val preset: BrushPresetInfo,
    private val draggingPresetName: MutableState<String?>,
    private val presetListAutoScrollSpeed: MutableFloatState,
    private val reorderPresetName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // 取消所有拖动状态
        draggingPresetName.value = null
        presetListAutoScrollSpeed.floatValue = 0f
        // 进入该预设的排序模式
        reorderPresetName.value = preset.name
    }
}

/** The grid card's drag start. */
internal fun PresetGridDragStart(
    haptic: HapticFeedback, presetGridScrollState: LazyGridState, preset: BrushPresetInfo,
    presetGridCardWidthPxState: MutableFloatState, presetGridCardHeightPxState: MutableFloatState,
    presetGridDragXOffsetInItemState: MutableFloatState, presetGridDragYOffsetInItemState: MutableFloatState,
    presetGridFloatingXState: MutableFloatState, presetGridFloatingYState: MutableFloatState,
    presetGridFingerXInViewportState: MutableFloatState, presetGridFingerYInViewportState: MutableFloatState,
    draggingPresetGridNameState: MutableState<String?>,
) = PresetDragStartAction(
    haptic, presetGridScrollState, preset, presetGridCardWidthPxState, presetGridCardHeightPxState,
    presetGridDragXOffsetInItemState, presetGridDragYOffsetInItemState, presetGridFloatingXState, presetGridFloatingYState,
    presetGridFingerXInViewportState, presetGridFingerYInViewportState, draggingPresetGridNameState,
)

/** The list row's long press without a drag. */
internal fun presetListLongPress(
    preset: BrushPresetInfo, draggingPresetName: MutableState<String?>,
    presetListAutoScrollSpeed: MutableFloatState, reorderPresetName: MutableState<String?>,
) = PresetListLongPressAction(preset, draggingPresetName, presetListAutoScrollSpeed, reorderPresetName)()
