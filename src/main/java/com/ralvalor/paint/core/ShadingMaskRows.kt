/*
 * Turns per-pixel scores, or a precomputed step mask, into shadow pixels for one band of rows.
 * Each coreIdx selects its own band, so several calls can fill outPixels in parallel without
 * writing the same index. A coverage factor is scaled by base opacity, the base layer's alpha and
 * a line-art shield. The result is then packed as alpha over the fixed shadow colour.
 */
package com.ralvalor.paint.core

import kotlin.math.max
import kotlin.math.min

/** 将每行的体积评分转化为阴影 Alpha，融合底色 Alpha、不透明度及线稿避让 */
internal fun shadeMaskRows(
    coreIdx: Int,
    rowsPerChunk: Int,
    outHeight: Int,
    outWidth: Int,
    basePixels: IntArray,
    outPixels: IntArray,
    isCel: Boolean,
    finalMask: ByteArray?,
    isTwoStep: Boolean,
    snappedScores: FloatArray,
    cutoff2: Float,
    cutoff: Float,
    softness: Float,
    lineAlphas: FloatArray,
    baseOpacity: Float,
    shadowR: Int,
    shadowG: Int,
    shadowB: Int
) {
    // The band starts at coreIdx times rowsPerChunk; the last band is clipped to outHeight, and a
    // band starting past it writes nothing.
    val startY = coreIdx * rowsPerChunk
    val endY = min(outHeight, startY + rowsPerChunk)

    for (ty in startY until endY) {
        val ofsBase = ty * outWidth
        for (tx in 0 until outWidth) {
            val pi = ofsBase + tx
            val baseAlpha = (basePixels[pi] ushr 24) and 0xFF
            // Nearly transparent base pixels, with alpha below 5, are cleared.
            if (baseAlpha < 5) {
                outPixels[pi] = 0
                continue
            }

            val factor = if (isCel) {
                if (finalMask != null) {
                    when (finalMask[pi]) {
                        // Mask value 1 is the lighter step in two-step mode and full shadow
                        // otherwise; 2 is always full shadow; any other value gives none.
                        1.toByte() -> if (isTwoStep) 0.55f else 1.0f
                        2.toByte() -> 1.0f
                        else -> 0f
                    }
                } else {
                    val score = snappedScores[pi]
                    if (isTwoStep) {
                        when {
                            score > cutoff2 -> 1.0f
                            score > cutoff -> 0.55f
                            else -> 0f
                        }
                    } else {
                        // Cel mode uses a narrow ramp: with softness 0.5 the transition is 0.06,
                        // so scores from cutoff-0.06 to cutoff+0.06 fade from 0 to 1.
                        val transition = max(softness * 0.12f, 0.005f)
                        ((score - cutoff + transition) / (transition * 2f)).coerceIn(0f, 1f)
                    }
                }
            } else {
                val score = snappedScores[pi]
                // The soft ramp spans at least 0.12 on each side of cutoff; a score equal to
                // cutoff always gives factor 0.5.
                val transition = max(softness * 0.5f, 0.12f)
                ((score - cutoff + transition) / (transition * 2f)).coerceIn(0f, 1f)
            }

            // Line alpha of 0.4 or more hides the shadow fully; 0.2 halves it.
            val shieldFactor = (1.0f - lineAlphas[pi] * 2.5f).coerceIn(0f, 1f)
            val baseA = (baseAlpha / 255f)
            // Example: factor 1, opacity 0.5, base alpha 255 and no line give 127.5, rounded up to
            // 128.
            val outA = (factor * baseOpacity * baseA * shieldFactor * 255f + 0.5f).toInt().coerceIn(0, 255)
            // Zero alpha writes 0 rather than the shadow colour with no alpha.
            outPixels[pi] = if (outA > 0) (outA shl 24) or (shadowR shl 16) or (shadowG shl 8) or shadowB else 0
        }
    }
}
