/*
 * Builds one card of a lazy preset list from its index: it looks up the preset, marks it selected
 * when its size equals the current width and height, and passes it apply and delete callbacks.
 * Delete only stores the preset in the shared presetToDelete state; whoever reads that state acts
 * on it.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item content for a preset grid whose cards can be applied or marked for deletion.
 */
internal class CanvasPresetDeletableItemContent(
    private val items: List<CanvasPresetItem>,
    private val widthVal: Int,
    private val heightVal: Int,
    private val context: Context,
    private val applyPreset: (CanvasPresetItem) -> Unit,
    private val presetToDelete: MutableState<CanvasPresetItem?>
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        val isSelected = widthVal == item.width && heightVal == item.height
        // Keyed on width and height, so calculateRealMaxLayers runs again only when the preset's
        // size changes, not on every recomposition.
        val realMaxLayers = remember(item.width, item.height) {
            calculateRealMaxLayers(context, item.width, item.height)
        }
        val onApply = remember(item) { { applyPreset(item) } }
        // Marks this preset as the one awaiting delete confirmation
        val onDelete = remember(item) { { presetToDelete.value = item } }
        CanvasPresetCard(
            item = item,
            isSelected = isSelected,
            realMaxLayers = realMaxLayers,
            onApply = onApply,
            onDelete = onDelete
        )
    }
}
