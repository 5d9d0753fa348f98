package com.ralvalor.paint.ui.painting

// ─── Data classes ─────────────────────────────────────────────────────────────

data class ExportFormatItem(
    val format: String,
    val nameRes: Int,
    val descriptionRes: Int,
    val tagRes: Int,
    val isLayered: Boolean
)
