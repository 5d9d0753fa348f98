/*
 * Returns a reset that ends a grid drag by clearing the dragged preset name and stopping
 * auto-scroll, without running it. PresetGridDragCancel builds the identical reset, so keep the
 * two in step.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private class PresetGridDragEndAction(
    private val draggingPresetGridName: MutableState<String?>,
    private val presetGridAutoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // 结束或取消：清空拖拽状态
        draggingPresetGridName.value = null
        presetGridAutoScrollSpeed.floatValue = 0f
    }
}

internal fun PresetGridDragEnd(draggingPresetGridNameState: MutableState<String?>, gridAutoScrollSpeedState: MutableFloatState): () -> Unit =
    PresetGridDragEndAction(draggingPresetGridNameState, gridAutoScrollSpeedState)
