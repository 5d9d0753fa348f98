package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.BrushPresetInfo

private class PresetDragStartAction(
    private val preset: BrushPresetInfo,
    private val draggingPresetName: MutableState<String?>,
    private val presetListAutoScrollSpeed: MutableFloatState,
    private val reorderPresetName: MutableState<String?>,
) : () -> Unit {
    /**
     * Clears any live drag and stops auto-scroll before this preset enters reorder mode.
     */
    override fun invoke() {
        // 取消所有拖动状态
        draggingPresetName.value = null
        presetListAutoScrollSpeed.floatValue = 0f
        // 进入该预设的排序模式
        reorderPresetName.value = preset.name
    }
}
