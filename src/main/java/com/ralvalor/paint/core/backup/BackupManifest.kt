/*
 * Holds a backup's metadata: file entries for projects and autosaves, plain string lists for brush
 * items, and bare counts for palettes and shortcuts. The creation time defaults to the clock
 * reading when the object is built.
 */
package com.ralvalor.paint.core.backup

data class BackupManifest(
    val version: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val appVersion: String = "",
    val categories: List<String> = emptyList(),
    val projects: List<BackupFileEntry> = emptyList(),
    val autosaves: List<BackupFileEntry> = emptyList(),
    val brushPresets: List<String> = emptyList(),
    val brushTips: List<String> = emptyList(),
    val brushPatterns: List<String> = emptyList(),
    val palettesCount: Int = 0,
    val shortcutsCount: Int = 0
)
