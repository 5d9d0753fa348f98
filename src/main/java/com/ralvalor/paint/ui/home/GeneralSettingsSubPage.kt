/*
 * Draws the general settings page as a width-capped column inside a vertically scrolling,
 * full-screen column, reading each preference from the view model and sending edits back through
 * its update functions. Language is the exception: it is read from and written to LanguageManager,
 * and the write needs the hosting Activity. Rows in each card get their corner shape from
 * settingGroupShape, using their position and the card's row count, so those counts must change
 * whenever a row is added or hidden. The auto-save card grows from one row to five while auto-save
 * is on. A local flag opens the recent auto-saves dialog, which is composed after the scrolling
 * content.
 */
package com.ralvalor.paint.ui.home

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.AppLanguage
import com.ralvalor.paint.core.LanguageManager
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateAutoSaveEnabled
import com.ralvalor.paint.core.updateAutoSaveIntervalMinutes
import com.ralvalor.paint.core.updateAutoSaveMaxSnapshots
import com.ralvalor.paint.core.updateAutoSaveToastEnabled
import com.ralvalor.paint.core.updateMaxUndoSteps
import com.ralvalor.paint.core.updatePromptSaveOnExit
import com.ralvalor.paint.core.updateRenderScheduleMode
import com.ralvalor.paint.model.RenderScheduleMode
import com.ralvalor.paint.perf.PerfHud
import com.ralvalor.paint.ui.dialog.RecentAutoSavesDialog
import com.ralvalor.paint.ui.theme.Theme

/**
 * Composable entry point for the page; compact shrinks the inner padding from 20dp to 12dp, while
 * showBackButton and onBack are only handed on to the header.
 */
