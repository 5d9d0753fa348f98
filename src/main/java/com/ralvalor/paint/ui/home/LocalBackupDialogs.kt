/*
 * Dialogs for the local backup flow: an export picker, a restore picker with conflict choices, and
 * a blocking progress dialog. All three read and write the shared `vm.localBackupState`. The
 * pickers only edit selections and conflict settings in that state and then call the caller's
 * confirm lambda with no arguments, so the caller must read the choices back from the state. The
 * restore dialog draws nothing until `inspectionResult` has been set. The progress dialog appears
 * only while the status is exporting or restoring. Both pickers build their category rows through
 * the shared private row composables at the bottom.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.LocalBackupStatus
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.backup.BackupCategory
import com.ralvalor.paint.core.backup.ConflictResolution
import com.ralvalor.paint.core.backup.LocalBackupEngine
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.Theme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists every `BackupCategory` with a size estimate. Tapping rows or the select-all label rewrites
 * `state.selectedExportCategories`. The Export button stays disabled while that set is empty, and
 * `onConfirmExport` receives no selection, so the export path has to read it from the state.
 */
@Composable
fun LocalBackupExportDialog(
    vm: PaintViewModel,
    onConfirmExport: () -> Unit,
    onDismiss: () -> Unit
) {
    val t = Theme.current
    val state = vm.localBackupState
    val context = LocalContext.current

    // Estimates are computed once per `context` by calling `LocalBackupEngine.estimateCategory`
    // for each entry. While the dialog stays composed with the same context they are not
    // recomputed, even if the underlying data changes.
    val categoryEstimates = remember(context) {
        BackupCategory.entries.associateWith { cat ->
            LocalBackupEngine.estimateCategory(context, cat)
        }
    }

    // Comparing sizes works because the set can only hold `BackupCategory` values and a set has no
    // duplicates. With the seven entries listed in the row's exhaustive `when`, a set of seven
    // means everything is selected.
    val allSelected = state.selectedExportCategories.size == BackupCategory.entries.size
    // `allSelected` is a key so the lambda captures the current value. Without it, the remembered
    // lambda would keep clearing, or keep filling, the set on every tap.
    val onToggleAll = remember(state, allSelected) {
        {
            // The set is replaced with a new one rather than mutated in place. Clearing yields an
            // empty set, which also disables the Export button below.
            state.selectedExportCategories = if (allSelected) {
                emptySet()
            } else {
                BackupCategory.entries.toSet()
            }
        }
    }

    // With the platform default width turned off, the modifiers decide the size: 92% of the
    // available width, capped at 520dp. For example, a 400dp window gives a 368dp dialog, and a
    // 700dp window gives 520dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(t.panel)
                .padding(24.dp)
        ) {
            // Vertical scrolling keeps the category list and buttons reachable on short screens or
            // in landscape.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.backup_export_dialog_title),
                        color = t.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The label flips between select-all and deselect-all based on `allSelected`,
                    // which matches what `onToggleAll` will do.
                    Text(
                        if (allSelected) stringResource(R.string.backup_deselect_all) else stringResource(R.string.backup_select_all),
                        color = t.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable(onClick = onToggleAll)
                            .padding(4.dp)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.backup_export_dialog_desc),
                    color = t.subText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(16.dp))

                // Rows follow enum order. `isChecked` is re-read from the state on every
                // recomposition, so each row reflects the latest selection.
                BackupCategory.entries.forEach { category ->
                    val isChecked = category in state.selectedExportCategories
                    val est = categoryEstimates[category]
                    // A category with no estimate gets an empty string, which makes the row hide
                    // its estimate text.
                    val estText = est?.description ?: ""

                    // Toggle callback remembered per category and checked state
                    val onToggle = remember(state, isChecked, category) {
                        {
                            // `isChecked` is captured here, which is why it is one of the remember
                            // keys. A stale value would add a category that is already present or
                            // remove one that is absent.
                            state.selectedExportCategories = if (isChecked) {
                                state.selectedExportCategories - category
                            } else {
                                state.selectedExportCategories + category
                            }
                        }
                    }

                    BackupCategoryItemRow(
                        category = category,
                        isChecked = isChecked,
                        estimateText = estText,
                        onClick = onToggle
                    )
                    Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(18.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReTextButton(stringResource(R.string.cancel), onDismiss, color = t.subText)
                    Spacer(Modifier.width(10.dp))
                    // Export is enabled only while at least one category is selected.
                    ReTextButton(
                        stringResource(R.string.backup_export_btn),
                        onConfirmExport,
                        primary = true,
                        enabled = state.selectedExportCategories.isNotEmpty()
                    )
                }
            }
        }
    }
}

