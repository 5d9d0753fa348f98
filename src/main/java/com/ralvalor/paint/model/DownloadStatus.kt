/*
 * Enum of five download states, from idle through completed, failed or canceled.
 */
package com.ralvalor.paint.model

enum class DownloadStatus {
    IDLE, DOWNLOADING, COMPLETED, FAILED, CANCELED
}
