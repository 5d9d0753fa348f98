/*
 * Handles a tap on a preset card, checking three cases in order. In batch mode the tap toggles the
 * preset's name in the selection set. Otherwise, a tap on the already selected preset opens its
 * detail view, and a tap on any other preset selects it through the view model.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.selectBrushPreset

private class PresetCardClickAction(
    private val preset: BrushPresetInfo,
    private val isSelected: Boolean,
    private val vm: PaintViewModel,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedPresets: MutableState<Set<String>>,
    private val view: MutableState<BrushView?>,
) : () -> Unit {
    override fun invoke() {
        if (isBatchMode.value) {
            // Copies the set into a new one and assigns it back, so the state receives a new value
            // and the old set is not mutated. For example, with {"a","b"} selected, tapping "b"
            // gives {"a"}.
            val newSet = selectedPresets.value.toMutableSet()
            if (newSet.contains(preset.name)) {
                newSet.remove(preset.name)
            } else {
                newSet.add(preset.name)
            }
            selectedPresets.value = newSet
        } else if (isSelected) {
            view.value = BrushView.Detail(preset.index)
        } else {
            vm.selectBrushPreset(preset.index)
        }
    }
}

internal fun presetRowTap(
    preset: BrushPresetInfo, isSelected: Boolean, vm: PaintViewModel, isBatchMode: MutableState<Boolean>,
    selectedPresets: MutableState<Set<String>>, view: MutableState<BrushView?>,
) = PresetCardClickAction(preset, isSelected, vm, isBatchMode, selectedPresets, view)()
