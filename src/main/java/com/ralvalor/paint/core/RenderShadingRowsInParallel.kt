/*
 * Splits the output rows into `cores` bands and runs `shadeMaskRows` once per band as an async
 * job, passing every shading input through unchanged. The call suspends until all jobs finish, and
 * the returned list of `Unit` only signals completion.
 */
package com.ralvalor.paint.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Renders the shaded output in [cores] chunks of [rowsPerChunk] rows, one async job per chunk.
 */
internal suspend fun CoroutineScope.renderShadingRowsInParallel(
    cores: Int,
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
): List<Unit> {
    // `shadeMaskRows` gets `coreIdx` and `rowsPerChunk`, not explicit row bounds.
    return (0 until cores).map { coreIdx ->
        async {
            shadeMaskRows(
                coreIdx, rowsPerChunk, outHeight, outWidth,
                basePixels, outPixels, isCel, finalMask, isTwoStep, snappedScores, cutoff2, cutoff, softness, lineAlphas,
                baseOpacity, shadowR, shadowG, shadowB
            )
        }
    }.awaitAll()
}
