/*
 * Builds a diagnostics report, tries to save it to Downloads, then on the main thread either
 * toasts the saved path or shares the report.
 */
package com.ralvalor.paint.ui.home

import android.content.Context
import android.widget.Toast
import com.ralvalor.paint.core.DiagnosticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportReportAndNotify(
    context: Context,
    saveSuccessPattern: String,
) {
    val report = DiagnosticsManager.generateDiagnosticsReport(context)
    val path = DiagnosticsManager.exportReportToDownloads(context, report)
    // Report building and export run on the caller's dispatcher; only the UI calls switch to Main.
    withContext(Dispatchers.Main) {
        if (path != null) {
            // The path is passed to String.format, so the pattern needs a matching placeholder
            // such as %s.
            Toast.makeText(context, String.format(saveSuccessPattern, path), Toast.LENGTH_LONG).show()
        } else {
            // Saving to Downloads failed, so offer the report through the share sheet instead.
            DiagnosticsManager.shareReport(context, report)
        }
    }
}
