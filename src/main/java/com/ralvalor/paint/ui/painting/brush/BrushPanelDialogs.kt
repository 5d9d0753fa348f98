/*
 * Compose dialogs for the brush panel: two action menus (one for a group header, one for a brush
 * preset), three name-entry dialogs and a group picker. None of them decides when it is shown or
 * hidden; they only report user choices through callbacks, and the caller removes them from
 * composition. The two menus build a list of label-to-action pairs filtered by the boolean flags
 * and draw each pair as a clickable row that calls onDismiss before the action. The name-entry
 * dialogs keep the typed text in remembered state, enable the confirm button only for acceptable
 * input and pass the trimmed text to the callback. The confirm buttons and the group picker rows
 * do not call onDismiss, so closing after a choice is left to the caller.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

/**
 * Brush panel dialogs:
 *  - CategoryMenuDialog: menu for a group title with options depending on built-in / user group
 *  - RenameBrushGroupDialog: rename a user group.
 */
@Composable
internal fun CategoryMenuDialog(
    categoryName: String,
    isBuiltIn: Boolean,
    isSpecialPinned: Boolean = false,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onDismiss: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onExportGroup: () -> Unit,
    onBatchManage: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // The raw category name is only mapped for the header text; none of the callbacks receive a
    // name, so the caller must already know which group the menu belongs to.
    val displayName = brushCategoryDisplayName(categoryName)
    // The labels are resolved once into locals because the row loop below identifies the delete
    // row and the built-in tag row by comparing label text against these values, not by position.
    val moveUpText = stringResource(R.string.brush_group_move_up)
    val moveDownText = stringResource(R.string.brush_group_move_down)
    val exportGroupText = stringResource(R.string.brush_export_group_action)
    val batchManageText = stringResource(R.string.brush_batch_manage)
    val renameGroupText = stringResource(R.string.brush_group_rename)
    val deleteGroupText = stringResource(R.string.brush_group_delete)
    val builtInTagText = stringResource(R.string.brush_group_builtin_tag)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {
            Text(
                stringResource(R.string.brush_group_header, displayName),
                color = morandi.text,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Row order is fixed: move up, move down, export, batch manage, then either rename
                // and delete for user groups or the built-in tag. Example: a built-in, non-pinned
                // group with canMoveUp true and canMoveDown false gives move up, export, batch
                // manage and the tag. A built-in special pinned group gets only the allowed moves
                // and batch manage.
                val items = buildList {
                    if (canMoveUp) add(moveUpText to onMoveUp)
                    if (canMoveDown) add(moveDownText to onMoveDown)
                    // Special pinned groups cannot be exported
                    if (!isSpecialPinned) add(exportGroupText to onExportGroup)
                    add(batchManageText to onBatchManage)
                    if (!isBuiltIn) {
                        add(renameGroupText to onRename)
                        add(deleteGroupText to onDelete)
                    } else if (!isSpecialPinned) {
                        // The tag is a label, not an action: its callback does nothing, and the
                        // row below is drawn with clicks disabled and a faded colour.
                        add(builtInTagText to {})
                    }
                }
                for ((label, action) in items) {
                    // Both flags come from text equality with the resolved strings, so each of
                    // these labels must stay different from every other label in the menu.
                    val isDelete = label == deleteGroupText
                    val isDisabled = label == builtInTagText
                    // The click handler calls onDismiss before the action, so the menu is asked to
                    // close before the chosen action runs.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !isDisabled) { onDismiss(); action() }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = label,
                            color = when {
                                // The delete row stands out with a fixed red colour and a
                                // semi-bold weight; every other enabled row uses the theme text
                                // colour.
                                isDelete -> Color(0xFFC86464)
                                isDisabled -> morandi.subText.copy(alpha = 0.6f)
                                else -> morandi.text
                            },
                            fontSize = 13.sp,
                            fontWeight = if (isDelete) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(14.dp),
        containerColor = morandi.panelHi,
    )
}

/**
 * Renames a user brush group. Confirm stays disabled while the text is blank or trims to the
 * current name. For example, with initialName "Ink", typing " Ink " keeps it disabled, and typing
 * "Inks " enables it and passes "Inks" to onRename.
 */
@Composable
internal fun RenameBrushGroupDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // remember has no key, so if initialName changes while the dialog stays composed, the field
    // keeps what the user typed.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(
                stringResource(R.string.common_confirm),
                onClick = { onRename(name.trim()) },
                color = morandi.accent,
                enabled = name.isNotBlank() && name.trim() != initialName,
            )
        },
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.brush_group_rename_hint), color = morandi.subText, fontSize = 12.sp)
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(morandi.panel, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    textStyle = TextStyle(color = morandi.text, fontSize = 14.sp),
                    singleLine = true,
                )
            }
        },
        containerColor = morandi.panelHi,
    )
}

