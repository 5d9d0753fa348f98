/*
 * Collapses or expands a layer group after a haptic tick. The group is addressed by the captured
 * layer's name, not by its id or index.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.toggleGroupCollapsed

/**
 * 展开 / 折叠收纳包的 lambda。
 */
private class ToggleGroupAction(
    private val haptic: HapticFeedback,
    private val vm: PaintViewModel,
    private val layer: PaintViewModel.LayerUiState,
) : Function0<Unit> {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        vm.toggleGroupCollapsed(layer.name)
    }
}
