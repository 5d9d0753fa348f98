/*
 * Records this project as long-pressed only outside select mode. While select mode is on, a long
 * press leaves the state unchanged.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Project

internal class LongPressProjectAction(
    private val project: Project,
    private val isSelectModeState: MutableState<Boolean>,
    private val longPressedProjectState: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        if (!isSelectModeState.value) longPressedProjectState.value = project
    }
}
