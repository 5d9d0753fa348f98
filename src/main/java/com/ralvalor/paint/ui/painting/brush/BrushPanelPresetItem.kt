/*
 * Renders one preset card in the brush preset grid and, when reordering is allowed, wraps it in a
 * drag-to-reorder gesture. All drag, scroll, selection and navigation state comes in as
 * MutableState holders from the caller, so every grid item reads and writes the same shared
 * values. The gesture steps (tap, long press, drag start, move, end, cancel) are separate callback
 * objects that receive those holders. The card gets its own tap and long-press handlers, a
 * placement animation and a graphics layer chosen by whether this preset is the one being dragged.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.isBrushModified

/** 预设网格 items 体：拖拽排序手势 + 单项卡片渲染 */
internal class BrushPanelPresetItem(
    private val items: List<BrushPresetInfo>,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val presetGridScrollState: LazyGridState,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val draggingPresetGridNameState: MutableState<String?>,
    private val isBatchModeState: MutableState<Boolean>,
    private val isSearchActiveState: MutableState<Boolean>,
    private val selectedCategoryState: MutableState<String>,
    private val viewState: MutableState<BrushView?>,
    private val presetGridAutoScrollSpeedState: MutableFloatState,
    private val reorderPresetNameState: MutableState<String?>,
    private val presetGridCardWidthPxState: MutableFloatState,
    private val presetGridCardHeightPxState: MutableFloatState,
    private val presetGridDragXOffsetInItemState: MutableFloatState,
    private val presetGridDragYOffsetInItemState: MutableFloatState,
    private val presetGridFloatingXState: MutableFloatState,
    private val presetGridFloatingYState: MutableFloatState,
    private val presetGridFingerXInViewportState: MutableFloatState,
    private val presetGridFingerYInViewportState: MutableFloatState,
    private val presetGridViewportWidthPxState: MutableFloatState,
    private val presetGridViewportHeightPxState: MutableFloatState,
    private val selectedPresetsState: MutableState<Set<String>>
) {
    /**
     * Called once per grid cell with the lazy grid's item scope, which the animateItem call below
     * needs; index must be within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val preset = items[index]
        // Activity compares the preset's own index field with the view model's current brush
        // preset index, not its list position; in a filtered list, position 0 may hold a preset
        // whose index is 5.
        val isActive = preset.index == vm.brushPresetIndex
        // Dragging is matched by preset name, so every card whose name equals the dragged name
        // counts as dragging.
        val isDragging = draggingPresetGridNameState.value == preset.name
        
        // 仅在非批量模式、无搜索、非"最近"分类时启用拖拽排序
        val recentCategory = "最近"
        // All three states are read here, so a change in any of them recomposes this item and adds
        // or removes the drag modifier.
        val isDragEnabled = !isBatchModeState.value &&
                !isSearchActiveState.value &&
                selectedCategoryState.value != recentCategory
        
        // When reordering is off, this is null and PresetGridCard receives null as its modifier.
        val dragModifier = if (isDragEnabled) {
            val presetName = preset.name

            // Each callback object is remembered with the plain values it captures as keys, so it
            // is rebuilt only when those change; the MutableState holders are passed in without
            // being keys.
            val onTap = remember(isActive, preset, vm) {
                PresetGridTap(
                    isActive = isActive,
                    preset = preset,
                    vm = vm,
                    viewState = viewState,
                )
            }

            // A long press without a drag gets the preset plus the dragging-name,
            // auto-scroll-speed and reorder-name states.
            val onLongPress = remember(preset) {
                PresetGridLongPress(
                    preset = preset,
                    draggingPresetGridNameState = draggingPresetGridNameState,
                    gridAutoScrollSpeedState = presetGridAutoScrollSpeedState,
                    reorderPresetNameState = reorderPresetNameState,
                )
            }

            // Drag start receives the card size, in-card offset, floating position and finger
            // position states, which the move callback also receives, so these floats carry the
            // drag from start to move.
            val onDragStart = remember(haptic, presetGridScrollState, preset) {
                PresetGridDragStart(
                    haptic = haptic,
                    presetGridScrollState = presetGridScrollState,
                    preset = preset,
                    presetGridCardWidthPxState = presetGridCardWidthPxState,
                    presetGridCardHeightPxState = presetGridCardHeightPxState,
                    presetGridDragXOffsetInItemState = presetGridDragXOffsetInItemState,
                    presetGridDragYOffsetInItemState = presetGridDragYOffsetInItemState,
                    presetGridFloatingXState = presetGridFloatingXState,
                    presetGridFloatingYState = presetGridFloatingYState,
                    presetGridFingerXInViewportState = presetGridFingerXInViewportState,
                    presetGridFingerYInViewportState = presetGridFingerYInViewportState,
                    draggingPresetGridNameState = draggingPresetGridNameState,
                )
            }

            // The move callback is not keyed on the preset, so one object is kept for this item
            // across preset changes; it also gets the viewport size, auto-scroll speed and view
            // model.
            val onDragDelta = remember(autoScrollThreshold, maxScrollSpeed, presetGridScrollState, vm, haptic) {
                PresetGridDragMove(
                    autoScrollThreshold = autoScrollThreshold,
                    maxScrollSpeed = maxScrollSpeed,
                    presetGridFingerXInViewportState = presetGridFingerXInViewportState,
                    presetGridFingerYInViewportState = presetGridFingerYInViewportState,
                    presetGridCardWidthPxState = presetGridCardWidthPxState,
                    presetGridCardHeightPxState = presetGridCardHeightPxState,
                    presetGridViewportWidthPxState = presetGridViewportWidthPxState,
                    presetGridViewportHeightPxState = presetGridViewportHeightPxState,
                    presetGridDragXOffsetInItemState = presetGridDragXOffsetInItemState,
                    presetGridFloatingXState = presetGridFloatingXState,
                    presetGridDragYOffsetInItemState = presetGridDragYOffsetInItemState,
                    presetGridFloatingYState = presetGridFloatingYState,
                    presetGridAutoScrollSpeedState = presetGridAutoScrollSpeedState,
                    presetGridScrollState = presetGridScrollState,
                    vm = vm,
                    haptic = haptic,
                    draggingPresetGridNameState = draggingPresetGridNameState,
                )
            }

            // End and cancel have no keys, so each is created once for this item's composition and
            // kept across recompositions; both receive the same two states.
            val onDragEnd = remember {
                PresetGridDragEnd(
                    draggingPresetGridNameState = draggingPresetGridNameState,
                    gridAutoScrollSpeedState = presetGridAutoScrollSpeedState,
                )
            }

            val onDragCancel = remember {
                PresetGridDragCancel(
                    draggingPresetGridNameState = draggingPresetGridNameState,
                    gridAutoScrollSpeedState = presetGridAutoScrollSpeedState,
                )
            }

            // The preset name is passed as the gesture key along with the six callbacks.
            Modifier.reorderDragGesture(
                key = presetName,
                onTap = onTap,
                onLongPressOnly = onLongPress,
                onDragStart = onDragStart,
                onDrag = onDragDelta,
                onDragEnd = onDragEnd,
                onDragCancel = onDragCancel,
            )
        } else {
            null
        }

        // The modified flag is recomputed from the view model and preset name on every
        // recomposition of this item.
        val modified = isBrushModified(vm, preset.name)
        val batchMode = isBatchModeState.value
        // Selection is by name in a set, so a name is either selected or not and cannot be counted
        // twice.
        val selected = selectedPresetsState.value.contains(preset.name)

        // 点击回调
        val onTap = remember(preset, isActive, vm) {
            // This tap handler belongs to the card itself and is separate from the gesture tap
            // above; it also gets the batch-mode and selected-presets states.
            PresetCardTap(
                preset = preset,
                isActive = isActive,
                vm = vm,
                isBatchModeState = isBatchModeState,
                selectedPresetsState = selectedPresetsState,
                viewState = viewState,
            )
        }

        // 长按回调
        val onLongPress = remember(preset) {
            // The card's long press gets the batch-mode and reorder-name states.
            PresetCardLongPress(
                preset = preset,
                isBatchModeState = isBatchModeState,
                reorderPresetNameState = reorderPresetNameState,
            )
        }

        // 用 Modifier.animateItem() 给 grid cell 位移动画，预设位置变化时卡片平滑位移
        val itemAnimateModifier = scope.run {
            // Passing null for both fade specs turns off appear and disappear fades, so only
            // position changes animate, over 180 ms.
            Modifier.animateItem(
                fadeInSpec = null,
                fadeOutSpec = null,
                placementSpec = tween(durationMillis = 180)
            )
        }

        // 按是否正在拖拽决定卡片的图层效果
        val itemGraphicsModifier = remember(isDragging) {
            // The layer settings object is rebuilt only when isDragging flips between true and
            // false.
            PresetCardGraphics(isDragging)
        }
        // The placement animation modifier comes first in the chain, with the graphics layer
        // appended after it.
        val finalModifier = itemAnimateModifier.graphicsLayer(itemGraphicsModifier)

        // The drag gesture modifier and the animated, layered modifier go to separate parameters,
        // so PresetGridCard decides where each is applied.
        PresetGridCard(
            preset = preset,
            isActive = isActive,
            isModified = modified,
            isBatchMode = batchMode,
            isSelected = selected,
            onTap = onTap,
            onLongPress = onLongPress,
            modifier = dragModifier,
            cardModifier = finalModifier
        )
    }
}
