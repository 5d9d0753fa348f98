/*
 * Prepares the rename dialog. It clears the long-press target, sets this project as the rename
 * target and fills the name field with the project's current name.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Project

internal class RenameProjectAction(
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
    private val targetRenameProjectState: MutableState<Project?>,
    private val newProjectNameState: MutableState<String>,
    private val showRenameDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        targetRenameProjectState.value = project
        newProjectNameState.value = project.name
        // The dialog flag is set last, after the target and the starting name are in place.
        showRenameDialogState.value = true
    }
}
