/*
 * Builds the long-press menu entries for one gallery project. Open, Rename and Delete appear for
 * every project. Share, Duplicate and Move appear only for non-folder projects, and Replay is
 * added when a non-folder project has a recording. Each entry's click handler is an action object
 * created inside remember, so it survives recomposition until its keys change. The MutableState
 * holders are shared with the caller, and the actions receive them so a click can drive the
 * caller's dialogs and selection state.
 */
package com.ralvalor.paint.ui.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.Project
import com.ralvalor.paint.ui.theme.AppColors

/**
 * Holds no state of its own; every MutableState parameter belongs to the caller and is only
 * forwarded to the action objects.
 */
internal class HomeDropdownMenuContent(
    private val project: Project,
    private val viewModel: PaintViewModel,
    private val colors: AppColors,
    private val context: Context,
    private val longPressedProject: MutableState<Project?>,
    private val targetMoveProjects: MutableState<List<Project>>,
    private val showMoveDialog: MutableState<Boolean>,
    private val targetRenameProject: MutableState<Project?>,
    private val newProjectName: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val projectToDelete: MutableState<Project?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        HomeDropdownMenuItem(
            text = stringResource(if (project.isFolder) R.string.gallery_action_open_stack else R.string.gallery_action_open_artwork),
            iconRes = R.drawable.ic_external_link,
            onClick = remember(project, viewModel) { OpenProjectAction(project, viewModel, longPressedProject) }
        )

        if (!project.isFolder && project.hasRecording) {
            HomeDropdownMenuItem(
                text = stringResource(R.string.gallery_action_replay),
                iconRes = R.drawable.ic_play,
                iconColor = colors.accent,
                textColor = colors.accent,
                onClick = remember(viewModel, project) { ReplayProjectAction(viewModel, project, longPressedProject) }
            )
        }

        if (!project.isFolder) {
            HomeDropdownMenuItem(
                text = stringResource(R.string.gallery_action_share_artwork),
                iconRes = R.drawable.ic_share,
                onClick = remember(context, project) { ShareProjectAction(context, project, longPressedProject) }
            )
            HomeDropdownMenuItem(
                text = stringResource(R.string.home_draft_duplicate),
                iconRes = R.drawable.ic_copy,
                onClick = remember(viewModel, project) { DuplicateProjectAction(viewModel, project, longPressedProject) }
            )
            HomeDropdownMenuItem(
                text = stringResource(R.string.gallery_action_move_to_stack),
                iconRes = R.drawable.ic_folder_symlink,
                onClick = remember(project) {
                    // Keyed on project alone, so the remembered action keeps whichever state
                    // holders were passed when it was first created for that project.
                    MoveProjectAction(project, longPressedProject, targetMoveProjects, showMoveDialog)
                }
            )
        }

        HomeDropdownMenuItem(
            text = stringResource(R.string.home_draft_rename),
            iconRes = R.drawable.ic_pencil,
            onClick = remember(project) {
                RenameProjectAction(
                    project,
                    longPressedProject,
                    targetRenameProject,
                    newProjectName,
                    showRenameDialog
                )
            }
        )
        // Marked destructive, and the label switches between stack and artwork wording by
        // isFolder.
        HomeDropdownMenuItem(
            text = stringResource(if (project.isFolder) R.string.gallery_action_delete_stack else R.string.gallery_action_delete_artwork),
            iconRes = R.drawable.ic_trash,
            isDestructive = true,
            onClick = remember(project) { DeleteProjectAction(project, longPressedProject, projectToDelete) }
        )
    }
}
