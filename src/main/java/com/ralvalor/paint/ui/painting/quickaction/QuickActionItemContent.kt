/*
 * Builds one row of the active quick actions list. It works out the first, last and movable flags
 * from the size of currentActions and attaches move and remove callbacks that all edit that shared
 * list state.
 */
package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ralvalor.paint.model.QuickAction

// Row content for one entry of the active quick actions list.
internal class QuickActionItemContent(
    private val items: List<QuickAction>,
    private val currentActions: MutableState<List<QuickAction>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be valid in items, while isLast and canMove read currentActions, so the
        // two lists are assumed to be the same length.
        val action = items[index]
        // Move callbacks are remembered by index, so they are rebuilt only when the row's position
        // changes. Remove is keyed by the action itself because it removes by item, not by
        // position.
        ActiveActionRow(
            index = index,
            action = action,
            isFirst = index == 0,
            isLast = index == currentActions.value.size - 1,
            canMove = currentActions.value.size > 1,
            onMoveUp = remember(index) { QuickActionMoveUpAction(index, currentActions) },
            onMoveDown = remember(index) { QuickActionMoveDownAction(index, currentActions) },
            onRemove = remember(action) { QuickActionRemoveAction(action, currentActions) },
            modifier = Modifier.animateItem()
        )
    }
}
