/*
 * Renders one brush preset row of a lazy list and connects its tap, favorite, long-press and
 * drag-to-reorder callbacks to top-level helper functions. All changing UI state comes in as
 * MutableState or MutableFloatState delegates held by the caller, so drag, batch-selection and
 * search state is shared across rows and with the list itself. Each callback is wrapped in
 * remember, keyed on some of the values it uses, so a row keeps the same lambda objects across
 * recompositions until those values change.
 */
package com.ralvalor.paint.ui.painting.brush

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.isBrushModified

internal class BrushPanelItemContent(
    private val items: List<*>,
    private val vm: PaintViewModel,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val presetScrollState: LazyListState,
    private val filtered: List<*>,
    private val presetRowHeightPx: Float,
    private val autoScrollThreshold: Float,
    private val maxScrollSpeed: Float,
    private val draggingPresetNameDelegate: MutableState<String?>,
    private val isBatchModeDelegate: MutableState<Boolean>,
    private val isSearchActiveDelegate: MutableState<Boolean>,
    private val selectedCategoryDelegate: MutableState<String>,
    private val searchQueryDelegate: MutableState<String>,
    private val viewDelegate: MutableState<BrushView?>,
    private val presetListAutoScrollSpeedDelegate: MutableFloatState,
    private val reorderPresetNameDelegate: MutableState<String?>,
    private val presetListDragYOffsetInItemDelegate: MutableFloatState,
    private val presetListFloatingYDelegate: MutableFloatState,
    private val presetListFingerYInViewportDelegate: MutableFloatState,
    private val presetListViewportHeightPxDelegate: MutableFloatState,
    private val selectedPresetsDelegate: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: a ClassCastException is thrown if the entry at this position is not a
        // BrushPresetInfo.
        val preset = items[index] as BrushPresetInfo
        // Compares the preset's own index field, not the list position passed in.
        val isSelected = preset.index == vm.brushPresetIndex
        val isFav = vm.isFavoriteBrush(preset.name)
        // 按预设名（而非列表位置）判断该项是否正被拖拽
        val isDraggingThis = draggingPresetNameDelegate.value == preset.name
        // 批量选择、搜索激活或处于「最近」分类时禁用长按拖拽排序
        val isReorderEnabled = !isBatchModeDelegate.value && !isSearchActiveDelegate.value && selectedCategoryDelegate.value != "最近"
        // 在「全部」分类下带关键字搜索时，每项显示所属分类名
        val categoryChip = if (isSearchActiveDelegate.value && searchQueryDelegate.value.isNotBlank() && selectedCategoryDelegate.value == "全部") {
            brushCategoryDisplayName(preset.group)
        } else null
        // 允许排序时为行附加长按拖拽手势
        val rowModifier = if (!isReorderEnabled) {
            null
        } else {
        // The gesture is keyed by the preset name, so it follows the preset rather than its slot
        // when rows move.
        Modifier.reorderDragGesture(
            key = preset.name,
            onTap = remember(isSelected, preset, vm) { { presetListTap(isSelected, preset, vm, viewDelegate); Unit } },
            onLongPressOnly = remember(preset) { { presetListLongPress(preset, draggingPresetNameDelegate, presetListAutoScrollSpeedDelegate, reorderPresetNameDelegate); Unit } },
            onDragStart = remember(haptic, presetScrollState, preset, filtered, presetRowHeightPx) { { fingerDy ->
                presetListDragStart(haptic, presetScrollState, filtered, presetRowHeightPx, preset, presetListDragYOffsetInItemDelegate, presetListFloatingYDelegate, presetListFingerYInViewportDelegate, draggingPresetNameDelegate, fingerDy)
                Unit
            } },
            onDrag = remember(presetRowHeightPx, autoScrollThreshold, maxScrollSpeed, presetScrollState, vm, haptic) { { fingerY, frameDelta ->
                presetListDragMove(presetRowHeightPx, autoScrollThreshold, maxScrollSpeed, presetListFingerYInViewportDelegate, presetListViewportHeightPxDelegate, presetListDragYOffsetInItemDelegate, presetListFloatingYDelegate, presetListAutoScrollSpeedDelegate, presetScrollState, vm, haptic, draggingPresetNameDelegate, fingerY, frameDelta)
            } },
            onDragEnd = remember { { presetListDragEnd(draggingPresetNameDelegate, presetListAutoScrollSpeedDelegate); Unit } },
            onDragCancel = remember { { presetListDragCancel(draggingPresetNameDelegate, presetListAutoScrollSpeedDelegate); Unit } },
        )
        }
        // Looked up by preset name through isBrushModified.
        val isModified = isBrushModified(vm, preset.name)
        // 批量选择模式及该项是否已被选中
        val isBatchMode = isBatchModeDelegate.value
        // Membership goes by preset name, matching the keys used for dragging.
        val isBatchChecked = selectedPresetsDelegate.value.contains(preset.name)
        // The row has its own tap handler, separate from the gesture's onTap. This one also gets
        // the batch-mode and selection delegates.
        PresetListRow(
            preset         = preset,
            isSelected     = isSelected,
            isFav          = isFav,
            isModified     = isModified,
            isBatchMode    = isBatchMode,
            isBatchChecked = isBatchChecked,
            categoryChip   = categoryChip,
            onTap          = remember(preset, isSelected, vm) {
                {
                    presetRowTap(preset, isSelected, vm, isBatchModeDelegate, selectedPresetsDelegate, viewDelegate)
                    Unit
                }
            },
            onToggleFav    = remember(vm, preset) { { presetRowToggleFavorite(vm, preset); Unit } },
            onLongPress    = remember(preset) { { presetRowLongPress(preset, isBatchModeDelegate, reorderPresetNameDelegate); Unit } },
            reorderModifier = rowModifier,
            modifier = with(scope) {
                // Only the placement moves are animated, over 180 ms, with null fade specs, so
                // rows slide when their order changes and nothing fades in or out.
                Modifier.animateItem(
                    placementSpec = tween(durationMillis = 180),
                    fadeInSpec = null,
                    fadeOutSpec = null,
                )
            }
                .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(isDraggingThis) { { itemGraphics(isDraggingThis) } }),
        )
    }
}
