/*
 * Handles a tap on a project card. In select mode it gives haptic feedback and toggles the project
 * in the selection list; otherwise it enters a folder or loads the project.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.loadProject
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.model.Project

internal class ProjectTapAction(
    private val haptic: HapticFeedback,
    private val isSelected: Boolean,
    private val selectedProjects: SnapshotStateList<Project>,
    private val project: Project,
    private val vm: PaintViewModel,
    private val isSelectModeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSelectModeState.value) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // The toggle direction comes from isSelected, which is captured when the action is
            // built, not from a lookup in the list. A false value adds the project, and a true
            // value removes it.
            if (isSelected) selectedProjects.remove(project) else selectedProjects.add(project)
        } else {
            if (project.isFolder) { vm.setCurrentFolder(project); refreshProjects(vm) } else loadProject(vm, project)
        }
    }
}
