/*
 * Clamps the canvas adjust panel's offset through the supplied function and writes the result back
 * to the view model.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.ui.geometry.Offset
import com.ralvalor.paint.core.PaintViewModel

/**
 * 将画布调整面板的偏移量按 [clampOffset] 钳制后写回。
 */
private fun applyClampedCanvasAdjustOffset(
    model: PaintViewModel,
    clampOffset: (Offset) -> Offset,
) {
    model.canvasAdjustPanelOffset = clampOffset(model.canvasAdjustPanelOffset)
}
