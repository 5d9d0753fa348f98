/*
 * Holds a restore's result as counts and flags that default to zero or false, alongside any error
 * messages.
 */
package com.ralvalor.paint.core.backup

data class RestoreOutcome(
    val restoredProjects: Int = 0,
    val restoredAutosaves: Int = 0,
    val restoredBrushes: Int = 0,
    val restoredPalettes: Boolean = false,
    val restoredPreferences: Boolean = false,
    val restoredShortcuts: Boolean = false,
    val restoredReferences: Int = 0,
    val errors: List<String> = emptyList(),
)
