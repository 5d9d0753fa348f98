/*
 * Resets the long-pressed project to null, the same first step that each of the other card actions
 * takes.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Project

internal class ClearLongPressAction(private val longPressedProjectState: MutableState<Project?>) : () -> Unit {
    override fun invoke() {
        longPressedProjectState.value = null
    }
}
