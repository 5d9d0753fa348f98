package com.ralvalor.paint.core

/**
 * Pure state machine for the symmetry-mode queue-and-drain engine contract. Free of
 * Android / Compose / JNI dependencies; [PaintViewModel] owns one instance and drives it.
 *
 * Every public method may be called from several threads concurrently: all state
 * transitions happen under one internal lock (the same one [withLock] callers synchronize
 * against), so there is no torn read or ordering ambiguity between a result event and a
 * pen-release.
 */
class MirrorLiveGate {

    enum class State {
        OFF,       // mirror inactive or short-circuited this stroke (no pending task)
        PENDING,   // a queued batch is in flight, verdict not yet reported
        LIVE,      // engine accepted everything — normal incremental path
        FALLBACK   // any rejection this stroke — fallback at pen-up
    }

    enum class EngineResult { ACCEPTED, REJECTED, STALE }

    @Volatile var state: State = State.OFF
        private set
    @Volatile var isAborted: Boolean = false
        private set
    @Volatile var currentSeq: Int = 0
        private set

    private val lock = Object()

    // A bounded history of recently-resolved seqs' verdicts, so stateOf(seq) stays correct
    // for a few strokes after state has moved on to the next seq.
    private val history = LinkedHashMap<Int, State>()
    private companion object {
        const val HISTORY_LIMIT = 8
    }

    /** Whether the current stroke is being applied live. */
    val isLive: Boolean get() = state == State.LIVE

    /** True while PENDING or LIVE; always false when OFF or FALLBACK. */
    val isQueueing: Boolean get() = state == State.PENDING || state == State.LIVE

    /** Reset and (optionally) arm for a new stroke. */
    fun begin(seq: Int, symmetryActive: Boolean) = synchronized(lock) {
        // Seq 0 means no stroke has begun yet. Calling begin again with the same seq re-arms the
        // stroke without recording its old state in history.
        if (currentSeq != 0 && currentSeq != seq) {
            history[currentSeq] = state
            while (history.size > HISTORY_LIMIT) {
                // LinkedHashMap iterates in insertion order, so the first key is the oldest entry,
                // and at most HISTORY_LIMIT (8) verdicts are kept.
                history.remove(history.keys.first())
            }
        }
        currentSeq = seq
        state = if (symmetryActive) State.PENDING else State.OFF
        // Only begin clears isAborted; cancel leaves it as it was.
        isAborted = false
    }

    /** Drop the stroke entirely: the gate goes back to OFF for the current seq. */
    fun cancel() = synchronized(lock) {
        state = State.OFF
    }

    /**
     * Terminal poison for the stroke: the gate goes OFF and [isAborted] stays set until the
     * next [begin]. Distinct from FALLBACK (rejection).
     */
    fun abort() = synchronized(lock) {
        state = State.OFF
        isAborted = true
    }

    /**
     * The verdict at `seq`, whether it is the current stroke or one of the few most recent
     * resolved ones; unknown seqs read as OFF.
     */
    fun stateOf(seq: Int): State = synchronized(lock) {
        if (seq == currentSeq) state else history[seq] ?: State.OFF
    }

    /** Run [block] while holding the gate's own lock — shared with [onEngineResult]/[resolveAtPenUp]. */
    fun <T> withLock(block: () -> T): T = synchronized(lock) { block() }

    /**
     * A verdict arrived for `seq`. Returns true ONLY when this exact result meant "applied
     * live" — i.e. the stroke at `seq` is now LIVE and the result was not STALE.
     */
    fun onEngineResult(seq: Int, result: EngineResult): Boolean = synchronized(lock) {
        // stateOf takes the same lock again, which is fine because JVM monitors are reentrant.
        val current = stateOf(seq)
        val newState = when (current) {
            State.PENDING -> when (result) {
                EngineResult.ACCEPTED -> State.LIVE
                EngineResult.REJECTED -> State.FALLBACK
                // STALE never moves a stroke out of PENDING.
                EngineResult.STALE -> State.PENDING // nothing changes here
            }
            else -> current
        }
        if (newState != current) {
            // A late verdict for an older seq updates only its history entry and leaves the
            // current stroke alone.
            if (seq == currentSeq) state = newState else history[seq] = newState
        }
        // A STALE result never reports live, even when the stroke is already LIVE.
        result != EngineResult.STALE && newState == State.LIVE
    }

    /**
     * Pen-up's single decision point:
     * - PENDING -> the batch never reported before the pen came up: treat as FALLBACK.
     * - LIVE    -> the stroke has already been applied live.
     * - OFF / FALLBACK -> nothing was applied live this stroke.
     *
     * Returns true only when the stroke was LIVE.
     */
    fun resolveAtPenUp(): Boolean = synchronized(lock) {
        when (state) {
            // Once PENDING becomes FALLBACK here, a later ACCEPTED for this seq cannot make it
            // LIVE, because onEngineResult only moves out of PENDING.
            State.PENDING -> { state = State.FALLBACK; false }
            State.LIVE -> true
            State.FALLBACK, State.OFF -> false
        }
    }
}
