package com.ralvalor.paint.model

/**
 * Tracks how much submitted liquify GPU work has been acknowledged.
 */
class LiquifyCommitFence {
    var submitted: Long = 0L
        private set
    var applied: Long = 0L
        private set

    fun reset() {
        submitted = 0L
        applied = 0L
    }

    fun enqueue() {
        submitted++
    }

    fun acknowledge(through: Long) {
        // Acks are clamped to submitted and never lower applied, so a stale or excess ack changes
        // nothing.
        applied = maxOf(applied, through.coerceAtMost(submitted))
    }
    /**
     * After reset, only through ≤ 0 can commit.
     */
    fun canCommit(through: Long): Boolean = through <= applied
}
