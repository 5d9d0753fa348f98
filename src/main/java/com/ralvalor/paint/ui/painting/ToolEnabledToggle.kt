/*
 * Adds the tool to the enabled set or removes it, assigning a new set so the state change is
 * observed.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.Tool

internal class ToolEnabledToggle(
    private val tool: Tool,
    private val enabledTools: MutableState<Set<Tool>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        enabledTools.value = if (enabled) {
            enabledTools.value + tool
        } else {
            enabledTools.value - tool
        }
    }
}
