/*
 * Renders move-up, move-down and remove buttons for one entry of a canvas edit action list. Each
 * button builds a new list and writes its encoded form into the shared draft state, leaving the
 * passed list unchanged.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.model.CanvasEditAction

@Composable
internal fun ControlsContent(
    actions: List<CanvasEditAction>,
    index: Int,
    draft: MutableState<String>,
    iconColors: IconButtonColors,
    action: CanvasEditAction,
    title: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Direction -1 moves the entry one place toward the start and +1 toward the end; the
        // button is disabled when the target falls outside the list, so index 0 disables up.
        listOf(-1, 1).forEach { direction ->
            val target = index + direction
            // Removing first and then inserting at index plus direction swaps neighbours: with
            // index 2 in a four-item list, moving down leaves three items and reinserts at 3, the
            // end.
            IconButton(
                onClick = {
                    val mutable = actions.toMutableList()
                    mutable.add(index + direction, mutable.removeAt(index))
                    draft.value = CanvasEditAction.encode(mutable)
                },
                enabled = target in actions.indices,
                modifier = Modifier.size(48.dp),
                colors = iconColors,
            ) {
                // The sign of direction picks both the arrow and the description, which includes
                // the title.
                Icon(
                    painter = painterResource(if (direction < 0) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down),
                    contentDescription = stringResource(if (direction < 0) R.string.canvas_edit_move_up else R.string.canvas_edit_move_down, title),
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // The minus operator drops the first entry equal to action; disabling at size one keeps
        // the list from being emptied.
        IconButton(
            onClick = { draft.value = CanvasEditAction.encode(actions - action) },
            enabled = actions.size > 1,
            modifier = Modifier.size(48.dp),
            colors = iconColors,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_minus),
                contentDescription = stringResource(R.string.canvas_edit_remove, title),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
