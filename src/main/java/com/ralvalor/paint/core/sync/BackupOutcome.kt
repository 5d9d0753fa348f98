package com.ralvalor.paint.core.sync

/** How the backup part of a sync run ended. */
sealed class BackupOutcome {
    data class Uploaded(val files: Int) : BackupOutcome()
    data object Skipped : BackupOutcome()
    data class Failed(val message: String) : BackupOutcome()
}
