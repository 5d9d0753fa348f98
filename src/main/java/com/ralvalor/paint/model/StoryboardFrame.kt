package com.ralvalor.paint.model

/** A cue quantized into the frame domain the engine speaks: [start, endExclusive). */
data class StoryboardFrame(val cue: SrtCue, val start: Int, val endExclusive: Int)
