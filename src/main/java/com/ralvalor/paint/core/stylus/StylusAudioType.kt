package com.ralvalor.paint.core.stylus

/** Sound the pen makes on the canvas; the settings store the ordinal. */
enum class StylusAudioType {
    PENCIL,
    INK,
    TICK;

    companion object {
        /** Out-of-range ordinals fall back to [PENCIL]. */
        fun fromOrdinal(ordinal: Int): StylusAudioType = entries.getOrElse(ordinal) { PENCIL }
    }
}
