package com.ralvalor.paint.core.stylus

/** Sound played while a stylus draws; the order matches the settings' option list. */
enum class StylusAudioType {
    PENCIL, INK, TICK;

    companion object {
        fun fromOrdinal(ordinal: Int): StylusAudioType = entries.getOrElse(ordinal) { PENCIL }
    }
}
