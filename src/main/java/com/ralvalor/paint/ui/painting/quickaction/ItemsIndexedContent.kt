/*
 * Renders one row of the active quick actions, passing flags for first, last and more-than-one,
 * plus move-up, move-down and remove callbacks that each replace the list in currentActionsState.
 */
package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralvalor.paint.model.QuickAction

/** Row for one entry of the list of active quick actions. */
@Composable
internal fun LazyItemScope.ItemsIndexedContent(
    items: List<QuickAction>,
    index: Int,
    currentActionsState: MutableState<List<QuickAction>>,
) {
    val action = items[index]
    // Delegated so assignments in the callbacks write a new list to the shared state.
    var currentActions by currentActionsState
    ActiveActionRow(
        index,
        action,
        index == 0,
        index == currentActions.size - 1,
        currentActions.size > 1,
        remember(index) {
            {
                // Reads currentActions when invoked, so the lambda remembered per index uses the
                // current list.
                currentActions = currentActions.toMutableList().apply {
                    // [A,B,C] at index 2: removeAt returns C, add(1, C) gives [A,C,B].
                    add(index - 1, removeAt(index))
                }
            }
        },
        remember(index) {
            {
                currentActions = currentActions.toMutableList().apply {
                    add(index + 1, removeAt(index))
                }
            }
        },
        remember(action) {
            {
                currentActions = currentActions - action
            }
        },
        Modifier.animateItem(),
    )
}
