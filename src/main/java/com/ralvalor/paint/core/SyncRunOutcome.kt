/*
 * Bundles a sync run's backup outcome with per-category counts and collected error messages.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.core.sync.BackupOutcome

private data class SyncRunOutcome(
    val backup: BackupOutcome,
    val downloaded: Int,
    val updated: Int,
    val skipped: Int,
    val conflicts: Int,
    val failed: Int,
    val errors: List<String>
)
