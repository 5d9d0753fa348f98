/*
 * Holds one pressure-style curve setting (enabled flag, sensor id, point list and strength) and
 * converts it to and from a tagged text form. Parsing tolerates missing or bad attributes by
 * falling back to defaults, and both parse and encode pass the point list through normalizeCurve.
 * sameAs compares two values numerically with a small tolerance rather than by exact text.
 */
package com.ralvalor.paint.core.brushstore

import java.util.Locale

/**
 * One curve's encoded value: <params id=".." enabled=".." strength="..">
 * <curve>x,y;...</curve></params>.
 */
data class CurveValue(
    val enabled: Boolean,
    val sensorId: String,
    val curve: String,
    val strength: Double = 1.0,
) {
    /**
     * The stored curve is normalized again on output, so a CurveValue built directly with an
     * untidy point string still encodes in canonical form.
     */
    fun encode(): String =
        """<!DOCTYPE params><params id="$sensorId" enabled="$enabled" strength="${fmt(strength)}">""" +
            "<curve>${normalizeCurve(curve)}</curve></params>"

    /**
     * Used instead of data-class equality so that "0.5,1;" and "0.50,1.0;" compare equal, because
     * both parse to the same points.
     */
    fun sameAs(other: CurveValue): Boolean {
        if (enabled != other.enabled || sensorId != other.sensorId) return false
        // TOL is an absolute bound, applied to strength and to each x and y separately.
        if (kotlin.math.abs(strength - other.strength) > TOL) return false
        val a = points(curve)
        val b = points(other.curve)
        // A different number of valid points means not the same curve, even if the extra points
        // lie on the same line.
        if (a.size != b.size) return false
        return a.indices.all { i ->
            kotlin.math.abs(a[i].first - b[i].first) <= TOL &&
                kotlin.math.abs(a[i].second - b[i].second) <= TOL
        }
    }

    companion object {
        const val TOL = 1e-5

        private val idAttr = Regex("")
        private val enabledAttr = Regex("""\benabled="([^"]*)"""")
        private val strengthAttr = Regex("""\bstrength="([^"]*)"""")
        private val curveTag = Regex("""<curve>(.*?)</curve>""", RegexOption.DOT_MATCHES_ALL)

        /** Null when `s` is null or blank. */
        fun parse(s: String?): CurveValue? {
            if (s.isNullOrBlank()) return null
            val sensorId = idAttr.find(s)?.groupValues?.get(1)?.trim()?.lowercase()
                .orEmpty().ifBlank { "pressure" }
            // A missing attribute, or any text other than exactly "true" or "false", gives enabled
            // = true.
            val enabled = enabledAttr.find(s)?.groupValues?.get(1)?.toBooleanStrictOrNull() ?: true
            // A missing or unparseable strength falls back to 1.0.
            val strength = strengthAttr.find(s)?.groupValues?.get(1)?.toDoubleOrNull() ?: 1.0
            // The non-greedy match takes only the first curve element, and an empty or blank body
            // becomes the default two-point line.
            val curve = curveTag.find(s)?.groupValues?.get(1)?.trim()
                ?.takeIf { it.isNotBlank() } ?: "0,0;1,1;"
            return CurveValue(enabled, sensorId, normalizeCurve(curve), strength)
        }

        /**
         * Parses "x,y" control points from the curve string, skipping empty
         * and malformed segments.
         */
        fun points(curve: String): List<Pair<Double, Double>> =
            curve.split(*charArrayOf())
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { pair ->
                    val xy = pair.split(',')
                    // A segment with more than two comma parts keeps only the first two, so
                    // "0.5,0.2,9" gives (0.5, 0.2).
                    if (xy.size >= 2) {
                        val x = xy[0].trim().toDoubleOrNull()
                        val y = xy[1].trim().toDoubleOrNull()
                        // If either coordinate is not a number, the whole segment is dropped
                        // instead of failing the parse.
                        if (x != null && y != null) x to y else null
                    } else null
                }

        /** Normalize a curve string to canonical "x,y;…" form. */
        fun normalizeCurve(curve: String): String {
            val pts = points(curve)
            // A curve with no valid points becomes the straight line from (0,0) to (1,1).
            if (pts.isEmpty()) return "0,0;1,1;"
            return pts.joinToString("") { "${fmt(it.first)},${fmt(it.second)};" }
        }

        /** Formats a value with Locale.US and trims trailing zeros; "-0" becomes "0". */
        fun fmt(v: Double): String =
            String.format(Locale.US, "", v)
                .trimEnd('0').trimEnd(*charArrayOf()).let {
                    // This turns a negative zero into "0", so it encodes the same as a positive
                    // zero.
                    if (it == "-0") "0" else it
                }
    }
}
