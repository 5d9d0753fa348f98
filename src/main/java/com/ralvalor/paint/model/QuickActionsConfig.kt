package com.ralvalor.paint.model

/**
 * User-tunable Quick Action configuration: the actions in order, their layout
 * and whether labels are shown. Pure domain data.
 */
data class QuickActionsConfig(
    val actions: List<QuickAction> = QuickAction.DEFAULT_ACTIONS,
    val layoutMode: QuickActionLayoutMode = QuickActionLayoutMode.COLUMN,
    val showLabels: Boolean = false,
)