/**
 * Shows what an inspected backup contains and lets the user pick categories and conflict handling.
 * It returns early and draws nothing while `inspectionResult` is null, so a backup must be
 * inspected before this dialog is shown.
 */
@Composable
fun LocalBackupRestoreDialog(
    vm: PaintViewModel,
    onConfirmRestore: () -> Unit,
    onDismiss: () -> Unit
) {
    val t = Theme.current
    val state = vm.localBackupState
    val inspResult = state.inspectionResult ?: return

    // Only categories named in the manifest are listed. Ids for which `fromIdOrNull` yields null
    // are dropped by `mapNotNull`, so they never get a row.
    val inspectedCategories = remember(inspResult) {
        inspResult.manifest.categories.mapNotNull { BackupCategory.fromIdOrNull(it) }
    }

    // `createdAt` is passed to `Date` as epoch milliseconds. It is formatted with the device's
    // default locale and, as `SimpleDateFormat` does by default, its default time zone. The result
    // is recomputed only when `createdAt` changes.
    val createdText = remember(inspResult.manifest.createdAt) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        sdf.format(Date(inspResult.manifest.createdAt))
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .widthIn(max = 540.dp)
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(t.panel)
                .padding(24.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    stringResource(R.string.backup_restore_dialog_title),
                    color = t.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    stringResource(R.string.backup_restore_dialog_desc),
                    color = t.subText,
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(t.panelHi.copy(alpha = 0.5f))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        stringResource(R.string.backup_meta_created_at, createdText),
                        color = t.subText,
                        fontSize = 12.sp
                    )
                    // The version line is shown only when the manifest carries a non-empty app
                    // version.
                    if (inspResult.manifest.appVersion.isNotEmpty()) {
                        Text(
                            stringResource(R.string.backup_meta_app_version, inspResult.manifest.appVersion),
                            color = t.subText,
                            fontSize = 12.sp
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))
                // Rows exist only for categories found in the backup, but the toggles below edit
                // the full `selectedRestoreCategories` set from the state.
                inspectedCategories.forEach { category ->
                    val isChecked = category in state.selectedRestoreCategories
                    // Each row's summary is built from manifest counts using fixed text rather
                    // than string resources. For brushes, the second number adds tips and
                    // patterns, so 3 tips plus 2 patterns shows 5. The `when` has no else branch,
                    // so adding a category requires a new case here.
                    val estText = when (category) {
                        BackupCategory.PROJECTS -> "${inspResult.manifest.projects.size} 个画作工程"
                        BackupCategory.AUTOSAVE -> "${inspResult.manifest.autosaves.size} 个自动保存草稿"
                        BackupCategory.BRUSHES -> "${inspResult.manifest.brushPresets.size} 个预设, ${inspResult.manifest.brushTips.size + inspResult.manifest.brushPatterns.size} 个笔尖纹理"
                        BackupCategory.PALETTES -> "${inspResult.manifest.palettesCount} 个色板"
                        BackupCategory.SETTINGS_LAYOUT -> "通用偏好与界面布局"
                        BackupCategory.SHORTCUTS_STYLUS -> "${inspResult.manifest.shortcutsCount} 组快捷键与按键映射"
                        BackupCategory.REFERENCES_FONTS -> "参考图与用户字体"
                    }

                    // Toggle callback remembered per category and checked state
                    val onToggle = remember(state, isChecked, category) {
                        {
                            // Same toggle pattern as the export dialog. The captured `isChecked`
                            // decides whether the category is removed or added, and the set is
                            // replaced rather than mutated.
                            state.selectedRestoreCategories = if (isChecked) {
                                state.selectedRestoreCategories - category
                            } else {
                                state.selectedRestoreCategories + category
                            }
                        }
                    }

                    BackupCategoryItemRow(
                        category = category,
                        isChecked = isChecked,
                        estimateText = estText,
                        onClick = onToggle
                    )
                    Spacer(Modifier.height(8.dp))
                }

                // The project conflict panel appears only when the inspection found clashing
                // projects and PROJECTS is selected. Deselecting PROJECTS hides the panel but
                // leaves `projectConflictResolution` unchanged in the state.
                if (inspResult.existingProjectConflicts.isNotEmpty() && BackupCategory.PROJECTS in state.selectedRestoreCategories) {
                    Spacer(Modifier.height(10.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(t.panelHi.copy(alpha = 0.4f))
                            .padding(14.dp)
                    ) {
                        Text(
                            stringResource(R.string.backup_conflict_projects_title) + " (${inspResult.existingProjectConflicts.size})",
                            color = t.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))

                        // Conflict option callbacks remembered per state
                        val isMerge = state.projectConflictResolution == ConflictResolution.KEEP_BOTH_COPY
                        // Keyed only on `state` because the lambda writes a constant and captures
                        // nothing that changes between recompositions.
                        val onMergeClick = remember(state) {
                            { state.projectConflictResolution = ConflictResolution.KEEP_BOTH_COPY }
                        }
                        ConflictRadioRow(
                            title = stringResource(R.string.backup_conflict_keep_copy),
                            selected = isMerge,
                            onClick = onMergeClick
                        )
                        Spacer(Modifier.height(6.dp))
                        val isOverwrite = state.projectConflictResolution == ConflictResolution.OVERWRITE
                        val onOverwriteClick = remember(state) {
                            { state.projectConflictResolution = ConflictResolution.OVERWRITE }
                        }
                        ConflictRadioRow(
                            title = stringResource(R.string.backup_conflict_overwrite),
                            selected = isOverwrite,
                            onClick = onOverwriteClick
                        )
                    }
                }

                // The brush conflict panel appears only when there are clashing brushes and
                // BRUSHES is selected. Its choices are SKIP_EXISTING and OVERWRITE, stored
                // separately from the project resolution.
                if (inspResult.existingBrushConflicts.isNotEmpty() && BackupCategory.BRUSHES in state.selectedRestoreCategories) {
                    Spacer(Modifier.height(10.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(t.panelHi.copy(alpha = 0.4f))
                            .padding(14.dp)
                    ) {
                        Text(
                            stringResource(R.string.backup_conflict_brushes_title) + " (${inspResult.existingBrushConflicts.size})",
                            color = t.text,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(8.dp))

                        // Conflict option callbacks remembered per state
                        val isSkip = state.brushConflictResolution == ConflictResolution.SKIP_EXISTING
                        val onSkipClick = remember(state) {
                            { state.brushConflictResolution = ConflictResolution.SKIP_EXISTING }
                        }
                        ConflictRadioRow(
                            title = stringResource(R.string.backup_conflict_skip_brushes),
                            selected = isSkip,
                            onClick = onSkipClick
                        )
                        Spacer(Modifier.height(6.dp))
                        val isBrushOverwrite = state.brushConflictResolution == ConflictResolution.OVERWRITE
                        val onBrushOverwriteClick = remember(state) {
                            { state.brushConflictResolution = ConflictResolution.OVERWRITE }
                        }
                        ConflictRadioRow(
                            title = stringResource(R.string.backup_conflict_overwrite_brushes),
                            selected = isBrushOverwrite,
                            onClick = onBrushOverwriteClick
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ReTextButton(stringResource(R.string.cancel), onDismiss, color = t.subText)
                    Spacer(Modifier.width(10.dp))
                    // Restore is enabled only while the selection is non-empty. `onConfirmRestore`
                    // gets no arguments, so the selected categories and both conflict resolutions
                    // must be read from the state.
                    ReTextButton(
                        stringResource(R.string.backup_action_restore_confirm),
                        onConfirmRestore,
                        primary = true,
                        enabled = state.selectedRestoreCategories.isNotEmpty()
                    )
                }
            }
        }
    }
}

