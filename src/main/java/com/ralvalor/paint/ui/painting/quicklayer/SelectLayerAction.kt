/*
 * Handles a tap on a layer row. After a haptic tick it finds the layer again by id in the view
 * model's current list, then either opens its details or makes it the current layer.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.setCurrentLayer

/**
 * 选中图层的 lambda；命中非当前图层时切换为当前图层，命中当前图层时
 * 直接打开图层详情。
 */
private class SelectLayerAction(
    private val haptic: HapticFeedback,
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
    private val onOpenLayerDetails: (Long) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        val sorted = vm.layers
        val index = sorted.indexOfFirst { it.id == layer.id }
        // If the layer has left vm.layers, the tap does nothing beyond the haptic already played.
        if (index == -1) {
            return
        }
        // The fresh entry sorted[index] is used rather than the captured layer, and its index
        // field (not its list position) is compared with currentLayerIndex.
        if (sorted[index].index == vm.currentLayerIndex) {
            onOpenLayerDetails(sorted[index].id)
        } else {
            setCurrentLayer(vm, sorted[index].index)
        }
    }
}
