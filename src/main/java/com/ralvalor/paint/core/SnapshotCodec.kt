/*
 * Decodes a little-endian binary snapshot into a SnapshotPage: a 32-byte header carrying page
 * size, a visibility mode and a record stride, followed by fixed-layout layer records. parse
 * checks the magic number and sizes, reads each record at absolute offsets, decodes its flag bits
 * and takes the name and blend strings through readCString, returning null on malformed input.
 */
package com.ralvalor.paint.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList

object SnapshotCodec {
    const val MAGIC = 0x43535052
    const val HEADER_BYTES = 32
    /**
     * Minimum record size; the name spans bytes 56–120 and the blend mode 120–152 from the record
     * start.
     */
    const val LAYER_BYTES = 152
    private const val NAME_OFFSET = 56
    private const val NAME_CAP = 64
    private const val BLEND_OFFSET = 120
    private const val BLEND_CAP = 32

    const val FLAG_VISIBLE = 1 shl 0
    const val FLAG_LOCKED = 1 shl 1
    const val FLAG_ALPHA_LOCKED = 1 shl 2
    const val FLAG_GROUP = 1 shl 3
    const val FLAG_STROKE = 1 shl 4
    const val FLAG_BACKGROUND = 1 shl 5
    const val FLAG_SOLOED = 1 shl 6
    const val FLAG_CLIPPED = 1 shl 7
    const val FLAG_ALPHA_INHERITED = 1 shl 8
    const val FLAG_PASS_THROUGH = 1 shl 9
    const val FLAG_SOLO_SHADOWED = 1 shl 10

    fun parse(buffer: ByteBuffer): SnapshotPage? {
        // Order and position are set on the caller's buffer and persist after parse returns.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(0)
        if (buffer.int != MAGIC) return null
        buffer.int // unused header field
        val width = buffer.int
        val count = buffer.int
        val height = buffer.int
        val visibilityInverted = buffer.int != 0
        val layerBytes = buffer.int
        // Strides below 152 would make records overlap; larger strides leave each record's
        // trailing bytes unread.
        if (layerBytes < LAYER_BYTES) return null
        if (count < 0) return null
        // Computed in Long to avoid Int overflow; e.g. count 2 at stride 152 needs 152 + 152 + 32
        // = 336 bytes of capacity.
        if (count > 0 &&
            (count - 1).toLong() * layerBytes + LAYER_BYTES + HEADER_BYTES > buffer.capacity()
        ) return null

        val layers = ArrayList<SnapshotLayer>(count)
        for (index in 0 until count) {
            val offset = index * layerBytes
            // layer records start right after the header
            val idOffset = offset + HEADER_BYTES
            if (offset + LAYER_BYTES + HEADER_BYTES > buffer.capacity()) return null
            // Absolute reads leave the buffer position untouched.
            val flags = buffer.getInt(offset + 84)
            // With the inverted header mode, a layer counts as visible when FLAG_SOLO_SHADOWED is
            // clear, otherwise when FLAG_VISIBLE is set.
            layers += SnapshotLayer(
                buffer.getInt(offset + 48),
                buffer.getLong(idOffset),
                readCString(buffer, idOffset + NAME_OFFSET, NAME_CAP),
                if (visibilityInverted) (flags and FLAG_SOLO_SHADOWED) == 0 else flags and FLAG_VISIBLE != 0,
                flags and FLAG_LOCKED != 0,
                flags and FLAG_ALPHA_LOCKED != 0,
                flags and FLAG_GROUP != 0,
                buffer.getInt(offset + 52),
                buffer.getInt(offset + 56),
                buffer.getInt(offset + 60),
                flags and FLAG_CLIPPED != 0,
                flags and FLAG_ALPHA_INHERITED != 0,
                flags and FLAG_BACKGROUND != 0,
                flags and FLAG_SOLOED != 0,
                buffer.getDouble(offset + 40),
                readCString(buffer, idOffset + BLEND_OFFSET, BLEND_CAP),
                flags and FLAG_STROKE != 0,
                buffer.getInt(offset + 64),
                buffer.getInt(offset + 76),
                buffer.getInt(offset + 68),
                buffer.getInt(offset + 72),
                buffer.getInt(offset + 80),
                flags and FLAG_PASS_THROUGH != 0,
            )
        }
        // A zero count yields an empty layer list.
        return SnapshotPage(width, height, visibilityInverted, layers)
    }

    /**
     * Decodes up to cap bytes as UTF-8, stopping before the first NUL; with no NUL all cap bytes
     * are kept, and a leading NUL gives an empty string.
     */
    private fun readCString(buffer: ByteBuffer, offset: Int, cap: Int): String {
        var end = offset
        while (end < offset + cap && buffer.get(end) != 0.toByte()) end++
        return String(ByteArray(end - offset) { index -> buffer.get(offset + index) }, Charsets.UTF_8)
    }
}
