/*
 * Slider change handler that sets the joint's angle on every move, first recording the layer's 3D
 * state in state it shares with SliderCommitAction.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.set3DJointAngle
import com.ralvalor.paint.model.Model3DState

internal class JointSliderChange(
    private val vm: PaintViewModel,
    private val joint: JointDef,
    private val activeSliderStartState: MutableState<Model3DState?>
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        // Only the first change of a drag records the start; later moves see a non-null value and
        // keep that start.
        if (activeSliderStartState.value == null) {
            activeSliderStartState.value = vm.currentLayer3DState
        }
        vm.set3DJointAngle(joint.key, v)
    }
}
