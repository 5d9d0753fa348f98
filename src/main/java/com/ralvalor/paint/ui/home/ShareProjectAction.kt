/*
 * Clears the long-pressed project, then calls shareProjectFile with the stored Context and this
 * project. The Context is held in a field for as long as the action exists.
 */
package com.ralvalor.paint.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.shareProjectFile
import com.ralvalor.paint.model.Project

internal class ShareProjectAction(
    private val context: Context,
    private val project: Project,
    private val longPressedProjectState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
        shareProjectFile(context, project)
    }
}
