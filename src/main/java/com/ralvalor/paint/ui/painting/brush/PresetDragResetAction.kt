/*
 * Builds the grid card's handler for a long press that ends without a drag. It clears the dragged
 * name, zeroes the auto-scroll speed, then marks this preset as the one in reorder mode.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.BrushPresetInfo

internal class PresetDragResetAction(
    private val preset: BrushPresetInfo,
    private val draggingPresetGridName: MutableState<String?>,
    private val presetGridAutoScrollSpeed: MutableFloatState,
    private val reorderPresetName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Both drag values are reset before reorder mode is set, so no dragged name or nonzero
        // speed is left over from the press.
        draggingPresetGridName.value = null
        presetGridAutoScrollSpeed.floatValue = 0f
        reorderPresetName.value = preset.name
    }
}

/** The grid card's long press without a drag. */
internal fun PresetGridLongPress(
    preset: BrushPresetInfo, draggingPresetGridNameState: MutableState<String?>,
    gridAutoScrollSpeedState: MutableFloatState, reorderPresetNameState: MutableState<String?>,
) = PresetDragResetAction(preset, draggingPresetGridNameState, gridAutoScrollSpeedState, reorderPresetNameState)
