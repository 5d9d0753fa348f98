package com.ralvalor.paint.core.export

import android.graphics.Bitmap
import java.io.OutputStream

/**
 * Writes an animated GIF (GIF89a, looping through the NETSCAPE2.0 extension). Each frame is
 * mapped onto a fixed 6×6×6 colour cube with ordered dithering and LZW-compressed; palette
 * index 0 is kept for transparency.
 */
class AnimatedGifEncoder {
    private var out: OutputStream? = null
    private var delayCs = 4
    private var repeat = 0
    private var transparentIndex = -1
    private var width = 0
    private var height = 0
    private var firstFrame = true

    private val palette = ByteArray(256 * 3).also { p ->
        var i = 1
        for (r in 0 until 6) for (g in 0 until 6) for (b in 0 until 6) {
            p[i * 3] = (r * 51).toByte(); p[i * 3 + 1] = (g * 51).toByte(); p[i * 3 + 2] = (b * 51).toByte(); i++
        }
    }
    private val bayer = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)

    /** Frames per second, stored as the frame delay in hundredths of a second. */
    fun setFramerate(fps: Int) { if (fps > 0) delayCs = Math.round(100f / fps).coerceAtLeast(1) }

    /** 0 loops forever, -1 plays once, n > 0 repeats n times. */
    fun setRepeat(count: Int) { repeat = count }

    /** Pixels with alpha below half map to palette index [index] (drawn transparent). */
    fun setTransparent(index: Int) { transparentIndex = index }

    fun start(os: OutputStream): Boolean = try {
        out = os
        os.write("GIF89a".toByteArray(Charsets.US_ASCII))
        firstFrame = true
        true
    } catch (_: Exception) {
        false
    }

    private fun short(os: OutputStream, v: Int) { os.write(v and 0xFF); os.write((v shr 8) and 0xFF) }

    /** Adds [bitmap] (same size as the first frame) shown for [repeatCount] frame times. */
    fun addFrame(bitmap: Bitmap, isCancelled: () -> Boolean = { false }, repeatCount: Int = 1): Boolean {
        val os = out ?: return false
        if (isCancelled()) return false
        return try {
            if (firstFrame) {
                width = bitmap.width; height = bitmap.height
                short(os, width); short(os, height)
                os.write(0xF7); os.write(0); os.write(0) // global 256-colour table
                os.write(palette)
                if (repeat >= 0) {
                    os.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
                    os.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
                    os.write(3); os.write(1); short(os, repeat); os.write(0)
                }
                firstFrame = false
            }
            val w = width; val h = height
            val px = IntArray(w * h)
            val src = if (bitmap.width == w && bitmap.height == h) bitmap else Bitmap.createScaledBitmap(bitmap, w, h, true)
            src.getPixels(px, 0, w, 0, 0, w, h)
            val idx = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val c = px[y * w + x]
                if (transparentIndex >= 0 && (c ushr 24) < 128) { idx[y * w + x] = transparentIndex.toByte(); continue }
                val t = bayer[(y and 3) * 4 + (x and 3)] * 51 / 16 - 25
                fun q(v: Int) = ((v + t).coerceIn(0, 255) * 5 + 127) / 255
                idx[y * w + x] = (1 + q((c shr 16) and 0xFF) * 36 + q((c shr 8) and 0xFF) * 6 + q(c and 0xFF)).toByte()
            }
            // Graphic control: delay, disposal "restore to background" when transparent.
            os.write(byteArrayOf(0x21, 0xF9.toByte(), 4))
            os.write(if (transparentIndex >= 0) 0x09 else 0x00)
            short(os, delayCs * repeatCount.coerceAtLeast(1))
            os.write(if (transparentIndex >= 0) transparentIndex else 0); os.write(0)
            os.write(0x2C); short(os, 0); short(os, 0); short(os, w); short(os, h); os.write(0)
            lzw(os, idx)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Writes the trailer; false if nothing was written or the stream failed. */
    fun finish(): Boolean {
        val os = out ?: return false
        return try {
            if (firstFrame) return false
            os.write(0x3B); os.flush()
            out = null
            true
        } catch (_: Exception) {
            false
        }
    }

    /** LZW with 8-bit minimum code size, variable code width up to 12 bits, sub-blocks of 255. */
    private fun lzw(os: OutputStream, data: ByteArray) {
        os.write(8)
        val block = ByteArray(255); var blockLen = 0
        var acc = 0; var bits = 0
        val clear = 256; val eoi = 257
        var width = 9; var next = 258
        val dict = HashMap<Int, Int>(8192)
        fun emit(code: Int) {
            acc = acc or (code shl bits); bits += width
            while (bits >= 8) {
                block[blockLen++] = (acc and 0xFF).toByte(); acc = acc ushr 8; bits -= 8
                if (blockLen == 255) { os.write(255); os.write(block, 0, 255); blockLen = 0 }
            }
        }
        emit(clear)
        var prefix = -1
        for (b in data) {
            val k = b.toInt() and 0xFF
            if (prefix < 0) { prefix = k; continue }
            val key = (prefix shl 8) or k
            val found = dict[key]
            if (found != null) { prefix = found; continue }
            emit(prefix)
            if (next < 4096) {
                dict[key] = next++
                if (next > (1 shl width) && width < 12) width++
            } else {
                emit(clear); dict.clear(); next = 258; width = 9
            }
            prefix = k
        }
        if (prefix >= 0) emit(prefix)
        emit(eoi)
        if (bits > 0) { block[blockLen++] = (acc and 0xFF).toByte(); if (blockLen == 255) { os.write(255); os.write(block, 0, 255); blockLen = 0 } }
        if (blockLen > 0) { os.write(blockLen); os.write(block, 0, blockLen) }
        os.write(0)
    }
}
