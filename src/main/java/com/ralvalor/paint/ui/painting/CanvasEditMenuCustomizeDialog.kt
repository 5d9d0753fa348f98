/*
 * Shows a dialog for choosing which canvas edit actions go in the menu and in what order. The
 * working choice lives only in a saveable encoded string. Each recomposition decodes it into the
 * selected list, and the available list is the catalog minus those entries. Every add, remove,
 * move or reset re-encodes a new list into that string. The view model is touched only when Save
 * writes the decoded list back. Cancel or dismissal drops the string.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateCanvasEditMenuActions
import com.ralvalor.paint.model.CanvasEditAction
import com.ralvalor.paint.ui.theme.morandi

/**
 * Gives each action its display string. The three clipboard entries have their own strings, and a
 * shortcut reuses the titleRes of its wrapped action. Because this is a `when` expression with no
 * else branch, it compiles only while these branches cover every CanvasEditAction.
 */
val CanvasEditAction.titleRes: Int
    get() = when (this) {
        CanvasEditAction.Clipboard.CUT -> R.string.canvas_edit_cut
        CanvasEditAction.Clipboard.COPY -> R.string.copy
        CanvasEditAction.Clipboard.PASTE -> R.string.paste
        is CanvasEditAction.Shortcut -> action.titleRes
    }

/**
 * Gives each action its icon, using the same branching as titleRes. A new action kind needs a
 * branch here and in titleRes so that rows can show both.
 */
val CanvasEditAction.iconRes: Int
    get() = when (this) {
        CanvasEditAction.Clipboard.CUT -> R.drawable.ic_cut
        CanvasEditAction.Clipboard.COPY -> R.drawable.ic_copy
        CanvasEditAction.Clipboard.PASTE -> R.drawable.ic_paste
        is CanvasEditAction.Shortcut -> action.iconRes
    }

/** The entry's stable key (its token in [CanvasEditAction.encode]'s form). */
val CanvasEditAction.id: String
    get() = CanvasEditAction.encode(listOf(this))

/**
 * Per-action include/exclude checklist, split into two tabs:
 * - Selected: in-menu actions, shown in order
 * - Available: actions that can still be added, shown in catalog order
 */