/** Menu for a brush preset: favorite toggle / duplicate / share / reset / rename / reorder / move / delete. */
@Composable
internal fun ReorderBrushMenu(
    presetName: String,
    isBuiltIn: Boolean,
    isFavorite: Boolean,
    isModified: Boolean = false,
    onDismiss: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShare: () -> Unit,
    onReset: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onMoveGroup: () -> Unit,
    onDuplicate: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // As in the group menu, the labels are resolved first so the loop can recognise the delete row
    // by its text.
    val removeFavoriteText = stringResource(R.string.brush_fav_remove)
    val addFavoriteText = stringResource(R.string.brush_fav_add)
    val duplicateBrushText = stringResource(R.string.brush_studio_duplicate_brush)
    val shareActionText = stringResource(R.string.brush_share_action)
    val resetActionText = stringResource(R.string.brush_reset_action)
    val renameText = stringResource(R.string.common_rename)
    val moveUpText = stringResource(R.string.brush_move_up)
    val moveDownText = stringResource(R.string.brush_move_down)
    val moveToGroupText = stringResource(R.string.brush_move_to_group)
    val deleteBrushItemText = stringResource(R.string.brush_delete_brush_item)
    val context = LocalContext.current
    // The translated name is optional. When it is non-null it is drawn as a smaller second line
    // under the preset name; when it is null the title shows only presetName.
    val translatedName = BrushPresetTranslations.getTranslatedDisplayName(context, presetName)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {
            Column {
                Text(
                    text = presetName,
                    color = morandi.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (translatedName != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = translatedName,
                        color = morandi.subText,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A built-in preset that is not modified gets six rows: favourite toggle,
                // duplicate, share, move up, move down and move to group. A modified user preset
                // gets nine, adding reset, rename and delete. Rename and delete appear only when
                // isBuiltIn is false, and reset only when isModified is true.
                val items = buildList {
                    // The label reflects the current favourite state, but both labels lead to the
                    // same onToggleFavorite callback; the caller decides the new state.
                    add((if (isFavorite) removeFavoriteText else addFavoriteText) to onToggleFavorite)
                    add(duplicateBrushText to onDuplicate)
                    add(shareActionText to onShare)
                    if (isModified) add(resetActionText to onReset)
                    if (!isBuiltIn) add(renameText to onRename)
                    add(moveUpText to onUp)
                    add(moveDownText to onDown)
                    add(moveToGroupText to onMoveGroup)
                    if (!isBuiltIn) add(deleteBrushItemText to onDelete)
                }
                for ((label, action) in items) {
                    // This menu has no disabled rows, so every row below is clickable and only the
                    // delete row gets special styling.
                    val isDelete = label == deleteBrushItemText
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .clickable { onDismiss(); action() }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = label,
                            color = if (isDelete) Color(0xFFC86464) else morandi.text,
                            fontSize = 13.sp,
                            fontWeight = if (isDelete) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
        containerColor = morandi.panelHi,
    )
}

/**
 * Creates a new brush preset from a base name. Create is enabled as soon as the name is not blank,
 * and the trimmed name is passed together with the target group.
 */
@Composable
internal fun NewBrushPresetDialog(
    groups: List<String>,
    onDismiss: () -> Unit,
    onCreate: (base: String, targetGroup: String) -> Unit,
) {
    var baseName by remember { mutableStateOf("") }
    // The target group defaults to the first group, or the custom brush group when there are none.
    val customBrushText = stringResource(R.string.brush_studio_custom_brush)
    // The default is remembered without a key. The group is fixed when the dialog first composes,
    // and later changes to groups do not move it. When groups is empty, the custom brush string is
    // used as the group name.
    var targetGroup by remember { mutableStateOf(groups.firstOrNull() ?: customBrushText) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(
                stringResource(R.string.common_create),
                onClick = { onCreate(baseName.trim(), targetGroup) },
                color = morandi.accent,
                enabled = baseName.isNotBlank(),
            )
        },
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.brush_new_dialog_hint), color = morandi.subText, fontSize = 12.sp)
                BasicTextField(
                    value = baseName,
                    onValueChange = { baseName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(morandi.panel, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    textStyle = TextStyle(color = morandi.text, fontSize = 14.sp),
                    singleLine = true,
                )
                // A static, dimmer footnote under the field; it does not change with the input.
                Text(stringResource(R.string.brush_new_base_template), color = morandi.subText.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        },
        containerColor = morandi.panelHi,
    )
}

/**
 * Renames a brush preset. Unlike the group rename, Save is blocked only for blank text, so saving
 * an unchanged name still calls onRename with the trimmed current name.
 */
@Composable
internal fun RenameBrushPresetDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // The field starts from initialName and, like the other dialogs here, does not reset if
    // initialName changes while shown.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(stringResource(R.string.common_save), onClick = { onRename(name.trim()) }, color = morandi.accent, enabled = name.isNotBlank())
        },
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.brush_studio_rename_dialog_hint), color = morandi.subText, fontSize = 12.sp)
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(morandi.panel, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    textStyle = TextStyle(color = morandi.text, fontSize = 14.sp),
                    singleLine = true,
                )
            }
        },
        containerColor = morandi.panelHi,
    )
}

