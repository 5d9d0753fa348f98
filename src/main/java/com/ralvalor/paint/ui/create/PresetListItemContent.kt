/*
 * Renders the list card at a given index with apply and delete actions. The delete action does not
 * remove anything; it only writes the preset into presetToDelete, which is shared with the caller.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 预设卡片项：当前宽高与预设一致时为选中态，可标记待删除
internal class PresetListItemContent(
    private val items: List<CanvasPresetItem>,
    private val widthVal: Int,
    private val heightVal: Int,
    private val context: Context,
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val presetToDelete: MutableState<CanvasPresetItem?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Both sizes must match in order, so a 1080 by 1920 preset is not selected on a 1920 by
        // 1080 canvas.
        val selected = widthVal == item.width && heightVal == item.height
        // Cached per width and height, so the cap is only recomputed when dimensions change.
        val realCap = remember(item.width, item.height) {
            calculateRealMaxLayers(context, item.width, item.height)
        }
        val applyAction = remember(item) { PresetListApplyAction(applyPreset, item) }
        // Remembered per item; tapping delete sets presetToDelete to this preset.
        val deleteAction = remember(item) {
            DeletePresetAction(item, presetToDelete)
        }
        CanvasPresetCard(
            item = item,
            isSelected = selected,
            realMaxLayers = realCap,
            onApply = applyAction,
            onDelete = deleteAction
        )
    }
}