@Composable
fun CanvasEditMenuCustomizeDialog(
    vm: PaintViewModel,
    onDismiss: () -> Unit,
) {
    // Holds the working selection as an encoded string, which rememberSaveable can keep across
    // configuration changes. It is read from the view model only on first composition, so later
    // changes in the view model do not reach an open dialog.
    val encoded = rememberSaveable {
        mutableStateOf(CanvasEditAction.encode(vm.canvasEditMenuActions))
    }

    // Derived from the encoded string on every recomposition.
    val selected = CanvasEditAction.decode(encoded.value)
    // Keeps catalog order and drops anything already selected. For example, with catalog [CUT,
    // COPY, PASTE] and selected [PASTE], this gives [CUT, COPY].
    val available = CanvasEditAction.available.filterNot { it in selected }

    // false = Selected tab, true = Available tab.
    val showAvailable = rememberSaveable { mutableStateOf(false) }
    // Each tab has its own scroll state, so switching tabs returns to where that tab was left.
    val selectedListState = rememberLazyListState()
    val availableListState = rememberLazyListState()

    val density = LocalDensity.current
    // Converts the window's pixel height to dp for the size rules below. For example, 2000px at
    // density 2.5 gives 800dp.
    val windowHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }

    // Dialog text and buttons use the theme's text color.
    val dialogTextColor = morandi.text
    val dialogTextButtonColors = ButtonDefaults.textButtonColors(contentColor = dialogTextColor)
    // The up and down arrows are disabled at the ends of the list, so the disabled color is a
    // faded subText.
    val dialogIconButtonColors = IconButtonDefaults.iconButtonColors(
        contentColor = morandi.text,
        disabledContentColor = morandi.subText.copy(alpha = 0.35f)
    )

    // Back or an outside tap goes to onDismiss, the same path as Cancel, so the working selection
    // is discarded.
    Dialog(
        onDismissRequest = onDismiss,
        // usePlatformDefaultWidth = false: the width is set by the Surface below (up to 560dp).
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The 16dp padding comes before the width and height caps, so it acts as a margin outside
        // the panel. For example, an 800dp-tall window gives min(720dp, 640dp), which is 640dp.
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                // Height capped at 90% of the window height, at most 640dp.
                .heightIn(max = minOf(0.9f * windowHeight, 640.dp)),
            shape = RoundedCornerShape(16.dp),
            color = morandi.panel,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.canvas_edit_customize), fontSize = 17.sp,
                    color = morandi.text)

                // Index 0 or 1 here must match the false-then-true order in which the tabs are
                // emitted below, or the indicator marks the wrong tab.
                PrimaryTabRow(
                    selectedTabIndex = if (showAvailable.value) 1 else 0,
                    containerColor = morandi.panel,
                    contentColor = morandi.text,
                    indicator = {
                        TabRowDefaults.PrimaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(if (showAvailable.value) 1 else 0),
                            color = morandi.accent,
                        )
                    },
                    divider = { HorizontalDivider(color = morandi.subText) },
                ) {
                    // Emits the Selected tab, then the Available tab. Each label is formatted with
                    // its list's current size, so the counts update after every edit.
                    listOf(false, true).forEach { isAvailable ->
                        Tab(
                            selected = showAvailable.value == isAvailable,
                            onClick = { showAvailable.value = isAvailable },
                            text = {
                                Text(
                                    stringResource(
                                        if (isAvailable) R.string.canvas_edit_available_tab
                                        else R.string.canvas_edit_selected_tab,
                                        if (isAvailable) available.size else selected.size,
                                    ),
                                    fontSize = 13.sp,
                                )
                            },
                            selectedContentColor = morandi.text,
                            unselectedContentColor = morandi.text.copy(alpha = 0.65f),
                        )
                    }
                }

                // With weight(1f), the list takes the height left between the title, tab row and
                // buttons, and scrolls inside the capped panel. The list state is swapped with the
                // active tab.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = if (showAvailable.value) availableListState else selectedListState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Extra space at the top, only on tall windows.
                    if (windowHeight >= 480.dp) {
                        // This spacer is a list item, so it scrolls away with the rows.
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                    if (!showAvailable.value) {
                        // The "selected:" and "available:" prefixes keep key sets distinct between
                        // tabs. Within this tab, keys are unique only while each action appears at
                        // most once in selected.
                        items(selected.size, key = { "selected:${selected[it].id}" }) { i ->
                            val entry = selected[i]
                            // idx is the entry's position used by the move buttons. When each
                            // action appears once, it equals i.
                            val idx = selected.indexOf(entry)
                            // Marks the bottom row, whose down arrow is disabled.
                            val last = idx == selected.lastIndex
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable { encoded.value = CanvasEditAction.encode(selected - entry) }
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PaintIcon(
                                    iconRes = entry.iconRes,
                                    tint = Color.Unspecified,
                                    size = 20.dp,
                                    contentDescription = stringResource(entry.titleRes),
                                    modifier = Modifier.padding(end = 12.dp),
                                )
                                Text(stringResource(entry.titleRes), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                                // Moves the entry up one place by removing it and reinserting it
                                // one slot earlier. For example, [A, B, C] with idx 2 becomes [A,
                                // B] and then [A, C, B]. The button is enabled only when idx > 0,
                                // so the insert index is never -1.
                                IconButton(
                                    onClick = { encoded.value = CanvasEditAction.encode(selected.toMutableList().apply { add(idx - 1, removeAt(idx)) }) },
                                    enabled = idx > 0,
                                    colors = dialogIconButtonColors,
                                ) {
                                    Icon(Icons.Default.ArrowUpward, stringResource(R.string.canvas_edit_move_up))
                                }
                                // Moves the entry down one place. For example, [A, B, C] with idx
                                // 0 becomes [B, C] and then [B, A, C]. The button is disabled on
                                // the last row, so idx + 1 is never past the end of the shortened
                                // list.
                                IconButton(
                                    onClick = { encoded.value = CanvasEditAction.encode(selected.toMutableList().apply { add(idx + 1, removeAt(idx)) }) },
                                    enabled = !last,
                                    colors = dialogIconButtonColors,
                                ) {
                                    Icon(Icons.Default.ArrowDownward, stringResource(R.string.canvas_edit_move_down))
                                }
                                // Removes the entry from the working selection. It shows up on the
                                // Available tab on the next recomposition.
                                IconButton(
                                    onClick = { encoded.value = CanvasEditAction.encode(selected - entry) },
                                    colors = IconButtonDefaults.iconButtonColors(contentColor = morandi.subText),
                                ) {
                                    Icon(Icons.Default.RemoveCircleOutline, stringResource(R.string.delete))
                                }
                            }
                        }
                    }
                    if (showAvailable.value) {
                        // Available rows have no reorder controls. Adding always appends, so a
                        // newly added action goes to the end of the selected order.
                        items(available.size, key = { "available:${available[it].id}" }) { i ->
                            val entry = available[i]
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable { encoded.value = CanvasEditAction.encode(selected + entry) }
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PaintIcon(
                                    iconRes = entry.iconRes,
                                    tint = Color.Unspecified,
                                    size = 20.dp,
                                    contentDescription = stringResource(entry.titleRes),
                                    modifier = Modifier.padding(end = 12.dp),
                                )
                                Text(stringResource(entry.titleRes), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                                // Does the same as tapping the row, and gives a visible add
                                // target.
                                TextButton(
                                    onClick = { encoded.value = CanvasEditAction.encode(selected + entry) },
                                    colors = dialogTextButtonColors,
                                ) {
                                    // The icon has no content description because the "add" text
                                    // next to it already labels the button.
                                    Icon(Icons.Default.AddCircleOutline, null, modifier = Modifier.size(16.dp))
                                    Text(stringResource(R.string.add), modifier = Modifier.padding(start = 4.dp))
                                }
                            }
                        }
                    }
                    // Shown only on the Available tab once every catalog action is selected, so
                    // the tab is never blank.
                    if (showAvailable.value && available.isEmpty()) {
                        item {
                            Text(
                                stringResource(R.string.canvas_edit_all_selected), color = morandi.subText,
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // Reset on the left, Cancel/Save on the right; wraps to a second row when too narrow.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Replaces only the working string with the default action list. Nothing
                    // reaches the view model until Save.
                    TextButton(
                        onClick = { encoded.value = CanvasEditAction.encode(CanvasEditAction.defaults) },
                        colors = dialogTextButtonColors,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(stringResource(R.string.reset)) }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Closes without writing, so edits made since the dialog opened are lost.
                        TextButton(onClick = onDismiss, colors = dialogTextButtonColors) {
                            Text(stringResource(R.string.cancel))
                        }
                        // Saves the list decoded in this recomposition, which is what the Selected
                        // tab shows, and then closes the dialog.
                        Button(
                            onClick = {
                                vm.updateCanvasEditMenuActions(selected)
                                onDismiss()
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = morandi.accent,
                                contentColor = morandi.onAccent,
                            ),
                        ) { Text(stringResource(R.string.save)) }
                    }
                }
            }
        }
    }
}