/** Create a new brush group; the name must not match an existing group. */
@Composable
internal fun NewBrushGroupDialog(
    existing: List<String>,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // Starts empty, so Create is disabled until something non-blank is typed.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ReTextButton(stringResource(R.string.common_create), onClick = { onCreate(name.trim()) }, color = morandi.accent, enabled = name.isNotBlank() && name.trim() !in existing)
        },
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = {},
        text = {
            Column {
                Text(stringResource(R.string.brush_new_group_hint), color = morandi.subText, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(morandi.panel, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    textStyle = TextStyle(color = morandi.text, fontSize = 15.sp),
                    singleLine = true,
                )
                // This uses the same trimmed check as the confirm button, so the warning appears
                // exactly when Create is disabled for a duplicate name. Blank input disables
                // Create without a warning.
                if (name.trim() in existing) {
                    Text(stringResource(R.string.brush_group_already_exists), color = Color(0xFFB05552), fontSize = 11.sp)
                }
            }
        },
        containerColor = morandi.panelHi,
    )
}

/** Pick a group as the brush's destination; [title] overrides the default title. */
@Composable
internal fun MoveBrushGroupDialog(
    presetName: String,
    groups: List<String>,
    onDismiss: () -> Unit,
    onMove: (String) -> Unit,
    title: String? = null,
) {
    // Each group row calls onMove directly and does not call onDismiss, so the caller must hide
    // the dialog after a move. Cancel or an outside tap calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = { Text(title ?: stringResource(R.string.brush_move_to_group_title), color = morandi.text) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = presetName,
                    color = morandi.subText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                // The height cap keeps a long group list scrolling inside the dialog instead of
                // growing past 280 dp.
                LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                    items(groups) { g ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(6.dp))
                                .clickable { onMove(g) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the label is mapped for display; onMove receives the raw group
                            // string g.
                            Text(text = brushCategoryDisplayName(g), color = morandi.text, fontSize = 13.sp, modifier = Modifier.weight(1f),
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        },
        containerColor = morandi.panelHi,
    )
}
