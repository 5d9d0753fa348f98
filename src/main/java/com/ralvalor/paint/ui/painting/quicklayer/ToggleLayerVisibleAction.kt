/*
 * Flips one layer's visibility after a haptic tick. Unlike SelectLayerAction, it does not look the
 * layer up again by id, so it acts on the index the layer had when the action was built.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.toggleLayerVisible

/**
 * 显隐按钮的 lambda。
 */
private class ToggleLayerVisibleAction(
    private val haptic: HapticFeedback,
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
) : Function0<Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        toggleLayerVisible(vm, layer.index)
    }
}
