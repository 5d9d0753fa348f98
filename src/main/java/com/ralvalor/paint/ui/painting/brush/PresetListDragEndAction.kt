/*
 * Ends a list drag as soon as it is called: the dragged name goes back to null and the auto-scroll
 * speed to zero. This is the same reset that presetListDragCancel performs.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private class PresetListDragEndAction(
    private val draggingPresetName: MutableState<String?>,
    private val presetListAutoScrollSpeed: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // 结束或取消：清空拖拽状态
        draggingPresetName.value = null
        presetListAutoScrollSpeed.floatValue = 0f
    }
}

internal fun presetListDragEnd(draggingPresetName: MutableState<String?>, presetListAutoScrollSpeed: MutableFloatState) =
    PresetListDragEndAction(draggingPresetName, presetListAutoScrollSpeed)()
