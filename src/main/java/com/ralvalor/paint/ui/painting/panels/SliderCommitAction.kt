/*
 * Slider finish action that hands the view model and the start state recorded by JointSliderChange
 * to commitSliderIfNeeded.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Model3DState

internal class SliderCommitAction(
    private val vm: PaintViewModel,
    private val activeSliderStartState: MutableState<Model3DState?>
) : () -> Unit {
    override fun invoke() {
        commitSliderIfNeeded(vm, activeSliderStartState)
    }
}
