package com.ralvalor.paint.ui.painting.quickaction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.executeQuickAction
import com.ralvalor.paint.core.isQuickActionActivated
import com.ralvalor.paint.core.persistQuickActionsState
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import com.ralvalor.paint.ui.painting.QuickWindowFrame
import com.ralvalor.paint.ui.painting.rememberQuickWindowPlace
import com.ralvalor.paint.ui.painting.quickWindowOffset

internal fun moveUp(currentActions: MutableState<List<QuickAction>>, index: Int) {
    if (index <= 0) return
    currentActions.value = currentActions.value.toMutableList().apply { add(index - 1, removeAt(index)) }
}

internal fun moveDown(currentActions: MutableState<List<QuickAction>>, index: Int) {
    if (index >= currentActions.value.size - 1) return
    currentActions.value = currentActions.value.toMutableList().apply { add(index + 1, removeAt(index)) }
}

internal fun removeAction(currentActions: MutableState<List<QuickAction>>, action: QuickAction) {
    currentActions.value = currentActions.value - action
}

/**
 * The floating quick action window: one button per action of [PaintViewModel.quickActions]. The
 * pencil turns it into the list editor (order, remove, add); the check keeps the edited list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickActionWindow(
    model: PaintViewModel,
    hazeState: HazeState?,
    popupOpacity: Float,
    onClose: () -> Unit,
) {
    val place = rememberQuickWindowPlace(model::quickActionWindowX, model::quickActionWindowY, 200.dp, 160.dp)
    var editing by remember { mutableStateOf(false) }
    val currentActions = remember { mutableStateOf(model.quickActions) }

    QuickWindowFrame(
        model, UiPanelSlot.QUICK_ACTION, place, model::quickActionWindowWidth, model::quickActionWindowHeight, hazeState, popupOpacity,
        Modifier.quickWindowOffset(place),
    ) {
        Column(Modifier.width(200.dp).padding(bottom = 8.dp)) {
            val drag = if (editing) {
                QuickActionEditorDragHandler(place.defaultW, place.defaultH, model, place.screenWidthPx, place.screenHeightPx, place.windowSize)
            } else {
                QuickActionWindowDragHandler(place.defaultW, place.defaultH, model, place.screenWidthPx, place.screenHeightPx, place.windowSize)
            }
            Row(
                Modifier.fillMaxWidth().height(38.dp).pointerInput(editing, drag).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                HeaderButton(if (editing) R.drawable.ic_check else R.drawable.ic_pencil) {
                    if (editing) {
                        model.quickActions = currentActions.value
                        model.persistQuickActionsState()
                    } else {
                        currentActions.value = model.quickActions
                    }
                    editing = !editing
                }
                Box(Modifier.width(20.dp).height(3.dp).clip(CircleShape).background(morandi.icon.copy(alpha = 0.3f)))
                PanelCloseButton(onClick = onClose)
            }
            if (editing) {
                val items = currentActions.value
                val content = QuickActionItemContent(items, currentActions)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                    items(items.size, key = { items[it].name }) { index -> with(content) { Content(index) } }
                    val addable = QuickAction.entries.filter { it !in items }
                    items(addable.size, key = { "add_" + addable[it].name }) { i ->
                        val action = addable[i]
                        Row(
                            Modifier.fillMaxWidth().clickable { currentActions.value = currentActions.value + action }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(14.dp), tint = morandi.accent)
                            Text(stringResource(action.titleRes), color = morandi.subText, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
            } else {
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    model.quickActions.forEach { action ->
                        val active = model.isQuickActionActivated(action)
                        Box(
                            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (active) morandi.accent.copy(alpha = 0.22f) else morandi.panelHi.copy(alpha = 0.35f))
                                .clickable { model.executeQuickAction(action) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painterResource(action.iconRes), stringResource(action.titleRes), Modifier.size(20.dp),
                                tint = if (active) morandi.accentHi else morandi.icon,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeaderButton(icon: Int, onClick: () -> Unit) {
    Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), null, Modifier.size(16.dp), tint = morandi.icon)
    }
}

/** One row of the list editor: the action, and its move up, move down and remove buttons. */
@Composable
internal fun ActiveActionRow(
    index: Int,
    action: QuickAction,
    isFirst: Boolean,
    isLast: Boolean,
    canMove: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("${index + 1}", color = morandi.subText, fontSize = 10.sp)
        Icon(painterResource(action.iconRes), null, Modifier.size(16.dp), tint = morandi.icon)
        Text(stringResource(action.titleRes), Modifier.weight(1f), color = morandi.text, fontSize = 12.sp, maxLines = 1)
        RowButton(R.drawable.ic_chevron_up, canMove && !isFirst, onMoveUp)
        RowButton(R.drawable.ic_chevron_down, canMove && !isLast, onMoveDown)
        RowButton(R.drawable.ic_close, true, onRemove)
    }
}

@Composable
private fun RowButton(icon: Int, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), null, Modifier.size(14.dp), tint = if (enabled) morandi.icon else morandi.subText.copy(alpha = 0.3f))
    }
}
