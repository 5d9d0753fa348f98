/*
 * A long press on a preset row marks that preset's name for reordering, but only outside batch
 * mode. In batch mode the call changes nothing.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.BrushPresetInfo

private class ReorderPresetNameAction(
    private val preset: BrushPresetInfo,
    private val isBatchMode: MutableState<Boolean>,
    private val reorderPresetName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!isBatchMode.value) reorderPresetName.value = preset.name
    }
}

internal fun presetRowLongPress(preset: BrushPresetInfo, isBatchMode: MutableState<Boolean>, reorderPresetName: MutableState<String?>) =
    ReorderPresetNameAction(preset, isBatchMode, reorderPresetName)()
