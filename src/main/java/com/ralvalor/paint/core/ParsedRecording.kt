package com.ralvalor.paint.core

/** A parsed recording: the event bytes plus its header fields. */
class ParsedRecording(
    val events: ByteArray,
    val docW: Int,
    val docH: Int,
    val snapshot: ByteArray?,
    val eventCount: Int,
    val totalMs: Long,
    /** PlaybackEvents format version. */
    val version: Int = 1,
)
