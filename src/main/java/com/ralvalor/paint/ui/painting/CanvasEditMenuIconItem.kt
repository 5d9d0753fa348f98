/*
 * Renders one lazy-list entry for a canvas edit action as an icon row. It takes the action at the
 * index, finds its position in the full actions list and its localized title, then passes these
 * with the draft state and icon colors to CanvasEditIconRow.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.model.CanvasEditAction

@Suppress("UNCHECKED_CAST")
class CanvasEditMenuIconItem(
    private val items: List<CanvasEditAction>,
    private val actions: List<CanvasEditAction>,
    private val draftState: MutableState<*>,
    private val iconColors: IconButtonColors
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val action = items[index]
        // indexOf compares by equality and returns the first match. An action missing from actions
        // gives -1, and duplicates all resolve to the first position.
        val actionIndex = actions.indexOf(action)
        val title = stringResource(getTitleRes(action))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            CanvasEditIconRow(action, title, actions, actionIndex, draftState, iconColors)
        }
    }
}
