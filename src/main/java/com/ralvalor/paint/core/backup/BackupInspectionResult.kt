/*
 * Pairs a manifest with lists of project and brush conflicts, both empty unless given.
 */
package com.ralvalor.paint.core.backup

data class BackupInspectionResult(
    val manifest: BackupManifest,
    val existingProjectConflicts: List<String> = emptyList(),
    val existingBrushConflicts: List<String> = emptyList()
)
