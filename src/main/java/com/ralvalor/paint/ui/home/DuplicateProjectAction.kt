/*
 * Clears the long-press target, then passes the view model and the project to duplicateProject.
 * The state is cleared before the duplicate call is made.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.duplicateProject
import com.ralvalor.paint.model.Project

internal class DuplicateProjectAction(
    private val vm: PaintViewModel,
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        duplicateProject(vm, project)
    }
}
