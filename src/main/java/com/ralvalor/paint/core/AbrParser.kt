package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.ByteArrayOutputStream

/** Photoshop ABR brush presets as the importer keeps them, and their preview image. */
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
}
