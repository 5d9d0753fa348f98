package com.ralvalor.paint.core.brushstore

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single-line diagnostics written to logcat and to a file log.
 *
 * File: `<filesDir>/brush_diag/brush.log` with a ~512 KB rotation roll
 * (`brush.log.1`). Every event is logged with its key=value context.
 * [dumpPreset] writes per-preset artifacts (md5s, overrides, effective XML)
 * beside the log.
 *
 * Keeps a [logDir] root: production calls [init] with `filesDir`; tests can
 * point it at a temp dir.
 */
object BrushDiagnostics {

    const val DIR = "brush_diag"
    const val LOG_NAME = "brush.log"
    const val MAX_BYTES = 512 * 1024L
    const val TAG = "RalvalorBrush"

    @Volatile private var logDir: File? = null
    private val lock = Any()

    /** Time source for log timestamps; tests may override it. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    /** Production init: root the log under `<filesDir>/brush_diag`. */
    fun init(filesDir: File) {
        logDir = File(filesDir, DIR).apply { mkdirs() }
    }

    /** Test hook — clear the root so a subsequent [init] against a temp dir takes. */
    fun reset() { logDir = null; clock = { System.currentTimeMillis() } }

    fun logFile(): File? = logDir?.let { File(it, LOG_NAME) }

    /**
     * Format one diag line: `<ts> <event> k=v k=v …`. Pure + deterministic
     * for a given [clock].
     */
    fun format(event: String, kv: List<Pair<String, Any?>>): String {
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(clock()))
        val sb = StringBuilder().append(ts).append(' ').append(event)
        for ((k, v) in kv) sb.append(' ').append(k).append('=').append(formatValue(v))
        return sb.toString()
    }

    private fun formatValue(v: Any?): String {
        // CR and LF are escaped so each event stays one line. Empty values and values holding a
        // space, quote or '=' are quoted so pairs split unambiguously, e.g. a b becomes "a b".
        val s = (v?.toString() ?: "null").replace("\r", "\\r").replace("\n", "\\n")
        return if (s.isEmpty() || s.any { it == ' ' || it == '"' || it == '=' }) {
            "\"" + s.replace("\"", "\\\"") + "\""
        } else s
    }

    /** Emit one line: logcat (`RalvalorBrush`) + append to the rotating file. */
    fun log(event: String, vararg kv: Pair<String, Any?>) {
        val line = format(event, kv.toList())
        // A logcat failure is swallowed so the file write still happens.
        runCatching { Log.i(TAG, line) }
        // Before init only logcat receives the line.
        val root = logDir ?: return
        synchronized(lock) {
            runCatching {
                root.mkdirs()
                val f = File(root, LOG_NAME)
                // Rotates before the append that would push the file past MAX_BYTES; the +1 counts
                // the newline. Only one older generation survives, since any existing .1 is
                // deleted first.
                if (f.exists() && f.length() + line.length + 1 > MAX_BYTES) {
                    val rotated = File(root, "$LOG_NAME.1")
                    rotated.delete(); f.renameTo(rotated)
                }
                f.appendText(line + "\n")
            }
        }
    }

    /** Last ~[maxBytes] of the log (current + rotated `.1`), concatenated oldest-first. */
    fun tail(maxBytes: Int = 64 * 1024): String {
        val root = logDir ?: return ""
        return synchronized(lock) {
            val cur = File(root, LOG_NAME)
            val curText = if (cur.exists()) cur.readText() else ""
            val oldText = File(root, "$LOG_NAME.1").let { if (it.exists()) it.readText() else "" }
            val all = oldText + curText
            if (all.length <= maxBytes) all
            else all.substring(all.length - maxBytes).let { it.substring(it.indexOf('\n').let { i -> if (i >= 0 && i + 1 < it.length) i + 1 else 0 }) }
        }
    }

    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Dump the per-preset artifact (md5s, overrides, effective XML) into
     * `brush_diag/<id>/`. No-op before [init]; null on any failure.
     */
    fun dumpPreset(
        id: String,
        snapshotBytes: ByteArray?,
        effectiveBytes: ByteArray?,
        overridesJson: String,
        effectiveXml: String?,
    ): File? {
        val root = logDir ?: return null
        // ':' and '/' become '_' so the id maps to a single directory under the root.
        val dir = File(root, id.replace(':', '_').replace('/', '_'))
        return runCatching {
            dir.mkdirs()
            File(dir, "snapshot.md5").writeText(snapshotBytes?.let { md5(it) } ?: "none")
            File(dir, "effective.md5").writeText(effectiveBytes?.let { md5(it) } ?: "none")
            File(dir, "overrides.json").writeText(overridesJson)
            File(dir, "effective.xml").writeText(effectiveXml ?: "")
            log("dump", "id" to id, "dir" to dir.name)
            dir
        }.getOrNull()
    }
}
