package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Photoshop ABR brush presets as the importer keeps them, and their preview image; [parse] reads
 * the version 1 and 2 files (computed and sampled brushes).
 */
object AbrParser {
    data class AbrDualBrushInfo(
        val tipUuid: String?,
        val diameter: Double,
        val spacing: Double,
        val scatter: Double,
        val compositeOp: String,
        val flipX: Boolean,
        val flipY: Boolean,
    )

    data class AbrTextureInfo(
        val patternName: String,
        val patternUuid: String,
        val scale: Double,
        val depth: Double,
        val mode: String,
        val invert: Boolean,
    )

    data class AbrColorDynamicsInfo(
        val hueJitter: Double,
        val satJitter: Double,
        val valJitter: Double,
        val secondaryMix: Double,
    )

    data class AbrPresetInfo(
        val name: String,
        val tipUuid: String?,
        val tipIndex: Int,
        val diameter: Double,
        val spacing: Double,
        val angle: Double,
        val roundness: Double,
        val hardness: Double,
        val scatter: Double,
        val pressureSize: Boolean,
        val pressureOpacity: Boolean,
        val pressureFlow: Boolean,
        val tiltSize: Boolean,
        val tiltOpacity: Boolean,
        val tiltFlow: Boolean,
        val tiltAngle: Boolean,
        val sizeJitter: Double,
        val angleJitter: Double,
        val roundnessJitter: Double,
        val opacityJitter: Double,
        val flowJitter: Double,
        val minDiameterRatio: Double,
        val minRoundness: Double,
        val followDirection: Boolean,
        val flipX: Boolean,
        val flipY: Boolean,
        val isComputed: Boolean,
        val airbrush: Boolean,
        val compositeOp: String,
        val dualBrush: AbrDualBrushInfo?,
        val texture: AbrTextureInfo?,
        val colorDynamics: AbrColorDynamicsInfo?,
    )

    /** A sampled brush tip: [alpha] holds one coverage byte per pixel, row by row. */
    class AbrDecodedTip(val width: Int, val height: Int, val alpha: ByteArray)

    private const val PREVIEW = 200

