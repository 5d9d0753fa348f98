/*
 * Accepts one frame's timings and counters and discards them through an empty inline body.
 */
package com.ralvalor.paint.perf

/** No-op frame timing sink. */
internal object TilePerfLog {
    inline fun frame(
        compositeNs: Long,
        tilesNs: Long,
        presentNs: Long,
        hits: Int,
        dirtyCount: Int,
        wrotePixels: Long,
        anyFull: Boolean,
    ) {
    }
}
