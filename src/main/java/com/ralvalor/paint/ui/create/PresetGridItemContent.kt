/*
 * Renders the grid card at a given index, handing it a remembered layer cap and a remembered apply
 * action bound to that preset.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// 预设卡片项：当前宽高与预设一致时为选中态
internal class PresetGridItemContent(
    private val items: List<CanvasPresetItem>,
    private val widthVal: Int,
    private val heightVal: Int,
    private val context: Context,
    private val applyPreset: (CanvasPresetItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val selected = widthVal == item.width && heightVal == item.height
        // Recomputed only when the preset's dimensions change, not on every recomposition.
        val realCap = remember(item.width, item.height) {
            calculateRealMaxLayers(context, item.width, item.height)
        }
        // Kept across recompositions while item stays equal, so the card receives a stable
        // onApply.
        val applyAction = remember(item) { PresetGridApplyAction(applyPreset, item) }
        CanvasPresetCard(
            item = item,
            isSelected = selected,
            realMaxLayers = realCap,
            onApply = applyAction
        )
    }
}
