/*
 * Enumerates the phases of local backup export, inspection and restore.
 */
package com.ralvalor.paint.core

enum class LocalBackupStatus { IDLE, EXPORTING, EXPORT_SUCCESS, EXPORT_FAILED, INSPECTING, READY_TO_RESTORE, RESTORING, RESTORE_SUCCESS, RESTORE_FAILED }
