/*
 * Handles a plain tap on a preset list item. Tapping the already selected preset opens its detail
 * view by index, and tapping any other preset asks the view model to select it. Unlike the card
 * tap, there is no batch-mode branch.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.selectBrushPreset

private class PresetItemClickAction(
    private val isSelected: Boolean,
    private val preset: BrushPresetInfo,
    private val vm: PaintViewModel,
    private val view: MutableState<BrushView?>,
) : () -> Unit {
    override fun invoke() {
        if (isSelected) {
            // 已选中：进入笔刷详情
            view.value = BrushView.Detail(preset.index)
        } else {
            // 未选中：切换笔刷
            vm.selectBrushPreset(preset.index)
        }
    }
}

internal fun presetListTap(isSelected: Boolean, preset: BrushPresetInfo, vm: PaintViewModel, view: MutableState<BrushView?>) =
    PresetItemClickAction(isSelected, preset, vm, view)()
