/*
 * Pure functions that gate showing the front buffer. tilesFinal needs a valid buffer whose tile
 * grid equals a positive render size, and decide adds a quiet-period deadline and the loading
 * flag, returning an int code that isReady tests.
 */
package com.ralvalor.paint.model

object FrontBufferReadyGate {
    const val NOT_READY = 0
    const val READY = 0x1
    const val READY_FALLBACK = 0x2
    const val READY_EVENTS = 0x1
    const val INFERRED = 0

    const val COND_TILES = 0x1
    const val COND_NOT_LOADING = 0x10

    const val ALL = COND_TILES or COND_NOT_LOADING

    fun decide(
        nowMs: Long,
        quietUntilMs: Long,
        tilesFinal: Boolean,
        loading: Boolean,
        gateEnabled: Boolean,
    ): Int {
        if (!gateEnabled) return READY
        // The check is strict, so with quietUntilMs 1000 a nowMs of 999 waits and a nowMs of 1000
        // goes on.
        if (nowMs < quietUntilMs) return NOT_READY
        return if (tilesFinal && !loading) READY else NOT_READY
    }

    fun isReady(decision: Int): Boolean = decision != NOT_READY

    fun tilesFinal(
        gridW: Int,
        gridH: Int,
        renderW: Int,
        renderH: Int,
        bufferInvalid: Boolean,
    ): Boolean {
        if (bufferInvalid) return false
        if (renderW <= 0 || renderH <= 0) return false
        if (gridW != renderW) return false
        if (gridH != renderH) return false
        return true
    }

    fun conditionMask(tilesFinal: Boolean, loading: Boolean): Int {
        // With tiles final and nothing loading the mask is 0x11, which equals ALL.
        var mask = 0
        if (tilesFinal) mask = mask or COND_TILES
        if (!loading) mask = mask or COND_NOT_LOADING
        return mask
    }
}
