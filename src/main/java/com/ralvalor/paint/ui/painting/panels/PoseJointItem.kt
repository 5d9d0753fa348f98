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
    activeSliderStartState: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val joint = items[index]
    val value = state.jointAngles[joint.key] ?: 0f
    val label = stringResource(joint.titleRes)
    val onValueChange = remember(model, joint) {
        // The angle is not a key, so this action survives angle changes while dragging.
        PoseSliderChangeAction(model, joint, activeSliderStartState)
    }
    val onSliderStart = remember(model) {
        // Depends only on the model and shares the start flag with the change action.
        PoseSliderStartAction(model, activeSliderStartState)
    }
    val onSliderEnd = remember(value, model, state, joint) {
        // Captures the current angle, so it is rebuilt whenever the value changes.
        PoseSliderEndAction(value, model, state, joint)
    }
    PoseAngleRow(label = label, value = value, min = joint.min, max = joint.max, onValueChange = onValueChange, onSliderStart = onSliderStart, onSliderEnd = onSliderEnd)
}
