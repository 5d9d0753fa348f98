/*
 * Builds the card tap used while reordering is on. A tap on an unselected preset selects it in the
 * view model, and a tap on the already selected one opens its detail view.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.selectBrushPreset

internal class PresetSelectOrOpenAction(
    private val isSelected: Boolean,
    private val preset: BrushPresetInfo,
    private val vm: PaintViewModel,
    private val view: MutableState<BrushView?>,
) : () -> Unit {
    override fun invoke() {
        // isSelected is captured at construction, so the action has to be rebuilt after the
        // selection changes for this branch to be reached.
        if (isSelected) {
            view.value = BrushView.Detail(preset.index)
        } else {
            vm.selectBrushPreset(preset.index)
        }
    }
}

/** The grid card's tap while reordering is on: select, or open the selected preset. */
internal fun PresetGridTap(isActive: Boolean, preset: BrushPresetInfo, vm: PaintViewModel, viewState: MutableState<BrushView?>) =
    PresetSelectOrOpenAction(isActive, preset, vm, viewState)
