package com.ralvalor.paint.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs one async job per core over its row chunk and waits for all of them. */
internal suspend fun CoroutineScope.snapScores(
    cores: Int,
    rowsPerChunk: Int,
    outHeight: Int,
    outWidth: Int,
    rawScores: FloatArray,
    processed: FloatArray,
    cutoff: Float,
    basePixels: IntArray,
    colorThresh: Float,
) = (0 until cores).map { t ->
    async {
        // Every job shares the same arrays and differs only by t; awaitAll rethrows the first
        // failure, and zero cores returns an empty list.
        snapScoreRows(
            t,
            rowsPerChunk,
            outHeight,
            outWidth,
            rawScores,
            processed,
            cutoff,
            basePixels,
            colorThresh,
        )
    }
}.awaitAll()
