package com.ralvalor.paint.core

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvalor.paint.model.RecordingReader
import java.io.File

/**
 * State for an open recording replay. Identity parts (events bytes, docW/docH,
 * snapshot file, totals, event count) are immutable once built; playback state is
 * exposed through Compose state holders.
 */
class ReplaySession(
    val events: ByteArray,
    val docW: Int,
    val docH: Int,
    val snapshotFile: File?,
    /** Raw wall-clock total of the recording, used when the effective total can't be computed. */
    val rawTotalMs: Long,
    val eventCount: Int,
    val version: Int = 1,
) {
    /**
     * Cap applied to each gap while draining. It is Long.MAX_VALUE when the effective total could
     * not be computed, so replayed time then follows the raw gaps.
     */
    internal val idleCapMs: Long

    /**
     * Total replay duration (ms) in EFFECTIVE time — every inter-event idle gap is capped
     * to [REPLAY_IDLE_CAP_MS] before summing. If the event walk fails or the parsed count
     * doesn't match [eventCount], the cap is lifted and [rawTotalMs] is used instead.
     */
    val totalMs: Long

    init {
        val effectiveTotal = ReplayTimeline.effectiveTotalMs(events, version, REPLAY_IDLE_CAP_MS, eventCount)
        if (effectiveTotal >= 0L) {
            idleCapMs = REPLAY_IDLE_CAP_MS
            totalMs = effectiveTotal
        } else {
            // Lifting the cap keeps the drained time on the same scale as rawTotalMs. Capped gaps
            // measured against an uncapped total would stop progress short of 1.
            idleCapMs = Long.MAX_VALUE
            totalMs = rawTotalMs
        }
    }

    var isPlaying by mutableStateOf(false)
        internal set
    var progress by mutableFloatStateOf(0f)
        internal set
    var elapsedMs by mutableLongStateOf(0L)
        internal set
    var speed by mutableFloatStateOf(1f)
        internal set

    // Playback position.
    internal val reader = RecordingReader(events)
    internal var currentMs = 0L

    // Cached last values for the cursor overlay.
    internal var cursorX = 0f
    internal var cursorY = 0f
    internal var cursorPressure = 0.5f
    internal var cursorBrushSize = 18f
    internal var cursorColorArgb = 0xFF1F1D2B.toInt()
    internal var cursorIsEraser = false
    internal var cursorToolMode = 0
    internal var cursorActive = false

    // Cached pattern fill from the last pattern replay event.
    internal var lastPatternPng: ByteArray? = null

    // Delayed-step machinery: one pending runnable, a per-step generation guard, a separate
    // seek generation, and wall-clock throttles for progress updates and steps.
    internal var pendingStep: Runnable? = null
    internal var stepGen = 0

    /**
     * Volatile makes a bump by stop() visible to other threads that compare it with
     * appliedSeekGen.
     */
    @Volatile
    internal var seekGen = 0

    @Volatile
    internal var appliedSeekGen = 0
    internal var lastProgressWallMs = 0L
    internal var lastStepWallMs = 0L

    companion object {
        /** Reads the session entry from a project file; null if missing/corrupt. */
        fun load(projectFile: File, tempDir: File): ReplaySession? {
            val entry = PaintRecorder.readRecordingEntry(projectFile) ?: return null
            val snapshotFile = entry.snapshot?.let { bytes ->
                try {
                    // Any failure here, including mkdirs or the write, is caught below. The
                    // session then opens with a null snapshot.
                    tempDir.mkdirs()
                    // PNG magic picks the .png extension; anything else is written as a .revp body.
                    val isPng = bytes.size >= 8 &&
                        bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
                        bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
                    File(tempDir, if (isPng) "replay_snapshot.png" else "replay_snapshot.revp")
                        .also { it.writeBytes(bytes) }
                } catch (e: Exception) {
                    Log.e("RalvalorPaint", "replay snapshot write failed", e); null
                }
            }
            return ReplaySession(
                entry.events, entry.docW, entry.docH, snapshotFile,
                entry.totalMs,
                entry.eventCount, entry.version
            )
        }
    }

    /** Cancels any pending delayed step + the in-flight seek generation, drops playing, frees the snapshot file. */
    fun stop() {
        // Bumping stepGen makes any step already scheduled see a stale generation. Nulling
        // pendingStep only drops the reference.
        stepGen++
        seekGen++
        pendingStep = null
        isPlaying = false
        snapshotFile?.delete() // the snapshot file's lifetime belongs to the session
    }
}
