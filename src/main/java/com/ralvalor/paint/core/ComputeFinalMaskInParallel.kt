/*
 * Each of `cores` async jobs takes a band of `rowsPerChunk` rows and rebuilds those rows of
 * `smoothMask` from `initialMask`. Only `initialMask` and `snappedScores` are read, and each job
 * writes only its own rows, so no job sees another's output. `awaitAll` returns once every band is
 * finished.
 */
package com.ralvalor.paint.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Smooths the initial mask by a majority vote over the neighbourhood of radius [rad].
 * A pixel becomes 2 (two-step only), 1 or 0 depending on how many neighbours carry that level.
 */
internal suspend fun CoroutineScope.computeFinalMaskInParallel(
    cores: Int,
    rowsPerChunk: Int,
    outHeight: Int,
    outWidth: Int,
    snappedScores: FloatArray,
    smoothMask: ByteArray,
    rad: Int,
    initialMask: ByteArray,
    isTwoStep: Boolean
): List<Unit> = (0 until cores).map { coreIdx ->
    async {
        val startY = coreIdx * rowsPerChunk
        // The last band is clipped to `outHeight`, so it may hold fewer rows than the others.
        val endY = kotlin.math.min(outHeight, startY + rowsPerChunk)

        for (y in startY until endY) {
            val rowOffset = y * outWidth
            for (x in 0 until outWidth) {
                val idx = rowOffset + x

                // Scores at or below -900 mark excluded pixels, which are forced to 0 whatever
                // their neighbours hold.
                if (snappedScores[idx] <= -900.0f) {
                    smoothMask[idx] = 0
                    continue
                }

                var signCount = 0
                var hardCount = 0
                var totalValid = 0

                // Look at neighbors to decide the "true" shadow state for this pixel
                for (dy in -rad..rad) {
                    val ny = y + dy
                    // Off-image neighbours are skipped and not counted in `totalValid`, so with
                    // `rad` 1 a corner pixel votes among only 4 cells.
                    if (ny in 0 until outHeight) {
                        val nRowOffset = ny * outWidth
                        for (dx in -rad..rad) {
                            val nx = x + dx
                            if (nx in 0 until outWidth) {
                                val m = initialMask[nRowOffset + nx]
                                // A level-2 pixel counts toward both tallies.
                                if (m >= 1) signCount++
                                if (m >= 2) hardCount++
                                totalValid++
                            }
                        }
                    }
                }

                // The vote needs a strict majority: with `rad` 1 in the interior, `totalValid` is
                // 9, `half` is 4, and 5 votes are needed.
                val half = totalValid / 2
                // The hard level is tested first, so a pixel that passes both votes becomes 2.
                smoothMask[idx] = if (isTwoStep && hardCount > half) {
                    2
                } else if (signCount > half) {
                    1
                } else {
                    0
                }
            }
        }
    }
}.awaitAll()
