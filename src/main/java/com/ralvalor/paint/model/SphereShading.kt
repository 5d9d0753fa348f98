package com.ralvalor.paint.model

import kotlin.math.sqrt

/** Shading of the preview sphere: shadow, base and light colours blended by the light on each normal. */
object SphereShading {
    /** "#RRGGBB" or "#AARRGGBB" (the # optional); opaque grey when unreadable. */
    fun parseHexToArgb(hex: String): Int {
        val h = hex.trim().removePrefix("#")
        val v = h.toLongOrNull(16) ?: return 0xFF808080.toInt()
        return when (h.length) {
            6 -> (0xFF000000 or v).toInt()
            8 -> v.toInt()
            else -> 0xFF808080.toInt()
        }
    }

    /** [softness] 0..1 widens the bands between shadow, base and light. */
    class Profile(val base: Int, val shadow: Int, val light: Int, val softness: Float) {
        // Light from the upper left, towards the viewer (normalised).
        private val lx = -0.45f; private val ly = -0.55f; private val lz = 0.70f

        private fun mix(a: Int, b: Int, t: Float): Int {
            fun ch(s: Int) = (((a shr s) and 0xFF) * (1 - t) + ((b shr s) and 0xFF) * t + 0.5f).toInt().coerceIn(0, 255) shl s
            return ch(24) or ch(16) or ch(8) or ch(0)
        }

        private fun band(x: Float, edge: Float): Float {
            val w = 0.02f + softness.coerceIn(0f, 1f) * 0.4f
            val t = ((x - edge) / w + 0.5f).coerceIn(0f, 1f)
            return t * t * (3 - 2 * t)
        }

        /** Colour at unit-disc point (nx, ny), y down. */
        fun shadeArgb(nx: Float, ny: Float): Int {
            val nz = sqrt((1f - nx * nx - ny * ny).coerceAtLeast(0f))
            val d = nx * lx + ny * ly + nz * lz
            val lit = mix(shadow, base, band(d, 0.1f))
            return mix(lit, light, band(d, 0.75f))
        }
    }
}
