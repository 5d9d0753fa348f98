package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * This is the same reset as PresetGridDragEndAction. Change both together so the grid paths stay
 * identical.
 */
private class PresetGridDragCancelAction(
    private val draggingPresetGridName: MutableState<String?>,
    private val presetGridAutoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // 结束或取消：清空拖拽状态
        draggingPresetGridName.value = null
        presetGridAutoScrollSpeed.floatValue = 0f
    }
}

internal fun PresetGridDragCancel(draggingPresetGridNameState: MutableState<String?>, gridAutoScrollSpeedState: MutableFloatState): () -> Unit =
    PresetGridDragCancelAction(draggingPresetGridNameState, gridAutoScrollSpeedState)
