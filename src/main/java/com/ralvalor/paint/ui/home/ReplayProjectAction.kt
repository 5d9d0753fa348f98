/*
 * Clears the long-press target, then hands the view model and the project to goReplay. The state
 * is cleared before the replay call.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.goReplay
import com.ralvalor.paint.model.Project

internal class ReplayProjectAction(
    private val vm: PaintViewModel,
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        goReplay(vm, project)
    }
}
