package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Model3DState

// Item content for one joint angle slider; missing angles show as 0.
internal fun poseJointItem(
    items: List<JointDef>,
    state: Model3DState,
    model: PaintViewModel,
    activeSliderStartState: MutableState<Model3DState?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val joint = items[index]
    val value = state.jointAngles[joint.key] ?: 0f
    val label = stringResource(joint.titleRes)
    val onValueChange = remember(model, joint) {
        // The angle is not a key, so this action survives angle changes while dragging.
        JointSliderChange(model, joint, activeSliderStartState)
    }
    val onRelease = remember(model) {
        // Depends only on the model and shares the drag's start state with the change action.
        SliderCommitAction(model, activeSliderStartState)
    }
    val onReset = remember(value, model, state, joint) {
        // Captures the current angle, so it is rebuilt whenever the value changes.
        JointResetAction(value, model, state, joint)
    }
    PoseAngleRow(label, value, joint.min, joint.max, onValueChange, onRelease, onReset)
}
