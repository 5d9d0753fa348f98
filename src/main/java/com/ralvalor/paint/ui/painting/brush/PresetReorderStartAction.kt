/*
 * Builds the handler for a card's own long press, which puts that preset into reorder mode unless
 * batch selection is active.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.BrushPresetInfo

internal class PresetReorderStartAction(
    private val preset: BrushPresetInfo,
    private val isBatchMode: MutableState<Boolean>,
    private val reorderPresetName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // In batch mode the press is ignored, so this gesture cannot enter reorder mode while
        // multi-selection is on.
        if (!isBatchMode.value) {
            reorderPresetName.value = preset.name
        }
    }
}

/** The grid card's own long press. */
internal fun PresetCardLongPress(preset: BrushPresetInfo, isBatchModeState: MutableState<Boolean>, reorderPresetNameState: MutableState<String?>) =
    PresetReorderStartAction(preset, isBatchModeState, reorderPresetNameState)
