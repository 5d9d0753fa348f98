package com.ralvalor.paint.model

/**
 * Reads the replay event stream that [RecordingBuffer] writes: little-endian fixed-width
 * integers, unsigned LEB128 varints and strings as a varint byte length plus UTF-8.
 * Reading past the end throws.
 */
class RecordingReader(private val data: ByteArray) {
    private var pos = 0

    fun remaining(): Int = data.size - pos

    fun setPos(p: Int) { pos = p.coerceIn(0, data.size) }

    fun u8(): Int {
        if (pos >= data.size) throw IndexOutOfBoundsException("recording ended")
        return data[pos++].toInt() and 0xFF
    }

    fun u16(): Int = u8() or (u8() shl 8)

    fun i32(): Int = u16() or (u16() shl 16)

    fun f32(): Float = Float.fromBits(i32())

    fun varint(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = u8()
            result = result or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift > 28) throw IllegalStateException("bad varint")
        }
    }

    fun bytes(n: Int): ByteArray {
        if (n < 0 || n > remaining()) throw IndexOutOfBoundsException("recording ended")
        return data.copyOfRange(pos, pos + n).also { pos += n }
    }

    fun skip(n: Int) { bytes(n) }

    fun str(): String = String(bytes(varint()), Charsets.UTF_8)
}
