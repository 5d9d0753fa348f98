/*
 * Clears the long-press target, sets this single project as the move target list and opens the
 * move dialog. The new list replaces any earlier targets instead of adding to them.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Project

internal class MoveProjectAction(
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
    private val targetMoveProjectsState: MutableState<List<Project>>,
    private val showMoveDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        targetMoveProjectsState.value = listOf(project)
        showMoveDialogState.value = true
    }
}
