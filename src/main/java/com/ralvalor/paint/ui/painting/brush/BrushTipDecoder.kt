package com.ralvalor.paint.ui.painting.brush

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer

/**
 * Brush tips as the tip picker shows them: a tip file of the tip folder (or the bundled assets)
 * decoded and scaled to fit a square. PNG/JPEG go through BitmapFactory; a GIMP brush (.gbr) is
 * read from its header (width, height, bytes per pixel) and pixels, a grey tip as black coverage.
 */
internal object BrushTipDecoder {
    fun loadTip(context: Context, filename: String, maxSize: Int): Bitmap? =
        readResource(context, "brushes", filename)?.let { decode(it, filename, "GIMP") }?.let { fitTo(it, maxSize) }
}

/** Patterns (textures) as the pattern picker shows them: image files or GIMP patterns (.pat). */
internal object BrushPatternDecoder {
    fun loadPattern(context: Context, filename: String, maxSize: Int): Bitmap? =
        readResource(context, "patterns", filename)?.let { decode(it, filename, "GPAT") }?.let { fitTo(it, maxSize) }
}

/** The file [name] of resource folder [kind]: the app's copy, else the bundled asset. */
private fun readResource(context: Context, kind: String, name: String): ByteArray? =
    File(File(context.filesDir, kind), name).takeIf { it.isFile }?.readBytes()
        ?: runCatching { context.assets.open("$kind/$name").use { it.readBytes() } }.getOrNull()

/** An image file, or a GIMP brush/pattern whose header carries [magic]. */
private fun decode(bytes: ByteArray, name: String, magic: String): Bitmap? {
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it }
    if (!name.endsWith(".gbr", true) && !name.endsWith(".pat", true)) return null
    return runCatching {
        val b = ByteBuffer.wrap(bytes)
        val headerSize = b.int
        b.int
        val w = b.int; val h = b.int; val depth = b.int
        if (String(bytes, 20, 4, Charsets.US_ASCII) != magic || w <= 0 || h <= 0) return null
        b.position(headerSize)
        val px = IntArray(w * h) {
            val c = IntArray(depth) { b.get().toInt() and 0xFF }
            when (depth) {
                1 -> if (magic == "GIMP") Color.argb(c[0], 0, 0, 0) else Color.rgb(c[0], c[0], c[0])
                2 -> Color.argb(c[1], c[0], c[0], c[0])
                3 -> Color.rgb(c[0], c[1], c[2])
                else -> Color.argb(c[3], c[0], c[1], c[2])
            }
        }
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }.getOrNull()
}

/** [bmp] scaled down to fit [maxSize] on its longer side; smaller ones stay as they are. */
private fun fitTo(bmp: Bitmap, maxSize: Int): Bitmap {
    val longer = maxOf(bmp.width, bmp.height)
    if (longer <= maxSize) return bmp
    val f = maxSize.toFloat() / longer
    return Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * f).toInt()), maxOf(1, (bmp.height * f).toInt()), true)
}
