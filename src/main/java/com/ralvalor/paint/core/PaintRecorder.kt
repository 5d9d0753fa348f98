package com.ralvalor.paint.core

import com.ralvalor.paint.model.RecordingBuffer
import com.ralvalor.paint.model.RecordingReader
import java.io.File
import java.util.zip.ZipFile

/**
 * Records the painting session for replay. Each event is a tag byte, the milliseconds since the
 * previous event (varint) and a payload:
 *  - [STROKE_BEGIN]: f32 x, f32 y, f32 pressure, i32 colour, f32 size, u8 tool (0 brush, 1 eraser, 2 smudge)
 *  - [STROKE_MOVE]: f32 x, f32 y, f32 pressure
 *  - [STROKE_END]: nothing
 *  - [TOOL_OP]: varint op code (43 copy, 44 cut, 45 paste, ...)
 *  - [ENCLOSE_FILL]: varint n, n × (varint x, varint y), varint tolerance, u8 sampleMerged,
 *    varint expand, varint feather, varint closeGap, varint method, i32 colour, u8 includeContour
 *  - [BRUSH_SELECT]: a brush preset selection (u16 index, name, preset id, md5 strings), as PlaybackPresetCache writes it
 *  - [PATTERN_FILL]: varint length + PNG bytes
 * A project stores the stream as [ENTRY_EVENTS] (header then events) and an optional
 * [ENTRY_SNAPSHOT] of the canvas the recording starts from.
 */
class PaintRecorder {
    companion object {
        const val VERSION = 1
        const val STROKE_BEGIN = 1
        const val STROKE_MOVE = 2
        const val STROKE_END = 3
        const val TOOL_OP = 32
        const val ENCLOSE_FILL = 48
        const val BRUSH_SELECT = 64
        const val PATTERN_FILL = 65
        const val ENTRY_EVENTS = "recording.bin"
        const val ENTRY_SNAPSHOT = "recording_snapshot.png"
        private const val MAGIC = 0x52435244 // "RCRD"

        /** A stored recording: its events and what the replay needs to set up. */
        class Entry(
            val events: ByteArray,
            val docW: Int,
            val docH: Int,
            val snapshot: ByteArray?,
            val totalMs: Long,
            val eventCount: Int,
            val version: Int,
        )

        /** The recording stored in [projectFile] (a project zip), or null when it has none or it is damaged. */
        fun readRecordingEntry(projectFile: File): Entry? = try {
            ZipFile(projectFile).use { zip ->
                val e = zip.getEntry(ENTRY_EVENTS) ?: return null
                val bytes = zip.getInputStream(e).use { it.readBytes() }
                val r = RecordingReader(bytes)
                if (r.i32() != MAGIC) return null
                val version = r.u16()
                val docW = r.i32(); val docH = r.i32()
                val totalMs = r.i32().toLong() and 0xFFFFFFFFL
                val count = r.i32()
                val events = r.bytes(r.i32())
                val snap = zip.getEntry(ENTRY_SNAPSHOT)?.let { s -> zip.getInputStream(s).use { it.readBytes() } }
                Entry(events, docW, docH, snap, totalMs, count, version)
            }
        } catch (_: Exception) {
            null
        }
    }

    var recording = false
        private set
    private val buf = RecordingBuffer()
    private var lastMs = 0L
    private var startMs = 0L
    var eventCount = 0
        private set

    fun start() {
        buf.clear(); eventCount = 0
        startMs = System.currentTimeMillis(); lastMs = startMs
        recording = true
    }

    /** Goes on recording after the stored [entry]'s events, so a reopened project keeps its history. */
    fun resume(entry: Entry) {
        start()
        buf.bytes(entry.events); eventCount = entry.eventCount
        startMs -= entry.totalMs
    }

    fun stop() { recording = false }

    private fun event(tag: Int) {
        val now = System.currentTimeMillis()
        buf.u8(tag); buf.varint((now - lastMs).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())
        lastMs = now
        eventCount++
    }

    fun strokeBegin(x: Float, y: Float, pressure: Float, color: Int, size: Float, tool: Int) {
        if (!recording) return
        event(STROKE_BEGIN); buf.f32(x); buf.f32(y); buf.f32(pressure); buf.i32(color); buf.f32(size); buf.u8(tool)
    }

    fun strokeMove(x: Float, y: Float, pressure: Float) {
        if (!recording) return
        event(STROKE_MOVE); buf.f32(x); buf.f32(y); buf.f32(pressure)
    }

    fun strokeEnd() { if (recording) event(STROKE_END) }

    fun toolOp(code: Int) {
        if (!recording) return
        event(TOOL_OP); buf.varint(code)
    }

    fun encloseFill(
        points: List<Pair<Int, Int>>, tolerance: Int, sampleMerged: Boolean, expand: Int, feather: Int,
        closeGap: Int, method: Int, color: Int, includeContour: Boolean,
    ) {
        if (!recording) return
        event(ENCLOSE_FILL)
        buf.varint(points.size)
        points.forEach { (x, y) -> buf.varint(x.coerceAtLeast(0)); buf.varint(y.coerceAtLeast(0)) }
        buf.varint(tolerance); buf.u8(if (sampleMerged) 1 else 0); buf.varint(expand); buf.varint(feather)
        buf.varint(closeGap); buf.varint(method); buf.i32(color); buf.u8(if (includeContour) 1 else 0)
    }

    fun patternFill(png: ByteArray) {
        if (!recording) return
        event(PATTERN_FILL); buf.varint(png.size); buf.bytes(png)
    }

    /** The stored form of the recording so far (header and events) for [ENTRY_EVENTS]. */
    fun encode(docW: Int, docH: Int): ByteArray {
        val events = buf.toByteArray()
        val out = RecordingBuffer()
        out.i32(MAGIC); out.u16(VERSION); out.i32(docW); out.i32(docH)
        out.i32((lastMs - startMs).coerceIn(0L, 0xFFFFFFFFL).toInt()); out.i32(eventCount)
        out.i32(events.size); out.bytes(events)
        return out.toByteArray()
    }
}

/** Reads past the payload of an event with [tag] (see [PaintRecorder]); unknown tags throw. */
fun skipReplayEventPayload(tag: Int, r: RecordingReader, version: Int) {
    when (tag) {
        PaintRecorder.STROKE_BEGIN -> r.skip(21)
        PaintRecorder.STROKE_MOVE -> r.skip(12)
        PaintRecorder.STROKE_END -> {}
        PaintRecorder.TOOL_OP -> r.varint()
        PaintRecorder.ENCLOSE_FILL -> {
            repeat(r.varint() * 2) { r.varint() }
            r.varint(); r.u8(); r.varint(); r.varint(); r.varint(); r.varint(); r.skip(4); r.u8()
        }
        PaintRecorder.BRUSH_SELECT -> { r.u16(); r.str(); r.str(); r.str() }
        PaintRecorder.PATTERN_FILL -> r.skip(r.varint())
        else -> throw IllegalStateException("unknown replay event $tag (v$version)")
    }
}
