/*
 * Runs local backup export, backup inspection and restore for the view model, and keeps all
 * dialog, progress and error state in localBackupState. Restore takes two steps:
 * startInspectBackup reads the manifest and stores the uri, the preselected categories and the
 * default conflict rules, and executeRestoreBackup then reopens that stored uri and applies the
 * chosen options. Each long operation runs in viewModelScope on Dispatchers.IO and switches to
 * Dispatchers.Main only to publish the final status, error and toast. Progress callbacks write
 * their counts without switching to Main. After a restore, only the kinds of data that the outcome
 * reports as restored are reloaded.
 */
package com.ralvalor.paint.core

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import com.ralvalor.paint.core.backup.BackupCategory
import com.ralvalor.paint.core.backup.ConflictResolution
import com.ralvalor.paint.core.backup.LocalBackupEngine
import com.ralvalor.paint.core.backup.RestoreOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun PaintViewModel.openExportBackupDialog() {
    // Every category is selected again each time the dialog opens, and the status and error are
    // reset so that an earlier failure message is not shown.
    localBackupState.selectedExportCategories = BackupCategory.values().toSet()
    localBackupState.errorMessage = null
    localBackupState.status = LocalBackupStatus.IDLE
    localBackupState.showExportDialog = true
}

fun PaintViewModel.closeExportBackupDialog() {
    localBackupState.showExportDialog = false
}

fun PaintViewModel.closeRestoreBackupDialog() {
    localBackupState.showRestoreDialog = false
    // Clearing the pending uri makes executeRestoreBackup return at once until a new inspection
    // stores another uri.
    localBackupState.pendingRestoreUri = null
    localBackupState.inspectionResult = null
}

fun PaintViewModel.executeExportBackup(uri: Uri) {
    if (!hasAppContext()) return
    val categories = localBackupState.selectedExportCategories
    // Both early returns leave the status unchanged, so the user gets no feedback in these cases.
    if (categories.isEmpty()) return
    localBackupState.status = LocalBackupStatus.EXPORTING
    // The counters go back to zero so that the progress from a previous run is not shown;
    // totalCount stays 0 until the engine's first callback.
    localBackupState.doneCount = 0
    localBackupState.totalCount = 0
    localBackupState.errorMessage = null

    viewModelScope.launch(Dispatchers.IO) {
        // If the package lookup fails or has no version name, the backup is written with an empty
        // version.
        var appVersion = ""
        try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName?.let {
                appVersion = it
            }
        } catch (e: Exception) {
            // The version name is optional; an empty one is written instead.
        }
        try {
            // openOutputStream can return null. error() then throws an IllegalStateException,
            // which the catch below turns into EXPORT_FAILED.
            val output = appContext.contentResolver.openOutputStream(uri)
                ?: error("无法打开目标备份文件")
            // use closes the stream even when createBackup throws.
            output.use { stream ->
                LocalBackupEngine.createBackup(
                    context = appContext,
                    selectedCategories = categories,
                    outputStream = stream,
                    appVersion = appVersion
                ) { done, total, item ->
                    localBackupState.doneCount = done
                    localBackupState.totalCount = total
                    localBackupState.currentItem = item
                }
            }
            withContext(Dispatchers.Main) {
                localBackupState.status = LocalBackupStatus.EXPORT_SUCCESS
                // The export dialog closes only on success. On failure it stays open and shows
                // errorMessage.
                localBackupState.showExportDialog = false
                showActionToast(
                    R.string.backup_export_success_toast,
                    R.drawable.ic_cloud
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                localBackupState.status = LocalBackupStatus.EXPORT_FAILED
                // When an exception has no message, its class name is shown instead; for example,
                // a bare NullPointerException shows as "NullPointerException".
                localBackupState.errorMessage = e.message ?: e.javaClass.simpleName
                showActionToast(
                    R.string.backup_export_failed_toast,
                    R.drawable.ic_cloud
                )
            }
        }
    }
}

