package com.ralvalor.paint.core

import com.ralvalor.paint.model.RecordingReader
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Cap (ms) applied to every inter-event idle gap during replay. */
const val REPLAY_IDLE_CAP_MS = 1000L

/**
 * Pure replay timeline logic: effective durations, slider/seek target math, playhead
 * progress, Play step targets, the event drain and the end-of-replay check.
 */
object ReplayTimeline {
    /** Effective (capped) inter-event gap. */
    fun effectiveDt(dt: Int, capMs: Long): Long = dt.toLong().coerceIn(0L, capMs)

    /** [capMs] applied over [events] — the effective duration the drain will actually replay.
     *  [expectedEventCount] (≥0 = check) makes a desynced/truncated parse return -1 FAIL-CLOSED: summing
     *  a malformed buffer's partial prefix would produce a plausible but wrong total; -1 lets
     *  [ReplaySession.totalMs] fall back to the raw wall-clock total. */
    fun effectiveTotalMs(events: ByteArray, version: Int, capMs: Long, expectedEventCount: Int = -1): Long {
        val r = RecordingReader(events)
        var cur = 0L; var parsed = 0
        // Each event is a tag byte, a varint gap and a payload skipped according to version. With
        // cap 1000, gaps 200, 5000 and 300 sum to 1500.
        try { while (r.remaining() > 0) { val tag = r.u8(); cur += effectiveDt(r.varint(), capMs); skipReplayEventPayload(tag, r, version); parsed++ } }
        catch (_: Exception) { return -1L } // walk fault — same fail-closed sentinel as the count check below
        // A partial walk that parsed cleanly but lost events still fails closed.
        if (expectedEventCount >= 0 && parsed != expectedEventCount) return -1L
        return cur
    }

    /** Slider fraction → absolute target ms. */
    fun targetMsFor(fraction: Float, totalMs: Long): Long =
        (fraction.coerceIn(0f, 1f).toDouble() * totalMs).toLong()

    /** Playhead ms → slider progress (1 when no timeline). */
    fun progressOf(currentMs: Long, totalMs: Long): Float =
        if (totalMs > 0) (currentMs.toFloat() / totalMs).coerceIn(0f, 1f) else 1f

    /**
     * Per-tick Play step target: current time plus the step, clamped to the total.
     * Unbounded when there is no timeline.
     */
    fun stepTargetMs(currentMs: Long, stepSimMs: Long, totalMs: Long): Long =
        if (totalMs > 0) (currentMs + stepSimMs).coerceAtMost(totalMs) else Long.MAX_VALUE

    /**
     * The event drain: consumes events from [r] (positioned by the caller) starting at cumulative
     * time [startMs], stopping when the target is reached, the buffer is exhausted, or (when
     * [singleEvent] is set) after one event. Each event's capped gap is added before [onEvent]
     * is called with its tag and the new time. Returns the new cumulative time. A malformed
     * buffer throws out of this function to the caller.
     *
     * @param capMs the idle cap applied to every inter-event gap.
     */
    fun advance(
        r: RecordingReader,
        startMs: Long,
        targetMs: Long,
        drainAll: Boolean,
        capMs: Long,
        singleEvent: Boolean = false,
        onEvent: (tag: Int, curMs: Long) -> Unit,
    ): Long {
        var curMs = startMs
        // The target is checked before each event, so the last event can overshoot it. From 900
        // with target 1000, a 400 ms gap returns 1300. drainAll ignores the target.
        while (r.remaining() > 0 && (drainAll || curMs < targetMs)) {
            val tag = r.u8()
            curMs += effectiveDt(r.varint(), capMs)
            // This only reads the tag and gap, so onEvent must consume the payload from r.
            // Otherwise the next tag is misread.
            onEvent(tag, curMs)
            if (singleEvent) break
        }
        return curMs
    }

    /** Play reached the end: fraction 1f, or the buffer drained (covers an unknown total). */
    fun isAtEnd(fraction: Float, remainingBytes: Int): Boolean = fraction >= 1f || remainingBytes <= 0
}
