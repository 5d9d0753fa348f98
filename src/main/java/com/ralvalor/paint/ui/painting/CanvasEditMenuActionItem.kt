/*
 * Renders one lazy-list entry per canvas edit action as a full-width TextButton. The index picks
 * the action from items, and the row shows its icon, its localized title and a trailing plus icon.
 * The click handler is built from actions, the chosen action and the shared draft state.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.model.CanvasEditAction

@Suppress("UNCHECKED_CAST")
class CanvasEditMenuActionItem(
    private val items: List<CanvasEditAction>,
    private val draftState: MutableState<*>,
    private val actions: List<CanvasEditAction>,
    private val buttonColors: ButtonColors
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside it makes the list lookup throw instead
        // of rendering an empty row.
        val action = items[index]
        val title = stringResource(getTitleRes(action))
        // The handler is keyed on draftState, actions and action, so it is rebuilt only when one
        // of them changes, not on every recomposition.
        val onClick = remember(draftState, actions, action) {
            CanvasEditActionClick(actions, action, draftState as MutableState<CanvasEditState?>)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            colors = buttonColors
        ) {
            Icon(painterResource(getIconRes(action)), null, Modifier.size(20.dp))
            // The 1f weight lets the title take the width left over by the two icons, which pushes
            // the plus icon to the far end of the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                fontSize = 14.sp
            )
            Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(18.dp))
        }
    }
}
