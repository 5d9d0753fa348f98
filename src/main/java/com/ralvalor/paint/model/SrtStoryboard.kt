package com.ralvalor.paint.model

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Pure logic for the screen-time "small storyboard".
 *
 * A storyboard file is plain `.srt`. The parser is strict on purpose: cues that
 * collide are refused, and both cue count and file size are capped.
 *
 * Timing: the source is kept in milliseconds, but the engine is frame-based, so a cue
 * is only placeable once quantized to a frame by [frames].
 */
object SrtStoryboard {

    const val ASSET = "ralvalor.anim.storyboard.srt"

    /** 1 MiB. */
    const val MAX_BYTES = 1 shl 20

    /** Upper bound on the number of cue blocks. */
    const val MAX_CUES = 1000

    // Start time in groups 1-4, end time in groups 5-8: hours, minutes, seconds, milliseconds.
    private val timing = Regex(
        """^(\d{2,}):([0-5]\d):([0-5]\d)[,.](\d{3})\s+-->\s+(\d{2,}):([0-5]\d):([0-5]\d)[,.](\d{3})\s*$"""
    )

    /** Decode raw bytes, tolerating a BOM and rejecting invalid input outright. */
    fun decode(bytes: ByteArray): String {
        // The size cap runs before any decoding, so an oversized file is refused without being
        // decoded.
        if (bytes.size > MAX_BYTES) fail(SrtImportException.Reason.TOO_LARGE)
        // Only a UTF-16 BOM switches the charset. A UTF-8 BOM survives decoding as U+FEFF and is
        // stripped in parse.
        val charset = when {
            // Honor a BOM when present so UTF-16 storyboards work too.
            bytes.size >= 2 &&
                ((bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) ||
                    (bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte())) -> Charsets.UTF_16
            else -> Charsets.UTF_8
        }
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // REPORT makes bad bytes throw here, instead of being silently replaced with U+FFFD.
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            fail(SrtImportException.Reason.INVALID)
        }
    }

    /**
     * Parse an SRT document into time-sorted, collision-free cues.
     *
     * Line endings are normalized to `\n` first. Sequence numbers are not checked for
     * being contiguous or monotonic; cues are ordered by start time, which is what
     * decides overlap.
     */
    fun parse(text: String): List<SrtCue> {
        // This counts UTF-8 bytes. A UTF-16 file that passed decode can still exceed the cap here,
        // since most CJK characters take 3 bytes in UTF-8 but 2 in UTF-16.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) fail(SrtImportException.Reason.TOO_LARGE)
        val normalized = text
            .removePrefix("\uFEFF") // BOM that reached us already decoded
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()
        // An empty or whitespace-only document is invalid, not an empty storyboard.
        if (normalized.isEmpty()) fail(SrtImportException.Reason.INVALID)

        // Blank line(s) separate cues; whitespace-only separator lines count as blank.
        val entries = normalized.split(Regex("\n(?:[ \\t]*\n)+"))
        // Block count is capped before any block is parsed.
        if (entries.size > MAX_CUES) fail(SrtImportException.Reason.TOO_LARGE)

        val cues = entries.map { entry ->
            val lines = entry.trim().lines()
            // A block is: [sequence] timing text+. A leading bare integer is the
            // sequence; otherwise the first line must be the timing line.
            val first = lines.first().trim()
            val timeIndex = if (first.all { it.isDigit() }) 1 else 0
            // A block holding only a sequence number has no timing line and is invalid.
            val timeLine = lines.getOrNull(timeIndex)?.trim()
                ?: fail(SrtImportException.Reason.INVALID)
            val match = timing.matchEntire(timeLine) ?: fail(SrtImportException.Reason.INVALID)

            fun ms(group: Int): Long {
                // Hours allow any number of digits, so a value too large for Long comes back null
                // and is treated as invalid.
                val h = match.groupValues[group].toLongOrNull() ?: fail(SrtImportException.Reason.INVALID)
                // Hours above 23 are refused, capping any time at 86_399_999 ms. That keeps
                // frames() free of Int overflow even at 240 fps.
                if (h > 23) fail(SrtImportException.Reason.INVALID)
                // Example: 01:02:03,004 gives ((1*60+2)*60+3)*1000+4 = 3_723_004 ms.
                return ((h * 60 + match.groupValues[group + 1].toLong()) * 60 +
                    match.groupValues[group + 2].toLong()) * 1000 +
                    match.groupValues[group + 3].toLong()
            }

            val start = ms(1)
            val end = ms(5)
            // Body = everything after the timing line, kept verbatim (it may itself be
            // multi-line). We trim only the outer edges.
            val body = lines.drop(timeIndex + 1).joinToString("\n").trim()
            if (end <= start) fail(SrtImportException.Reason.INVALID)
            if (body.isBlank()) fail(SrtImportException.Reason.INVALID)
            SrtCue(startMs = start, endMs = end, text = body)
        }

        // The sort is stable, so cues with equal starts keep their file order.
        val sorted = cues.sortedBy { it.startMs }
        // Two cues on screen at once is refused.
        for ((a, b) in sorted.zipWithNext()) {
            // The test is strict, so a cue ending exactly when the next starts is allowed.
            if (a.endMs > b.startMs) fail(SrtImportException.Reason.OVERLAP)
        }
        return sorted
    }

    /**
     * Lay cues out as shots at [fps], or fail.
     *
     * Adjacency is allowed (cue B starts the frame cue A ended), but two cues that
     * land on the same frame are refused.
     */
    fun frames(cues: List<SrtCue>, fps: Int): List<StoryboardFrame> {
        // A bad fps throws IllegalArgumentException, not SrtImportException.
        require(fps in 1..240)
        val shots = cues.map { cue ->
            val start = (cue.startMs * fps / 1000L).toInt()
            // Never collapse to a zero-length shot: keep at least one frame of hold.
            val end = (cue.endMs * fps / 1000L).toInt().coerceAtLeast(start + 1)
            StoryboardFrame(cue, start, end)
        }
        // Expects cues sorted by start, as parse returns them. At 24 fps, cues at 0–10 ms and
        // 10–100 ms both start on frame 0 and collide.
        for ((a, b) in shots.zipWithNext()) {
            if (a.endExclusive > b.start) fail(SrtImportException.Reason.FRAME_COLLISION)
        }
        return shots
    }

    /** Place cues one after another, each held for one frame. */
    fun oneFrameShots(cues: List<SrtCue>): List<StoryboardFrame> =
        cues.mapIndexed { i, cue -> StoryboardFrame(cue, i, i + 1) }

    /**
     * Place cues at the given start frames.
     *
     * [keyTimes] are sorted and assigned to the cues in order; each shot holds until the
     * next start, and the last one for [lastHold] frames (at least one). Returns an empty
     * list if the counts differ or a key time is negative or repeated.
     */
    fun resizedShots(cues: List<SrtCue>, keyTimes: List<Int>, lastHold: Int): List<StoryboardFrame> {
        // Starts are sorted before assignment, so the i-th smallest key time goes to the i-th cue.
        val starts = keyTimes.sorted()
        if (starts.size != cues.size || starts.any { it < 0 } || starts.distinct().size != starts.size) {
            return emptyList()
        }
        return cues.mapIndexed { i, cue ->
            val end = starts.getOrNull(i + 1) ?: starts[i] + lastHold.coerceAtLeast(1)
            StoryboardFrame(cue, starts[i], end)
        }
    }

    /** SRT timestamp `HH:MM:SS,mmm`. */
    fun timestamp(ms: Long): String =
        "%02d:%02d:%02d,%03d".format(
            Locale.ROOT, ms / 3_600_000L, ms / 60_000L % 60L, ms / 1_000L % 60L, ms % 1_000L
        )

    /** Serialize cues back to LF SRT bytes, numbering them in list order. */
    fun encode(cues: List<SrtCue>): ByteArray =
        cues.mapIndexed { i, cue ->
            "${i + 1}\n${timestamp(cue.startMs)} --> ${timestamp(cue.endMs)}\n${cue.text}"
        }.joinToString("\n\n").toByteArray(Charsets.UTF_8)

    /**
     * Frame-domain O(log n) lookup. Shots are disjoint and sorted, so [currentTime] is
     * either covered by one shot or in a gap (-1).
     */
    fun findActiveFrameIndex(frames: List<StoryboardFrame>, currentTime: Int): Int {
        var low = 0
        var high = frames.lastIndex
        while (low <= high) {
            // ushr keeps the midpoint correct even if low + high overflows Int.
            val mid = (low + high) ushr 1
            val f = frames[mid]
            when {
                currentTime < f.start -> high = mid - 1
                currentTime >= f.endExclusive -> low = mid + 1
                else -> return mid
            }
        }
        // Returns -1 for a gap and also for an empty list.
        return -1
    }

    /**
     * Returning Nothing lets fail() stand in an elvis or in an expression branch.
     */
    private fun fail(reason: SrtImportException.Reason): Nothing = throw SrtImportException(reason)
}
