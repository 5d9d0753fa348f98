package com.ralvalor.paint.model

/** One subtitle cue: its time span in milliseconds and its text. */
data class SrtCue(val startMs: Long, val endMs: Long, val text: String)
