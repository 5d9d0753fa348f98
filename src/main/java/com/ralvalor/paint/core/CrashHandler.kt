package com.ralvalor.paint.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Records an uncaught crash to a log file in the app's files dir, then hands the crash on to the
 * previous default handler. On the next start the newest unseen log is shown in the crash report
 * dialog.
 */
object CrashHandler {
    private const val TAG = "CrashHandler"
    private const val DIR = "crash_logs"
    private const val PREFS = "crash_prefs"
    private const val KEY_SEEN = "last_seen_timestamp"
    private const val MAX_LOGS = 10
    /** Logs longer than this are not put on the clipboard; the dialog offers export instead. */
    private const val MAX_COPY_CHARS = 100_000

    class CrashLogInfo(val file: File, val content: String, val timestamp: Long, val isNative: Boolean)

    fun init(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                record(app, thread, throwable)
            } catch (e: Throwable) {
                Log.e(TAG, "failed to record crash", e)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun logDir(context: Context) = File(context.filesDir, DIR)

    private fun record(context: Context, thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        val text = buildString {
            append("Time: ").append(now).append('\n')
            append("Thread: ").append(thread.name).append('\n')
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (Android ").append(Build.VERSION.RELEASE).append(", API ")
                .append(Build.VERSION.SDK_INT).append(")\n")
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                append("App: ").append(info.versionName).append('\n')
            } catch (_: Exception) {}
            append('\n').append(trace)
        }
        val dir = logDir(context).apply { mkdirs() }
        File(dir, "crash_$now.txt").writeText(text)
        // Only the newest logs are kept.
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(MAX_LOGS)?.forEach { it.delete() }
    }

    /** The newest crash log not yet marked as seen, or null. */
    fun getLatestUnseenLog(context: Context): CrashLogInfo? {
        val latest = logDir(context).listFiles { f -> f.isFile && f.name.endsWith(".txt") }
            ?.maxByOrNull { it.lastModified() } ?: return null
        val timestamp = latest.name.substringAfterLast('_').substringBefore('.').toLongOrNull()
            ?: latest.lastModified()
        val seen = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SEEN, 0L)
        if (timestamp <= seen) return null
        return CrashLogInfo(latest, latest.readText(), timestamp, latest.name.startsWith("native_"))
    }

    fun markLatestLogAsSeen(context: Context, timestamp: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_SEEN, timestamp).apply()
    }

    fun canCopy(content: String): Boolean = content.length <= MAX_COPY_CHARS

    fun copyToClipboard(context: Context, content: String): Boolean = try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("crash log", content))
        true
    } catch (e: Exception) {
        Log.e(TAG, "copy failed", e)
        false
    }

    /** Writes the log into the public Downloads folder; returns where it went, or null. */
    fun exportCrashLogToDownloads(context: Context, fileName: String, content: String): Uri? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            uri?.also { u -> resolver.openOutputStream(u)?.use { it.write(content.toByteArray()) } }
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val file = File(dir, fileName).apply { writeText(content) }
            Uri.fromFile(file)
        }
    } catch (e: Exception) {
        Log.e(TAG, "export failed", e)
        null
    }

    /** Opens the share sheet with the log's text. */
    fun shareCrashLog(context: Context, file: File) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            putExtra(Intent.EXTRA_TEXT, file.readText())
        }
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
