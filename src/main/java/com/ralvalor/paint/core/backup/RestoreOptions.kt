/*
 * Carries the categories to restore plus separate conflict choices: projects default to keeping
 * both copies, brushes to skipping existing ones.
 */
package com.ralvalor.paint.core.backup

data class RestoreOptions(
    val selectedCategories: Set<BackupCategory>,
    val projectConflictResolution: ConflictResolution = ConflictResolution.KEEP_BOTH_COPY,
    val brushConflictResolution: ConflictResolution = ConflictResolution.SKIP_EXISTING
)
