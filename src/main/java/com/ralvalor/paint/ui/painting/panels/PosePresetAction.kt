/*
 * Click action that asks the view model to apply the pose preset named by presetKey.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.set3DPosePreset

internal class PosePresetAction(
    private val vm: PaintViewModel,
    private val presetKey: String
) : () -> Unit {
    override fun invoke() = vm.set3DPosePreset(presetKey)
}
