/*
 * Builds one apply-only preset card from its index, the same way as the deletable variant but with
 * no delete callback or shared delete state.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content for a preset grid whose cards can only be applied, not deleted.
 */
internal class CanvasPresetItemContent(
    private val items: List<CanvasPresetItem>,
    private val widthVal: Int,
    private val heightVal: Int,
    private val context: Context,
    private val applyPreset: (CanvasPresetItem) -> Unit
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val item = items[index]
        // Selection matches size only: with widthVal 1080 and heightVal 1920, every preset sized
        // 1080x1920 is selected, and a 1920x1080 preset is not.
        val isSelected = widthVal == item.width && heightVal == item.height
        val realMaxLayers = remember(item.width, item.height) {
            calculateRealMaxLayers(context, item.width, item.height)
        }
        val onApply = remember(item) { { applyPreset(item) } }
        CanvasPresetCard(
            item = item,
            isSelected = isSelected,
            realMaxLayers = realMaxLayers,
            onApply = onApply
        )
    }
}