    /**
     * A [PREVIEW]-px PNG of the tip in black on transparent: the sampled [tip] fitted into the
     * square, or, without one, a round dab squashed by [roundness]. [diameter] only sizes the
     * computed dab relative to the square.
     */
    fun encodePreviewPng(tip: AbrDecodedTip?, diameter: Double, roundness: Double): ByteArray {
        val bmp = Bitmap.createBitmap(PREVIEW, PREVIEW, Bitmap.Config.ARGB_8888)
        if (tip != null && tip.width > 0 && tip.height > 0 && tip.alpha.size >= tip.width * tip.height) {
            val px = IntArray(tip.width * tip.height) { Color.argb(tip.alpha[it].toInt() and 0xFF, 0, 0, 0) }
            val src = Bitmap.createBitmap(px, tip.width, tip.height, Bitmap.Config.ARGB_8888)
            val f = PREVIEW.toFloat() / maxOf(tip.width, tip.height)
            val w = tip.width * f; val h = tip.height * f
            Canvas(bmp).drawBitmap(src, null, RectF((PREVIEW - w) / 2, (PREVIEW - h) / 2, (PREVIEW + w) / 2, (PREVIEW + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
            src.recycle()
        } else {
            val r = (PREVIEW / 2f - 4f) * (diameter / maxOf(diameter, 1.0)).toFloat()
            val ry = r * roundness.coerceIn(0.05, 1.0).toFloat()
            Canvas(bmp).drawOval(RectF(PREVIEW / 2f - r, PREVIEW / 2f - ry, PREVIEW / 2f + r, PREVIEW / 2f + ry),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK })
        }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        return out.toByteArray()
    }

    /** What [parse] found: the presets, and the sampled tips their [AbrPresetInfo.tipIndex] points at. */
    class AbrFile(val presets: List<AbrPresetInfo>, val tips: List<AbrDecodedTip>)

    /**
     * Reads an ABR file of version 1 or 2: a count of brushes, each a computed one (spacing,
     * diameter, roundness, angle, hardness) or a sampled one (spacing, a version 2 name, the tip's
     * bounds and its 8-bit pixels, raw or PackBits-packed by row). Brushes of other types are
     * skipped. Null when the file is no such ABR or is cut short.
     */
    fun parse(bytes: ByteArray, baseName: String): AbrFile? = runCatching<AbrFile?> {
        val b = ByteBuffer.wrap(bytes)
        val version = b.short.toInt()
        if (version != 1 && version != 2) return@runCatching null
        val count = b.short.toInt()
        val presets = ArrayList<AbrPresetInfo>()
        val tips = ArrayList<AbrDecodedTip>()
        for (i in 0 until count) {
            val type = b.short.toInt()
            val size = b.int
            val end = b.position() + size
            if (size < 0 || end > bytes.size) return@runCatching null
            when (type) {
                1 -> {
                    b.int
                    val spacing = b.short / 100.0
                    val diameter = b.short.toDouble()
                    val roundness = b.short / 100.0
                    val angle = b.short.toDouble()
                    val hardness = b.short / 100.0
                    presets += preset("$baseName ${presets.size + 1}", null, -1, diameter, spacing, angle, roundness, hardness, true)
                }
                2 -> {
                    b.int
                    val spacing = b.short / 100.0
                    val name = if (version == 2) {
                        val n = b.int
                        String(CharArray(n) { b.char }).trimEnd('\u0000')
                    } else ""
                    b.get()
                    repeat(4) { b.short }
                    val top = b.int; val left = b.int; val bottom = b.int; val right = b.int
                    val depth = b.short.toInt()
                    val packed = b.get().toInt() == 1
                    val w = right - left; val h = bottom - top
                    if (depth != 8 || w <= 0 || h <= 0) return@runCatching null
                    val alpha = if (packed) unpackRows(b, w, h) else ByteArray(w * h).also { b.get(it) }
                    tips += AbrDecodedTip(w, h, alpha)
                    presets += preset(name.ifBlank { "$baseName ${presets.size + 1}" }, null, tips.lastIndex,
                        maxOf(w, h).toDouble(), spacing, 0.0, 1.0, 1.0, false)
                }
            }
            b.position(end)
        }
        AbrFile(presets, tips)
    }.getOrNull()

    /** PackBits rows: first each row's packed length, then the rows. */
    private fun unpackRows(b: ByteBuffer, w: Int, h: Int): ByteArray {
        val lengths = IntArray(h) { b.short.toInt() and 0xFFFF }
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            val rowEnd = b.position() + lengths[y]
            var x = 0
            while (b.position() < rowEnd && x < w) {
                val n = b.get().toInt()
                if (n >= 0) repeat(n + 1) { if (x < w) out[y * w + x++] = b.get() else b.get() }
                else if (n != -128) { val v = b.get(); repeat(1 - n) { if (x < w) out[y * w + x++] = v } }
            }
            b.position(rowEnd)
        }
        return out
    }

    private fun preset(
        name: String, tipUuid: String?, tipIndex: Int, diameter: Double, spacing: Double, angle: Double,
        roundness: Double, hardness: Double, computed: Boolean,
    ) = AbrPresetInfo(
        name = name, tipUuid = tipUuid, tipIndex = tipIndex, diameter = diameter, spacing = spacing, angle = angle,
        roundness = roundness, hardness = hardness, scatter = 0.0, pressureSize = false, pressureOpacity = false,
        pressureFlow = false, tiltSize = false, tiltOpacity = false, tiltFlow = false, tiltAngle = false,
        sizeJitter = 0.0, angleJitter = 0.0, roundnessJitter = 0.0, opacityJitter = 0.0, flowJitter = 0.0,
        minDiameterRatio = 0.0, minRoundness = 0.0, followDirection = false, flipX = false, flipY = false,
        isComputed = computed, airbrush = false, compositeOp = "normal", dualBrush = null, texture = null,
        colorDynamics = null,
    )
}
