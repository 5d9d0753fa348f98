/*
 * Zero-argument row callback that calls moveUp with the shared list state and the index it
 * captured when created.
 */
package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.model.QuickAction

internal class QuickActionMoveUpAction(
    private val index: Int,
    private val currentActions: MutableState<List<QuickAction>>,
) : () -> Unit {
    override fun invoke() = moveUp(currentActions, index)
}
