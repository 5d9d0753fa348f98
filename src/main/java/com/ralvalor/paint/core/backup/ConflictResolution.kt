/*
 * Names three ways to treat an item that already exists: keep both, overwrite, or skip.
 */
package com.ralvalor.paint.core.backup

enum class ConflictResolution {
    KEEP_BOTH_COPY,
    OVERWRITE,
    SKIP_EXISTING
}
