/*
 * Clears the long-press target and opens the project. A folder becomes the view model's current
 * folder and the project list is refreshed; any other project is loaded.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.loadProject
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.model.Project

internal class OpenProjectAction(
    private val project: Project,
    private val vm: PaintViewModel,
    private val longPressedProjectState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        // The refresh is called only after the current folder has been changed.
        if (project.isFolder) { vm.setCurrentFolder(project); refreshProjects(vm) }
        else loadProject(vm, project)
    }
}
