package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.push3DUndoState
import com.ralvalor.paint.core.set3DJointAngle
import com.ralvalor.paint.model.Model3DState

/**
 * Zeros one joint. An angle of 0.03 is skipped, while -0.05 is reset.
 */
internal class JointResetAction(
    private val angle: Float,
    private val vm: PaintViewModel,
    private val state: Model3DState,
    private val joint: JointDef
) : () -> Unit {
    override fun invoke() {
        // Angles this close to zero are already reset; avoid a no-op undo entry
        if (kotlin.math.abs(angle) >= 0.05f) {
            // The undo snapshot is the state captured at construction, pushed before the angle
            // changes.
            vm.push3DUndoState(state)
            vm.set3DJointAngle(joint.key, 0f)
        }
    }
}
