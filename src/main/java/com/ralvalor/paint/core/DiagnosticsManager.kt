package com.ralvalor.paint.core

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The diagnostics report of the settings: device, app and memory facts plus the recent actions. */
object DiagnosticsManager {
    fun generateDiagnosticsReport(context: Context): String {
        val rt = Runtime.getRuntime()
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }
        return buildString {
            appendLine("# RalvalorPaint diagnostics")
            appendLine("time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            appendLine("app: ${context.packageName} $version")
            appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})")
            appendLine("abis: ${Build.SUPPORTED_ABIS.joinToString()}")
            appendLine("memory: used ${(rt.totalMemory() - rt.freeMemory()) / 1048576} MB of max ${rt.maxMemory() / 1048576} MB")
            appendLine("storage free: ${context.filesDir.usableSpace / 1048576} MB")
            appendLine()
            appendLine("## recent actions")
            Breadcrumbs.snapshot().forEach { appendLine(it) }
        }
    }

    private fun fileName() = "ralvalor_diagnostics_${System.currentTimeMillis()}.txt"

    /** Saves [report] in Downloads; returns where, or null on failure. */
    fun exportReportToDownloads(context: Context, report: String): String? = try {
        val name = fileName()
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("insert failed")
            context.contentResolver.openOutputStream(uri)?.use { it.write(report.toByteArray()) } ?: error("open failed")
            "${Environment.DIRECTORY_DOWNLOADS}/$name"
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            File(dir, name).apply { writeText(report) }.absolutePath
        }
    } catch (_: Exception) {
        null
    }

    /** Offers [report] as plain text through the share sheet. */
    fun shareReport(context: Context, report: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "RalvalorPaint diagnostics")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