@Composable
fun GeneralSettingsSubPage(
    vm: PaintViewModel,
    onBack: () -> Unit,
    compact: Boolean = false,
    showBackButton: Boolean = true
) {
    val t = Theme.current
    val context = LocalContext.current
    // Null when the composition's context is not an Activity; a language choice is then silently
    // ignored.
    val activity = context as? Activity
    // Plain remember keeps the dialog flag across recompositions only, not across a recreated
    // composition.
    var recentSavesVisible by remember { mutableStateOf(false) }

    // Each pair holds the value passed to the update call and its localized label; the segment row
    // gets both.
    val autoMinuteOptions = listOf(
        1 to stringResource(R.string.settings_minute_unit, 1),
        3 to stringResource(R.string.settings_minute_unit, 3),
        5 to stringResource(R.string.settings_minute_unit, 5),
        10 to stringResource(R.string.settings_minute_unit, 10),
        15 to stringResource(R.string.settings_minute_unit, 15),
        30 to stringResource(R.string.settings_minute_unit, 30)
    )
    // The 8 entry uses a separate string resource from the others, so its label can differ, while
    // its stored value stays 8.
    val autoSnapshotOptions = listOf(
        3 to stringResource(R.string.settings_snapshot_count_unit, 3),
        5 to stringResource(R.string.settings_snapshot_count_unit, 5),
        8 to stringResource(R.string.settings_snapshot_count_default, 8),
        12 to stringResource(R.string.settings_snapshot_count_unit, 12),
        16 to stringResource(R.string.settings_snapshot_count_unit, 16),
        24 to stringResource(R.string.settings_snapshot_count_unit, 24)
    )

    // The 50 entry likewise takes its own label resource; only the numbers are saved, through
    // updateMaxUndoSteps.
    val stepOptions = listOf(
        30 to stringResource(R.string.settings_step_unit, 30),
        50 to stringResource(R.string.settings_step_recommend, 50),
        100 to stringResource(R.string.settings_step_unit, 100),
        200 to stringResource(R.string.settings_step_unit, 200)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(t.bg)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 680dp cap keeps rows readable on wide screens, and the outer column's
        // CenterHorizontally centres this capped block.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .padding(horizontal = if (compact) 12.dp else 20.dp, vertical = if (compact) 12.dp else 20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SettingSubPageHeader(
                title = stringResource(R.string.settings_general),
                subtitle = stringResource(R.string.settings_general_sub),
                showBackButton = showBackButton,
                compact = compact,
                onBack = onBack
            )
            // ────────────────────────────────────────
            //  Basic Section
            // ────────────────────────────────────────
            SettingCategoryTitle(
                text = stringResource(R.string.settings_category_basic)
            )

            SettingGroup {
                // ── Language Setting ──
                val currentLanguage = LanguageManager.currentLanguage
                // The dropdown receives only the labels, so a picked index is mapped back through
                // this same list; code and label stay paired because they share one entry.
                val options = listOf(
                    AppLanguage.FOLLOW_SYSTEM to stringResource(R.string.settings_lang_follow_system),
                    AppLanguage.ZH_CN to stringResource(R.string.settings_lang_zh_cn),
                    AppLanguage.EN to stringResource(R.string.settings_lang_en),
                    AppLanguage.JA to stringResource(R.string.settings_lang_ja),
                    AppLanguage.ZH_TW to stringResource(R.string.settings_lang_zh_tw),
                    AppLanguage.CAT to stringResource(R.string.settings_lang_cat)
                )
                // If the current language is not in the list, the row shows the follow-system
                // label instead of an empty value.
                val currentDisplayLabel = options
                    .find { it.first == currentLanguage }
                    ?.second
                    ?: stringResource(R.string.settings_lang_follow_system)

                // First of the two rows in this card, hence index 0 with groupSize 2.
                SettingDropdownGroupItem(
                    icon = Icons.Rounded.Language,
                    title = stringResource(R.string.settings_language),
                    description = stringResource(R.string.settings_language_sub),
                    displayValue = currentDisplayLabel,
                    options = options.map { it.second },
                    groupShape = settingGroupShape(0, groupSize = 2),
                    onOptionSelected = { index ->
                        val (targetTag, _) = options[index]
                        if (targetTag != currentLanguage && activity != null) {
                            // Runs only when the choice differs from the current language and an
                            // Activity exists, so picking the active language does nothing.
                            LanguageManager.setLanguage(activity, targetTag)
                        }
                    }
                )

                // ── Prompt Save On Exit ──
                SettingSwitchGroupItem(
                    icon = Icons.AutoMirrored.Rounded.ExitToApp,
                    title = stringResource(R.string.settings_prompt_save_exit),
                    description = stringResource(R.string.settings_prompt_save_exit_sub),
                    checked = vm.promptSaveOnExit,
                    groupShape = settingGroupShape(1, groupSize = 2),
                    onCheckedChange = { vm.updatePromptSaveOnExit(it) }
                )
            }

            // ────────────────────────────────────────
            //  Auto-Save Section
            // ────────────────────────────────────────
            SettingCategoryTitle(
                text = stringResource(R.string.settings_auto_save)
            )

            SettingGroup {
                // Five rows while auto-save is on (the switch plus four), one while it is off; for
                // example, turning it off gives the switch settingGroupShape(0, groupSize = 1),
                // the shape of a lone row.
                val autoSaveItemCount = if (vm.autoSaveEnabled) 5 else 1
                SettingSwitchGroupItem(
                    icon = Icons.Rounded.Save,
                    title = stringResource(R.string.settings_auto_save_enable),
                    description = stringResource(R.string.settings_auto_save_enable_sub),
                    checked = vm.autoSaveEnabled,
                    groupShape = settingGroupShape(0, groupSize = autoSaveItemCount),
                    onCheckedChange = { vm.updateAutoSaveEnabled(it) }
                )

                // The rows below use indices 1 to 4 against autoSaveItemCount, so adding or
                // removing one here means changing the 5 above as well.
                if (vm.autoSaveEnabled) {
                    // Shows the stored interval as the selection; picking another option writes
                    // its minute count back through the view model.
                    SettingSegmentGroupItem(
                        icon = Icons.Rounded.Schedule,
                        title = stringResource(R.string.settings_auto_save_interval),
                        description = stringResource(R.string.settings_auto_save_interval_sub),
                        options = autoMinuteOptions,
                        selected = vm.autoSaveIntervalMinutes,
                        groupShape = settingGroupShape(1, groupSize = autoSaveItemCount),
                        onSelectedChange = { vm.updateAutoSaveIntervalMinutes(it) }
                    )

                    // Holds the value that updateAutoSaveMaxSnapshots receives; picking 12 here
                    // calls it with 12.
                    SettingSegmentGroupItem(
                        icon = Icons.Rounded.History,
                        title = stringResource(R.string.settings_auto_save_max_snapshots),
                        description = stringResource(R.string.settings_auto_save_max_snapshots_sub),
                        options = autoSnapshotOptions,
                        selected = vm.autoSaveMaxSnapshots,
                        groupShape = settingGroupShape(2, groupSize = autoSaveItemCount),
                        onSelectedChange = { vm.updateAutoSaveMaxSnapshots(it) }
                    )

                    // Fourth row of five; this switch's state comes from vm.autoSaveToastEnabled.
                    SettingSwitchGroupItem(
                        icon = Icons.Rounded.NotificationsActive,
                        title = stringResource(R.string.settings_auto_save_toast),
                        description = stringResource(R.string.settings_auto_save_toast_sub),
                        checked = vm.autoSaveToastEnabled,
                        groupShape = settingGroupShape(3, groupSize = autoSaveItemCount),
                        onCheckedChange = { vm.updateAutoSaveToastEnabled(it) }
                    )

                    // Only sets the local flag; the dialog itself is composed at the end of the
                    // function.
                    SettingNavGroupItem(
                        icon = Icons.Rounded.History,
                        title = stringResource(R.string.settings_auto_save_history),
                        subtitle = stringResource(R.string.settings_auto_save_history_sub),
                        groupShape = settingGroupShape(4, groupSize = autoSaveItemCount),
                        onClick = { recentSavesVisible = true }
                    )
                }
            }

            // The info card follows the same auto-save condition as the extra rows, with an 8dp
            // gap above it.
            if (vm.autoSaveEnabled) {
                Spacer(Modifier.height(8.dp))
                SettingInfoCard(
                    stringResource(R.string.settings_auto_save_info_title),
                    stringResource(R.string.settings_auto_save_info_desc)
                )
            }

            // ── Storage & Performance ──
            SettingCategoryTitle(text = stringResource(R.string.settings_category_storage_perf))
            SettingGroup {
                // The description is picked from the current mode by a when with no else branch,
                // so a new mode needs a branch here. Options carry each mode's id, and fromId
                // turns the picked id back into a mode before it is stored.
                SettingSegmentGroupItem(
                    icon = Icons.Rounded.Speed,
                    title = stringResource(R.string.settings_render_schedule_mode),
                    description = when (vm.renderScheduleMode) {
                        RenderScheduleMode.PERFORMANCE -> stringResource(R.string.settings_schedule_mode_perf_desc)
                        RenderScheduleMode.BALANCED -> stringResource(R.string.settings_schedule_mode_balanced_desc)
                        RenderScheduleMode.POWER_SAVER -> stringResource(R.string.settings_schedule_mode_saver_desc)
                    },
                    options = listOf(
                        RenderScheduleMode.PERFORMANCE.id to stringResource(R.string.settings_schedule_mode_perf),
                        RenderScheduleMode.BALANCED.id to stringResource(R.string.settings_schedule_mode_balanced),
                        RenderScheduleMode.POWER_SAVER.id to stringResource(R.string.settings_schedule_mode_saver)
                    ),
                    selected = vm.renderScheduleMode.id,
                    groupShape = settingGroupShape(0, groupSize = 3),
                    onSelectedChange = { modeId ->
                        vm.updateRenderScheduleMode(RenderScheduleMode.fromId(modeId))
                    }
                )
                // If the stored step count is not one of the options, the label is built from the
                // raw number, so 75 shows the unit label formatted with 75. A pick maps its index
                // back to stepOptions[index].first.
                SettingDropdownGroupItem(
                    icon = Icons.Rounded.History,
                    title = stringResource(R.string.settings_max_undo_steps),
                    description = stringResource(R.string.settings_max_undo_steps_sub),
                    displayValue = stepOptions.find { it.first == vm.maxUndoSteps }?.second
                        ?: stringResource(R.string.settings_step_unit, vm.maxUndoSteps),
                    options = stepOptions.map { it.second },
                    groupShape = settingGroupShape(1, groupSize = 3),
                    onOptionSelected = { index ->
                        vm.updateMaxUndoSteps(stepOptions[index].first)
                    }
                )
                // Third and last row of this card, so it gets index 2 of 3 like the two rows above
                // it.
                ReferenceCacheSettings(vm, settingGroupShape(2, groupSize = 3), false)
            }

            // The performance HUD section gets the same view model and sits after the storage
            // card.
            PerfHud.SettingsSection(model = vm)

            // Leaves 80dp of empty space at the end of the scrolling content.
            Spacer(Modifier.height(80.dp))
        }
    }

    // Composed outside the scrolling column, so it does not scroll with the page; dismissing it
    // clears the flag, which removes it.
    if (recentSavesVisible) {
        RecentAutoSavesDialog(
            model = vm,
            onDismiss = { recentSavesVisible = false }
        )
    }
}
