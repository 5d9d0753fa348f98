package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * This is the same reset as PresetListDragEndAction. Change both together so the list paths stay
 * identical.
 */
private class PresetListDragCancelAction(
    private val draggingPresetName: MutableState<String?>,
    private val presetListAutoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // 结束或取消：清空拖拽状态
        draggingPresetName.value = null
        presetListAutoScrollSpeed.floatValue = 0f
    }
}

internal fun presetListDragCancel(draggingPresetName: MutableState<String?>, presetListAutoScrollSpeed: MutableFloatState) =
    PresetListDragCancelAction(draggingPresetName, presetListAutoScrollSpeed)()
