/*
 * Works on the band of rows chosen by `coreIdx` and `rowsPerChunk`, reading `rawScores` and
 * `basePixels` and writing `processed`. It reads only the raw scores, so bands run at the same
 * time do not affect each other's results. Scores outside the band near `cutoff` are copied
 * through unchanged.
 */
package com.ralvalor.paint.core

/**
 * Smooths raw shading scores that lie within 0.25 of [cutoff] by averaging them with their
 * 3x3 neighbours, weighted by colour similarity so that dissimilar colours do not contribute.
 */
internal fun snapScoreRows(
    coreIdx: Int,
    rowsPerChunk: Int,
    outHeight: Int,
    outWidth: Int,
    rawScores: FloatArray,
    processed: FloatArray,
    cutoff: Float,
    basePixels: IntArray,
    colorThresh: Float
) {
    val startY = coreIdx * rowsPerChunk
    val endY = kotlin.math.min(outHeight, startY + rowsPerChunk)

    for (y in startY until endY) {
        val rowOffset = y * outWidth
        for (x in 0 until outWidth) {
            val idx = rowOffset + x
            val score = rawScores[idx]

            // With `cutoff` 0.5, a score of 0.8 is copied as is, while 0.7 is smoothed.
            if (score <= -900.0f || kotlin.math.abs(score - cutoff) > 0.25f) {
                processed[idx] = score
                continue
            }

            // The centre pixel always starts with weight 1.
            var sum = score
            var tw = 1.0f
            // Red, green and blue are taken from bits 16–23, 8–15 and 0–7 of the packed pixel.
            val cr = (basePixels[idx] shr 16) and 0xFF
            val cg = (basePixels[idx] shr 8) and 0xFF
            val cb = basePixels[idx] and 0xFF

            for (dy in -1..1) {
                val ny = y + dy
                if (ny in 0 until outHeight) {
                    val nRowOffset = ny * outWidth
                    for (dx in -1..1) {
                        if (dx == 0 && dy == 0) continue
                        val nx = x + dx
                        if (nx !in 0 until outWidth) continue

                        val nIdx = nRowOffset + nx
                        val nScore = rawScores[nIdx]
                        // Excluded neighbours are left out of both the sum and the weight.
                        if (nScore <= -900.0f) continue

                        // The colour distance is the sum of the absolute channel differences, from
                        // 0 to 765.
                        val diff = (kotlin.math.abs(cr - ((basePixels[nIdx] shr 16) and 0xFF)) +
                                kotlin.math.abs(cg - ((basePixels[nIdx] shr 8) and 0xFF)) +
                                kotlin.math.abs(cb - (basePixels[nIdx] and 0xFF))).toFloat()

                        if (diff < colorThresh) {
                            // The weight falls from 1 at identical colour toward 0.2 at the
                            // threshold. For example, with `colorThresh` 60 and `diff` 30, w = 1 −
                            // 0.5·0.8 = 0.6.
                            val w = 1.0f - (diff / colorThresh) * 0.8f
                            tw += w
                            sum += nScore * w
                        }
                    }
                }
            }
            // `tw` is at least 1, so this division is never by zero.
            processed[idx] = sum / tw
        }
    }
}
