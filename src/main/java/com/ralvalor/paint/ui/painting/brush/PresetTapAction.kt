/*
 * Builds the card's normal tap handler, whose effect depends on the mode. In batch mode it toggles
 * the preset's name in the selected set. Otherwise it opens the detail view for the selected
 * preset or selects an unselected one.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.selectBrushPreset

internal class PresetTapAction(
    private val preset: BrushPresetInfo,
    private val isSelected: Boolean,
    private val vm: PaintViewModel,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedPresets: MutableState<Set<String>>,
    private val view: MutableState<BrushView?>,
) : () -> Unit {
    override fun invoke() {
        if (isBatchMode.value) {
            val isInBatch = preset.name in selectedPresets.value
            // A new Set is assigned each time rather than changing the old one, which is what lets
            // the MutableState register the change; for example, {A, B} tapped on B becomes {A}.
            selectedPresets.value =
                if (isInBatch) selectedPresets.value - preset.name
                else selectedPresets.value + preset.name
        } else if (isSelected) {
            // The detail view is keyed by preset index, not by name, the same index the view model
            // uses to select presets.
            view.value = BrushView.Detail(preset.index)
        } else {
            vm.selectBrushPreset(preset.index)
        }
    }
}

/** The grid card's own tap. */
internal fun PresetCardTap(
    preset: BrushPresetInfo, isActive: Boolean, vm: PaintViewModel, isBatchModeState: MutableState<Boolean>,
    selectedPresetsState: MutableState<Set<String>>, viewState: MutableState<BrushView?>,
) = PresetTapAction(preset, isActive, vm, isBatchModeState, selectedPresetsState, viewState)
