/*
 * Writes replay values into a growing in-memory stream: fixed-width integers low byte first,
 * floats as their raw bits, varints in seven-bit groups, and strings as a byte-count varint
 * followed by UTF-8.
 */
package com.ralvalor.paint.model

import java.io.ByteArrayOutputStream

/** Growing byte buffer for the replay event stream; the format is read back by [RecordingReader]. */
class RecordingBuffer {
    private val out = ByteArrayOutputStream()

    val size: Int get() = out.size()

    fun u8(v: Int) { out.write(v and 0xFF) }

    fun u16(v: Int) { u8(v); u8(v shr 8) }

    fun i32(v: Int) { u16(v); u16(v ushr 16) }

    fun f32(v: Float) { i32(v.toRawBits()) }

    fun varint(v: Int) {
        var x = v
        // Negative values keep their top bit set, so they always take five bytes.
        while (x and 0x7F.inv() != 0) { u8((x and 0x7F) or 0x80); x = x ushr 7 }
        u8(x)
    }

    fun bytes(b: ByteArray) { out.write(b) }

    fun str(s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        varint(b.size); bytes(b)
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    fun clear() { out.reset() }
}
