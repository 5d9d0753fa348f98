/*
 * Collects per-phase wall-clock timings and counters for one export run and logs them as a text
 * report. start() zeroes everything and stamps the run start, each measure wrapper adds a block's
 * elapsed time to one phase total, and finish() turns the totals into milliseconds, percentages
 * and frames per second. This class only resets the render counters; their counts come from
 * callers writing the public fields between start and finish. When enabled is false, blocks still
 * run but nothing is timed, reset or logged.
 */
package com.ralvalor.paint.core.export

import android.os.SystemClock
import android.util.Log
import java.util.Locale

class ExportProfiler(private val tag: String = "RalvalorExport") {

    /**
     * Volatile so a toggle made on another thread is seen by the next check in any method.
     */
    @Volatile
    var enabled = true

    /**
     * Set only by start(); finish() subtracts it from the current clock to get the wall time,
     * which also includes gaps no phase wrapper covered.
     */
    private var startNs: Long = 0L
    var dispatchNs: Long = 0L
    var renderNs: Long = 0L
    var compositeNs: Long = 0L
    var encodeNs: Long = 0L
    var finishNs: Long = 0L

    private var totalNs: Long = 0L

    var renderCalls = 0
    var renderSkips = 0
    var renderIncremental = 0
    var renderFull = 0

    var outputFrames = 0
    var fileSizeBytes = 0L

    fun start() {
        if (!enabled) return
        startNs = SystemClock.elapsedRealtimeNanos()
        dispatchNs = 0L
        renderNs = 0L
        compositeNs = 0L
        encodeNs = 0L
        finishNs = 0L

        renderCalls = 0
        renderSkips = 0
        renderIncremental = 0
        renderFull = 0

        outputFrames = 0
        fileSizeBytes = 0L
    }

    /**
     * Inline so the lambda adds no allocation. The finally adds the elapsed time even when block
     * throws, so a failed dispatch still counts. The other four wrappers follow the same pattern
     * for their own field, and nested wrappers count the inner time in both phases.
     */
    inline fun <T> measureDispatch(block: () -> T): T {
        if (!enabled) return block()
        val t0 = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            dispatchNs += (SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    inline fun <T> measureRender(block: () -> T): T {
        if (!enabled) return block()
        val t0 = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            renderNs += (SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    inline fun <T> measureComposite(block: () -> T): T {
        if (!enabled) return block()
        val t0 = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            compositeNs += (SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    inline fun <T> measureEncode(block: () -> T): T {
        if (!enabled) return block()
        val t0 = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            encodeNs += (SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    inline fun <T> measureFinish(block: () -> T): T {
        if (!enabled) return block()
        val t0 = SystemClock.elapsedRealtimeNanos()
        try {
            return block()
        } finally {
            finishNs += (SystemClock.elapsedRealtimeNanos() - t0)
        }
    }

    fun finish(format: String, width: Int, height: Int, frames: Int, sizeBytes: Long) {
        if (!enabled) return
        totalNs = SystemClock.elapsedRealtimeNanos() - startNs
        // The frames and sizeBytes arguments overwrite outputFrames and fileSizeBytes, so the
        // report shows the caller's final values, not anything accumulated.
        outputFrames = frames
        fileSizeBytes = sizeBytes

        val totalMs = totalNs / 1_000_000.0
        val dispatchMs = dispatchNs / 1_000_000.0
        val renderMs = renderNs / 1_000_000.0
        val compositeMs = compositeNs / 1_000_000.0
        val encodeMs = encodeNs / 1_000_000.0
        val finishMs = finishNs / 1_000_000.0
        // Binary megabytes: 5,242,880 bytes prints as 5.00 MB.
        val sizeMb = sizeBytes / (1024.0 * 1024.0)

        // Example: 120 frames in 4000 ms gives 120 / 4.0 = 30.0 fps; a zero total reports 0.0
        // instead of dividing by zero.
        val effectiveFps = if (totalMs > 0) (frames.toDouble() / (totalMs / 1000.0)) else 0.0

        // Each phase is shown as a share of wall time, e.g. 1000 ms of render in 4000 ms prints
        // "25.0%". The shares need not sum to 100% because of untimed work and nesting. Locale.US
        // keeps a dot as the decimal separator whatever the device locale.
        val pct = { value: Double ->
            if (totalMs > 0) String.format(Locale.US, "%.1f%%", (value / totalMs) * 100) else "0.0%"
        }

        val report = buildString {
            append("========== [RalvalorPaint Export Performance Report] ==========\n")
            append(String.format(Locale.US, "Target: %s (%dx%d) | Frames: %d | Size: %.2f MB | WallTime: %.2f ms (%.1f fps)\n",
                format.uppercase(), width, height, outputFrames, sizeMb, totalMs, effectiveFps))
            append(String.format(Locale.US, "  - Dispatch   : %8.2f ms (%s)\n", dispatchMs, pct(dispatchMs)))
            append(String.format(Locale.US, "  - Render     : %8.2f ms (%s) [Calls: %d, Incr: %d, Full: %d, Skip: %d]\n",
                renderMs, pct(renderMs), renderCalls, renderIncremental, renderFull, renderSkips))
            append(String.format(Locale.US, "  - Composite  : %8.2f ms (%s)\n", compositeMs, pct(compositeMs)))
            append(String.format(Locale.US, "  - Encode     : %8.2f ms (%s)\n", encodeMs, pct(encodeMs)))
            append(String.format(Locale.US, "  - Finish/Mux : %8.2f ms (%s)\n", finishMs, pct(finishMs)))
            append("==============================================================\n")
        }

        Log.i(tag, report)
    }
}
