/*
 * Renders a shaded sphere pixel by pixel into a square ARGB bitmap, and gives the colour at any
 * unit-disc point. Both functions build the same SphereShading profile from three hex colours and
 * a softness value.
 */
package com.ralvalor.paint.ui.painting.panels

import android.graphics.Bitmap
import com.ralvalor.paint.model.SphereShading
import kotlin.ranges.coerceIn

/** Continuous edge antialiasing: pixels within this many of the rim fade out over a tight band. */
private const val AA_WIDTH_PX = 1.5f

fun renderSphereBitmap(
    baseHex: String,
    shadowHex: String,
    lightHex: String,
    softness: Float,
    size: Int = 320
): Bitmap {
    val base = SphereShading.parseHexToArgb(baseHex)
    val shadow = SphereShading.parseHexToArgb(shadowHex)
    val light = SphereShading.parseHexToArgb(lightHex)
    val profile = SphereShading.Profile(base, shadow, light, softness)
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val pixels = IntArray(size * size)
    // For size 320, the centre is 159.5 and the radius 158, leaving a two-pixel margin;
    // coordinates are normalised so the rim sits at r = 1.
    val cx = (size - 1) / 2f
    val radius = (size - 4) / 2f
    // Pixels are tested up to 1.5 px past the rim, about 1.0095 in normalised units here. aaScale
    // maps that 1.5 px width onto 0..1.
    val widthNorm = AA_WIDTH_PX / radius + 1f
    val aaScale = radius / AA_WIDTH_PX
    var i = 0
    for (py in 0 until size) {
        val ny = (py - cx) / radius
        val nyy = ny * ny
        for (px in 0 until size) {
            val nx = (px - cx) / radius
            val r = kotlin.math.sqrt(nx * nx + nyy)
            // Skipped pixels keep the array's zero, which is fully transparent; i still advances
            // so the row-major index stays aligned.
            if (r >= widthNorm) { i++; continue }
            val rgb = profile.shadeArgb(nx, ny) and 0x00FFFFFF
            val t = ((1f - r) * aaScale).coerceIn(0f, 1f)
            // Smoothstep of t, rounded to the nearest integer: t = 0.5 gives 128, and alpha
            // reaches 255 only 1.5 px or more inside the rim.
            val a = (255f * t * t * (3f - 2f * t) + 0.5f).toInt()
            pixels[i++] = (a shl 24) or rgb
        }
    }
    out.setPixels(pixels, 0, size, 0, 0, size, size)
    return out
}

/** The colour [renderSphereBitmap] draws at unit-disc point ([normX], [normY]), as "#RRGGBB". */
fun calculateSphereColorHex(
    normX: Float,
    normY: Float,
    baseHex: String,
    shadowHex: String,
    lightHex: String,
    softnessInvert: Float,
): String {
    val profile = SphereShading.Profile(
        SphereShading.parseHexToArgb(baseHex),
        SphereShading.parseHexToArgb(shadowHex),
        SphereShading.parseHexToArgb(lightHex),
        softnessInvert,
    )
    // Masking off alpha keeps the output to exactly six hex digits.
    return String.format("#%06X", profile.shadeArgb(normX, normY) and 0xFFFFFF)
}
