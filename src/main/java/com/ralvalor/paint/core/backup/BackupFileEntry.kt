/*
 * Records one backed-up file by relative path, size and a SHA-256 string.
 */
package com.ralvalor.paint.core.backup

data class BackupFileEntry(
    val relativePath: String,
    val size: Long,
    val sha256: String = ""
)
