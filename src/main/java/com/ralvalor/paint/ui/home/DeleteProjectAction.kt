/*
 * Clears the long-press target and marks this project as pending deletion. Nothing is deleted
 * here; only the two states are set.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Project

internal class DeleteProjectAction(
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
    private val projectToDeleteState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        projectToDeleteState.value = project
    }
}
