/*
 * Lays out the theme, author, backup and about pages of the settings screen. Each page sits in one
 * shared scroll column, with a header and grouped rows built from the setting components. Every
 * page reads its current values straight from PaintViewModel and writes changes through its
 * extension functions, so the pages hold no settings state of their own. The backup page links the
 * view model's dialog flags to the system document pickers. Export runs the dialog, then file
 * creation, then the export call; restore runs the file picker, then inspection, then a confirm
 * dialog, then the restore call.
 */
package com.ralvalor.paint.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.closeExportBackupDialog
import com.ralvalor.paint.core.closeRestoreBackupDialog
import com.ralvalor.paint.core.executeExportBackup
import com.ralvalor.paint.core.executeRestoreBackup
import com.ralvalor.paint.core.openExportBackupDialog
import com.ralvalor.paint.core.startInspectBackup
import com.ralvalor.paint.core.updateAccentColor
import com.ralvalor.paint.core.updateAuthorProfile
import com.ralvalor.paint.core.updateMonetEnabled
import com.ralvalor.paint.ui.theme.Theme
import com.ralvalor.paint.ui.theme.parseColor

/**
 * These strings are handed to the item builders used below, not parsed here. canvasBackgrounds
 * holds the literal DEFAULT alongside the hex strings.
 */
private val accentSwatches = listOf("#7C8B9A", "#A58E7C", "#8FA382", "#B07D86", "#8A7FA8", "#C2A16B")
private val canvasBackgrounds = listOf("DEFAULT", "#FFFFFF", "#F4EFE6", "#E8E8E8", "#2B2B2B")

/** The scrolling column every settings sub page sits in, capped at 680 dp. */
@Composable
private fun SettingsSubPageColumn(content: @Composable ColumnScope.() -> Unit) {
    // The outer column fills the page and scrolls, and the inner one is centered and capped. Wide
    // screens therefore get a 680 dp column with margins on both sides, while narrow ones use the
    // full width less 20 dp on each side.
    Column(
        Modifier.fillMaxSize().background(Theme.current.bg).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 680.dp).fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp)) {
            content()
            // This leaves 100 dp of empty space after the last item, so that item can be scrolled
            // up away from the bottom edge.
            Spacer(Modifier.height(100.dp))
        }
    }
}

@Composable
fun ThemeSettingsSubPage(vm: PaintViewModel, showBackButton: Boolean = true, onBack: () -> Unit) {
    val colors = Theme.current
    SettingsSubPageColumn {
        SettingSubPageHeader(stringResource(R.string.settings_theme), stringResource(R.string.settings_theme_sub), showBackButton, onBack = onBack)
        SettingCategoryTitle(stringResource(R.string.settings_theme))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(horizontal = 6.dp)) {
            // The item content is built once for the row and then called for each index with the
            // item's scope, so all swatches share one lambda.
            val swatch = ColorItemContent(accentSwatches, vm, colors)
            items(accentSwatches.size) { swatch(this, it) }
        }
        SettingCategoryTitle(stringResource(R.string.theme_canvas_bg_follow))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // This row is filled from canvasBackgrounds. Unlike the swatch row, it has no side
            // content padding and it centers its items vertically.
            ThemeSettingsItemContent(canvasBackgrounds, vm, colors)
        }
    }
}

@Composable
fun AuthorSettingsSubPage(vm: PaintViewModel, showBackButton: Boolean = true, onBack: () -> Unit) {
    val t = Theme.current
    // The profile is read on each composition. Each field writes a full copy with only its own
    // part changed, so typing in one field keeps the other two as they were.
    val profile = vm.authorProfile
    SettingsSubPageColumn {
        SettingSubPageHeader(stringResource(R.string.author_settings_title), stringResource(R.string.author_settings_subtitle), showBackButton, onBack = onBack)
        SettingCategoryTitle(stringResource(R.string.author_category_info))
        // The fields show profile values, so typed text appears only after updateAuthorProfile
        // changes vm.authorProfile and the page recomposes.
        OutlinedTextField(profile.name, { vm.updateAuthorProfile(profile.copy(name = it)) }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.author_field_full_name)) }, singleLine = true)
        OutlinedTextField(profile.nickname, { vm.updateAuthorProfile(profile.copy(nickname = it)) }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.author_field_nickname)) }, singleLine = true)
        SettingCategoryTitle(stringResource(R.string.author_category_copyright))
        OutlinedTextField(profile.copyright, { vm.updateAuthorProfile(profile.copy(copyright = it)) }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.author_field_copyright)) },
            placeholder = { Text(stringResource(R.string.author_field_copyright_placeholder), color = t.subText) }, singleLine = true)
    }
}

/** Local backup: export to a file the user picks, restore from one, with their dialogs. */
@Composable
fun SyncSettingsSubPage(vm: PaintViewModel, showBackButton: Boolean = true, onBack: () -> Unit) {
    val state = vm.localBackupState
    // Both launchers are remembered across recompositions. A null uri means the picker was closed
    // without a choice, and then nothing happens.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) vm.executeExportBackup(uri)
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.startInspectBackup(uri)
    }
    SettingsSubPageColumn {
        SettingSubPageHeader(stringResource(R.string.settings_sync), stringResource(R.string.settings_nav_sync_sub), showBackButton, onBack = onBack)
        SettingCategoryTitle(stringResource(R.string.settings_group_sync))
        SettingGroup {
            // With two rows, shapes (0, 2) and (1, 2) give the first row round top corners and the
            // second row round bottom corners.
            SettingNavGroupItem(R.drawable.ic_cloud, stringResource(R.string.backup_export_title), stringResource(R.string.backup_export_summary),
                shape = settingGroupShape(0, 2), onClick = { vm.openExportBackupDialog() })
            SettingNavGroupItem(R.drawable.ic_cloud, stringResource(R.string.backup_restore_title), stringResource(R.string.backup_restore_summary),
                shape = settingGroupShape(1, 2), onClick = { restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream")) })
        }
    }
    // Both dialogs depend only on flags in localBackupState, so they show and hide as the view
    // model sets and clears those flags.
    if (state.showExportDialog) {
        LocalBackupExportDialog(vm, onConfirmExport = {
            exportLauncher.launch("RalvalorPaint-backup-${System.currentTimeMillis() / 1000}.zip")
        }, onDismiss = { vm.closeExportBackupDialog() })
    }
    if (state.showRestoreDialog) {
        LocalBackupRestoreDialog(vm, onConfirmRestore = { vm.executeRestoreBackup() }, onDismiss = { vm.closeRestoreBackupDialog() })
    }
    // This dialog is composed on every pass, regardless of the two flags above.
    LocalBackupProgressDialog(vm)
}

@Composable
fun AboutSettingsSubPage(onBack: () -> Unit, showBackButton: Boolean = true) {
    val t = Theme.current
    SettingsSubPageColumn {
        SettingSubPageHeader(stringResource(R.string.settings_about), stringResource(R.string.settings_nav_about_sub), showBackButton, onBack = onBack)
        Text(stringResource(R.string.about_app_description), color = t.subText, fontSize = 13.sp, modifier = Modifier.padding(6.dp))
        SettingGroup {
            // A single-row group, so settingGroupShape(0, 1) rounds all four corners. The value
            // string appears before the chevron.
            SettingNavGroupItem(R.drawable.ic_info_circle, stringResource(R.string.settings_version_title), stringResource(R.string.settings_version_summary),
                shape = settingGroupShape(0, 1), value = "v1.6.1", onClick = {})
        }
    }
}
