package com.ralvalor.paint.model

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Represents an OKLCH color.
 *  - [l] : Lightness  [0, 1]   — perceptually uniform lightness
 *  - [c] : Chroma      [0, ~0.37] — colorfulness
 *  - [h] : Hue         [0, 360]  — hue angle in degrees
 */
data class OklchColor(val l: Float, val c: Float, val h: Float) {

    /** Convert to sRGB ARGB Int value, with gamut clipping by default. */
    fun toRgbInt(clip: Boolean = true): Int = Companion.toRgbInt(l, c, h, clip)

    /** Convert to "#RRGGBB" hex string, with gamut clipping by default. */
    fun toHex(clip: Boolean = true): String = Companion.toHex(l, c, h, clip)

    /** True if this color is within the sRGB gamut. */
    fun isInGamut(): Boolean = Companion.isInGamut(l, c, h)

    /** Return a copy clipped to the sRGB gamut. */
    fun clipToGamut(): OklchColor = Companion.clipToGamut(l, c, h)

    companion object {

        /** Upper bound on OKLCH chroma for binary search. */
        const val MAX_CHROMA = 0.37f

        /** Tolerance for floating-point out-of-gamut checks. */
        private const val EPSILON = 0.0005f

        private const val DEG2RAD = (PI / 180.0).toFloat()
        private const val RAD2DEG = (180.0 / PI).toFloat()

        // ── Factory methods ──────────────────────────────────────────────────

        fun fromRgbInt(rgbInt: Int): OklchColor {
            // Only the low 24 bits are read, so any alpha byte is ignored.
            val r = (rgbInt shr 16) and 0xFF
            val g = (rgbInt shr 8) and 0xFF
            val b = rgbInt and 0xFF
            return fromRgb(r, g, b)
        }

        fun fromRgb(r: Int, g: Int, b: Int): OklchColor {
            val rL = srgbToLinear(r / 255f)
            val gL = srgbToLinear(g / 255f)
            val bL = srgbToLinear(b / 255f)

            // Linear RGB from valid 0..255 input is never negative, but cbrt mirrors the sign
            // anyway.
            val lms0 = cbrt(0.4122214708f * rL + 0.5363325363f * gL + 0.0514459929f * bL)
            val lms1 = cbrt(0.2119034982f * rL + 0.6806995451f * gL + 0.1073969566f * bL)
            val lms2 = cbrt(0.0883024619f * rL + 0.2817188376f * gL + 0.6299787005f * bL)

            val oklabA = 1.9779984951f * lms0 - 2.4285922050f * lms1 + 0.4505937099f * lms2
            val oklabB = 0.0259040371f * lms0 + 0.7827717662f * lms1 - 0.8086757660f * lms2
            val oklabL = 0.2104542553f * lms0 + 0.7936177850f * lms1 - 0.0040720468f * lms2

            val c = sqrt(oklabA * oklabA + oklabB * oklabB)
            var h = atan2(oklabB.toDouble(), oklabA.toDouble()).toFloat() * RAD2DEG
            // atan2 returns degrees in (-180, 180], so negative hues are wrapped into [0, 360).
            if (h < 0f) h += 360f

            return OklchColor(
                l = oklabL.coerceIn(0f, 1f),
                c = c.coerceAtLeast(0f),
                h = if (c < 0.0001f) 0f else h % 360f
            )
        }

        // ── Gamut functions ──────────────────────────────────────────────────

        /**
         * Check if OKLCH(l, c, h) is within the sRGB gamut.
         * Verified by converting back to linear RGB and checking [0,1] range.
         */
        fun isInGamut(l: Float, c: Float, h: Float): Boolean {
            // Edge cases: pure black/white only have chroma 0
            if (l <= 0f || l >= 1f) return c <= 0.001f

            // EPSILON absorbs float round-trip error. A channel of -0.0003 still counts as in
            // gamut.
            val (r, g, b) = oklchToLinearSrgb(l, c, h)
            return r in -EPSILON..(1f + EPSILON) &&
                   g in -EPSILON..(1f + EPSILON) &&
                   b in -EPSILON..(1f + EPSILON)
        }

        /**
         * Find the maximum in-gamut chroma for the given (L, H) via binary search.
         * Uses 14 iterations for ±0.00005 precision across [0, MAX_CHROMA].
         */
        fun findMaxChromaInGamut(l: Float, h: Float): Float {
            // Guard: achromatic axis
            if (l <= 0.001f || l >= 0.999f) return 0f

            // Invariant: low stays in gamut and high does not. Returning low errs toward in-gamut.
            var low = 0f
            var high = MAX_CHROMA
            // 0.37 / 2^14 ≈ 0.0000226, the final bracket width.
            repeat(14) {
                val mid = (low + high) * 0.5f
                if (isInGamut(l, mid, h)) low = mid else high = mid
            }
            return low
        }

        /**
         * Precompute a maximum-chroma lookup table for a given lightness.
         * Sample [steps] hue buckets evenly across [0, 360). O(steps) compute.
         *
         * Returns a FloatArray where index i holds the maximum in-gamut
         * chroma at hue i * (360 / steps).
         */
        fun computeMaxChromaLUT(
            l: Float,
            steps: Int = 360
        ): FloatArray {
            // steps = 0 yields an empty array, which sampleMaxChromaFromLUT maps to 0. A negative
            // steps throws.
            val lut = FloatArray(steps)
            if (l <= 0.001f || l >= 0.999f) {
                // Achromatic: L=0 or L=1 → max chroma is 0 everywhere
                return lut
            }
            // For example, steps = 72 samples every 5°.
            val step = 360f / steps
            for (i in 0 until steps) {
                val h = i * step
                lut[i] = findMaxChromaInGamut(l, h)
            }
            return lut
        }

        /**
         * Sample a precomputed LUT at arbitrary hue (linear interpolation).
         */
        fun sampleMaxChromaFromLUT(lut: FloatArray, h: Float): Float {
            if (lut.isEmpty()) return 0f
            val size = lut.size
            // Double modulo normalizes negative hues. With size 360, h = -30 becomes 330, so pos =
            // 330.
            val pos = (h % 360f + 360f) % 360f / 360f * size
            val base = pos.toInt()
            // pos can round to exactly size. Wrapping idx and next keeps interpolation continuous
            // across the 360→0 seam.
            val idx = base % size
            val next = (idx + 1) % size
            val frac = pos - base.toFloat()
            return lut[idx] * (1f - frac) + lut[next] * frac
        }

        /**
         * Clip OKLCH chroma to the sRGB gamut by reducing C via binary search.
         * Preserves L and H.
         */
        fun clipToGamut(l: Float, c: Float, h: Float): OklchColor {
            // The search runs even for in-gamut input. At L ≤ 0.001 or ≥ 0.999 chroma always drops
            // to 0.
            val maxC = findMaxChromaInGamut(l, h)
            return OklchColor(l, minOf(c, maxC), h)
        }

        // ── Internal conversions ─────────────────────────────────────────────

        private fun oklchToLinearSrgb(l: Float, c: Float, h: Float): Triple<Float, Float, Float> {
            val hRad = h * DEG2RAD
            val cosH = cos(hRad.toDouble()).toFloat()
            val sinH = sin(hRad.toDouble()).toFloat()
            val a = c * cosH
            val b = c * sinH

            // These are cube roots of LMS, cubed below to return to linear LMS.
            val lp = l + 0.3963377774f * a + 0.2158037573f * b
            val mp = l - 0.1055613458f * a - 0.0638541728f * b
            val sp = l - 0.0894841775f * a - 1.2914855480f * b

            val l3 = lp * lp * lp
            val m3 = mp * mp * mp
            val s3 = sp * sp * sp

            return Triple(
                 4.0767416621f * l3 - 3.3077115913f * m3 + 0.2309699292f * s3,
                -1.2684380046f * l3 + 2.6097574011f * m3 - 0.3413193965f * s3,
                -0.0041960863f * l3 - 0.7034186147f * m3 + 1.7076147010f * s3
            )
        }

        fun toRgbInt(l: Float, c: Float, h: Float, clip: Boolean = true): Int {
            // The search runs only when out of gamut, so in-gamut colors keep their exact chroma.
            val clippedC = if (clip && !isInGamut(l, c, h)) findMaxChromaInGamut(l, h) else c
            val (rL, gL, bL) = oklchToLinearSrgb(l, clippedC, h)
            // coerceIn is still needed for EPSILON slack and for clip = false. Adding 0.5 rounds
            // to nearest, e.g. 0.5 → 128.
            val r = (linearToSrgb(rL).coerceIn(0f, 1f) * 255f + 0.5f).toInt()
            val g = (linearToSrgb(gL).coerceIn(0f, 1f) * 255f + 0.5f).toInt()
            val b = (linearToSrgb(bL).coerceIn(0f, 1f) * 255f + 0.5f).toInt()
            // Alpha is always fully opaque.
            return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }

        // Masking off alpha keeps the output at exactly six hex digits.
        fun toHex(l: Float, c: Float, h: Float, clip: Boolean = true): String =
            String.format("#%06X", toRgbInt(l, c, h, clip) and 0xFFFFFF)

        fun fromHex(hex: String): OklchColor {
            val cleaned = hex.removePrefix("#").trim()
            // Unparseable input falls back to 0, which is black.
            val packed = cleaned.toLongOrNull(16)?.toInt() ?: 0
            return fromRgbInt(packed)
        }

        private fun srgbToLinear(c: Float): Float =
            if (c <= 0.04045f) c / 12.92f
            else ((c + 0.055f) / 1.055f).pow(2.4f)

        private fun linearToSrgb(c: Float): Float =
            if (c <= 0.0031308f) c * 12.92f
            else 1.055f * c.pow(1f / 2.4f) - 0.055f

        // Float.pow returns NaN for a negative base, so the sign is mirrored.
        private fun cbrt(v: Float): Float =
            if (v >= 0f) v.pow(1f / 3f) else -((-v).pow(1f / 3f))
    }
}