fun PaintViewModel.startInspectBackup(uri: Uri) {
    if (!hasAppContext()) return
    localBackupState.status = LocalBackupStatus.INSPECTING
    localBackupState.errorMessage = null
    // The uri is stored before the inspection. If the inspection fails, the uri stays set, but the
    // restore dialog is not shown.
    localBackupState.pendingRestoreUri = uri

    viewModelScope.launch(Dispatchers.IO) {
        try {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: error("无法读取备份文件")
            val inspection = input.use { stream ->
                LocalBackupEngine.inspectBackup(appContext, stream)
            }
            withContext(Dispatchers.Main) {
                localBackupState.inspectionResult = inspection
                // Manifest category ids that fromIdOrNull does not recognise are dropped. If none
                // are recognised, the set is empty and executeRestoreBackup will do nothing.
                localBackupState.selectedRestoreCategories = inspection.manifest.categories
                    .mapNotNull { BackupCategory.fromIdOrNull(it) }
                    .toSet()
                // The conflict rules go back to these defaults on every inspection, so choices
                // made for a previous file are not carried over.
                localBackupState.projectConflictResolution = ConflictResolution.KEEP_BOTH_COPY
                localBackupState.brushConflictResolution = ConflictResolution.SKIP_EXISTING
                localBackupState.status = LocalBackupStatus.READY_TO_RESTORE
                localBackupState.showRestoreDialog = true
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                localBackupState.status = LocalBackupStatus.RESTORE_FAILED
                localBackupState.errorMessage = e.message ?: e.javaClass.simpleName
                showActionToast(
                    R.string.backup_inspect_failed_toast,
                    R.drawable.ic_cloud
                )
            }
        }
    }
}

fun PaintViewModel.executeRestoreBackup() {
    // This needs a pendingRestoreUri, which only startInspectBackup sets.
    val uri = localBackupState.pendingRestoreUri ?: return
    val categories = localBackupState.selectedRestoreCategories
    if (categories.isEmpty() || !hasAppContext()) return
    localBackupState.status = LocalBackupStatus.RESTORING
    localBackupState.doneCount = 0
    localBackupState.totalCount = 0
    localBackupState.errorMessage = null
    // The options are captured before the launch, so changes made in the dialog after this point
    // do not affect a restore that is already running.
    val options = RestoreOptions(
        selectedCategories = categories,
        projectConflictResolution = localBackupState.projectConflictResolution,
        brushConflictResolution = localBackupState.brushConflictResolution
    )

    viewModelScope.launch(Dispatchers.IO) {
        try {
            // The document is opened again because the inspection closed its own stream.
            val input = appContext.contentResolver.openInputStream(uri)
                ?: error("无法读取备份文件")
            val outcome = input.use { stream ->
                LocalBackupEngine.restoreBackup(
                    context = appContext,
                    inputStream = stream,
                    options = options,
                    onProgress = { done, total, item ->
                        localBackupState.doneCount = done
                        localBackupState.totalCount = total
                        localBackupState.currentItem = item
                    }
                )
            }
            withContext(Dispatchers.Main) {
                localBackupState.status = LocalBackupStatus.RESTORE_SUCCESS
                localBackupState.lastRestoreOutcome = outcome
                localBackupState.showRestoreDialog = false

                // Settings are synced when either preferences or shortcuts were restored;
                // shortcuts are then also reloaded on their own.
                if (outcome.restoredPreferences || outcome.restoredShortcuts) {
                    syncSettingsFromPrefs()
                }
                if (outcome.restoredShortcuts) {
                    loadShortcuts()
                }
                if (outcome.restoredPalettes) {
                    reloadPalettesFromPrefs()
                }
                if (outcome.restoredProjects > 0 || outcome.restoredAutosaves > 0) {
                    // The labelled this passes the view model itself, because inside withContext
                    // the plain this is the coroutine scope.
                    refreshProjects(this@executeRestoreBackup)
                }
                if (outcome.restoredBrushes > 0) {
                    loadBrushPresets()
                }

                showActionToast(
                    R.string.backup_restore_success_toast,
                    R.drawable.ic_cloud
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // On failure, lastRestoreOutcome keeps its earlier value and the restore dialog
                // stays open.
                localBackupState.status = LocalBackupStatus.RESTORE_FAILED
                localBackupState.errorMessage = e.message ?: e.javaClass.simpleName
                showActionToast(
                    R.string.backup_restore_failed_toast,
                    R.drawable.ic_cloud
                )
            }
        }
    }
}
