/*
 * Zero-argument row callback that calls removeAction with the shared list state and the action it
 * captured, so it targets an item, not a position.
 */
package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.model.QuickAction

internal class QuickActionRemoveAction(
    private val action: QuickAction,
    private val currentActions: MutableState<List<QuickAction>>,
) : () -> Unit {
    override fun invoke() = removeAction(currentActions, action)
}