/**
 * A modal spinner shown only while the status is EXPORTING or RESTORING; in any other status it
 * returns before composing anything. The empty dismiss handler, plus disabled back-press and
 * outside-tap dismissal, means it closes only when the status changes and this composable
 * recomposes.
 */
@Composable
fun LocalBackupProgressDialog(
    vm: PaintViewModel
) {
    val t = Theme.current
    val state = vm.localBackupState

    if (state.status != LocalBackupStatus.EXPORTING && state.status != LocalBackupStatus.RESTORING) return

    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // A fixed 320dp width applies here, because this dialog keeps the platform default width
        // behaviour, unlike the two pickers.
        Box(
            Modifier
                .width(320.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(t.panel)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(44.dp),
                    color = t.accent,
                    strokeWidth = 3.5.dp
                )
                Spacer(Modifier.height(18.dp))
                // Past the early return, the status is one of the two running states, so the else
                // branch here means RESTORING.
                Text(
                    stringResource(if (state.status == LocalBackupStatus.EXPORTING) R.string.backup_progress_exporting else R.string.backup_progress_restoring),
                    color = t.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The current item name is shown only when non-empty and is cut to one ellipsized
                // line, so long names cannot resize the dialog.
                if (state.currentItem.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        state.currentItem,
                        color = t.subText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * A card-style, selectable row shared by both pickers. It has a circular check indicator, a title
 * and optional estimate on the first line, and a one-line description. The whole row is the tap
 * target, and it only reports taps to `onClick`; the caller owns the checked state.
 */
@Composable
private fun BackupCategoryItemRow(
    category: BackupCategory,
    isChecked: Boolean,
    estimateText: String,
    onClick: () -> Unit
) {
    val t = Theme.current
    // One interaction source feeds both `pressScale` and `clickable`, so the shrink animation
    // follows the same presses that trigger the click. With `indication` set to null, the scale is
    // the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }

    // The `when` maps each category to its title resource. It is exhaustive over the enum, so a
    // new category will not compile until it is mapped here and in the description mapping below.
    val title = when (category) {
        BackupCategory.PROJECTS -> R.string.backup_cat_projects
        BackupCategory.AUTOSAVE -> R.string.backup_cat_autosave
        BackupCategory.BRUSHES -> R.string.backup_cat_brushes
        BackupCategory.PALETTES -> R.string.backup_cat_palettes
        BackupCategory.SETTINGS_LAYOUT -> R.string.backup_cat_settings
        BackupCategory.SHORTCUTS_STYLUS -> R.string.backup_cat_shortcuts
        BackupCategory.REFERENCES_FONTS -> R.string.backup_cat_references
    }

    val description = when (category) {
        BackupCategory.PROJECTS -> R.string.backup_cat_projects_desc
        BackupCategory.AUTOSAVE -> R.string.backup_cat_autosave_desc
        BackupCategory.BRUSHES -> R.string.backup_cat_brushes_desc
        BackupCategory.PALETTES -> R.string.backup_cat_palettes_desc
        BackupCategory.SETTINGS_LAYOUT -> R.string.backup_cat_settings_desc
        BackupCategory.SHORTCUTS_STYLUS -> R.string.backup_cat_shortcuts_desc
        BackupCategory.REFERENCES_FONTS -> R.string.backup_cat_references_desc
    }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isChecked) t.accent.copy(alpha = 0.08f) else t.panelHi.copy(alpha = 0.35f)
            )
            .border(
                1.dp, if (isChecked) t.accent.copy(alpha = 0.4f) else Color.Transparent,
                RoundedCornerShape(14.dp)
            )
            .pressScale(interactionSource, pressedScale = 0.98f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Checkbox emulation
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (isChecked) t.accent else Color.Transparent)
                .border(1.5.dp, if (isChecked) t.accent else t.subText.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The inner dot uses `onAccent` so it stays visible against the accent-filled circle.
            if (isChecked) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(t.onAccent))
            }
        }

        Spacer(Modifier.width(12.dp))
        // The text column takes all remaining width after the indicator and spacer. This lets the
        // estimate align to the right edge and the description ellipsize.
        Column(Modifier.weight(1f)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(title), color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // When the estimate text is empty, the title stands alone on the first line. A
                // checked row tints the estimate with the accent colour.
                if (estimateText.isNotEmpty()) {
                    Text(estimateText, color = if (isChecked) t.accent else t.subText, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                stringResource(description),
                color = t.subText,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A radio-style option row used in the conflict panels. Selection is decided entirely by the
 * caller through `selected`, and a tap only invokes `onClick`.
 */
@Composable
private fun ConflictRadioRow(title: String, selected: Boolean, onClick: () -> Unit) {
    val t = Theme.current
    // The click uses this interaction source with no indication, so there is no ripple. Unlike the
    // category row, no press scale is applied either, so a tap gives no visual feedback until
    // `selected` changes.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .border(1.5.dp, if (selected) t.accent else t.subText.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The filled accent dot appears only when selected. The unselected state shows just
            // the faded ring.
            if (selected) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(t.accent))
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            title,
            color = if (selected) t.text else t.subText,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}
