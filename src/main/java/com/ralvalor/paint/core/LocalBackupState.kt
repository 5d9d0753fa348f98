/*
 * Holds Compose-observable state for local backup export and restore: status, progress counters,
 * dialog flags, chosen categories, the inspection result and conflict choices. Every property is
 * backed by snapshot state, so composables that read it recompose when other code assigns it.
 */
package com.ralvalor.paint.core

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvalor.paint.core.backup.BackupCategory
import com.ralvalor.paint.core.backup.BackupInspectionResult
import com.ralvalor.paint.core.backup.ConflictResolution
import com.ralvalor.paint.core.backup.RestoreOutcome

class LocalBackupState {
    var status by mutableStateOf(LocalBackupStatus.IDLE)
    var currentItem by mutableStateOf("")
    /**
     * mutableIntStateOf stores the count as a primitive int, avoiding boxing on each update.
     */
    var doneCount by mutableIntStateOf(0)
    var totalCount by mutableIntStateOf(0)
    var errorMessage by mutableStateOf<String?>(null)

    var showExportDialog by mutableStateOf(false)
    var showRestoreDialog by mutableStateOf(false)

    /**
     * Export starts with every category selected, while the restore selection below starts empty.
     */
    var selectedExportCategories by mutableStateOf<Set<BackupCategory>>(BackupCategory.values().toSet())
    var pendingRestoreUri by mutableStateOf<Uri?>(null)

    var inspectionResult by mutableStateOf<BackupInspectionResult?>(null)
    var selectedRestoreCategories by mutableStateOf<Set<BackupCategory>>(emptySet())

    var projectConflictResolution by mutableStateOf(ConflictResolution.KEEP_BOTH_COPY)
    var brushConflictResolution by mutableStateOf(ConflictResolution.SKIP_EXISTING)

    var lastRestoreOutcome by mutableStateOf<RestoreOutcome?>(null)

}
