/*
 * Computes a raw shadow score and a line-art darkness value for each pixel. Rows are split into
 * bands, and each band runs in its own async coroutine; all bands are awaited before returning.
 * Bands start rowsPerChunk apart, so they write disjoint indices of rawScores and lineAlphas. A
 * score starts from the sampled normal against the light ray. It may be raised by shading cast
 * from dark line pixels along the ray, then gains an occlusion term from nearby line pixels.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.model.ShadingAssistConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.math.min

/** 按行块并行计算每个像素的阴影评分（光线、Light-cast、AO）及线稿 Alpha */
internal suspend fun CoroutineScope.renderShadingRows(
    cores: Int,
    rowsPerChunk: Int,
    outHeight: Int,
    outWidth: Int,
    scaleNormY: Float,
    normalField: ShadingAssistEngine.NormalField,
    basePixels: IntArray,
    rawScores: FloatArray,
    lineAlphas: FloatArray,
    scaleNormX: Float,
    rayDx: Float,
    rayDy: Float,
    lz: Float,
    linePixels: IntArray?,
    config: ShadingAssistConfig,
    castSteps: Int,
    castIntensity: Float,
    aoIntensity: Float
) {
    (0 until cores).map { coreIdx ->
        async {
            val startY = coreIdx * rowsPerChunk
            val endY = min(outHeight, startY + rowsPerChunk)
            // Each coroutine owns one scratch array for the normal, reused for every pixel, so
            // bands share no mutable scratch state.
            val n = FloatArray(3)

            for (ty in startY until endY) {
                val ofsBase = ty * outWidth
                // Output coordinates are scaled into the normal field's size and clamped to its
                // edges, so the two grids may differ in size.
                val sy = (ty * scaleNormY).toInt().coerceIn(0, normalField.height - 1)

                for (tx in 0 until outWidth) {
                    val pi = ofsBase + tx
                    val baseAlpha = (basePixels[pi] ushr 24) and 0xFF
                    if (baseAlpha < 5) {
                        // Transparent pixels get a very low sentinel score and no line alpha.
                        rawScores[pi] = -999f
                        lineAlphas[pi] = 0f
                        continue
                    }

                    val sx = (tx * scaleNormX).toInt().coerceIn(0, normalField.width - 1)
                    normalField.getNormal(sx, sy, n)
                    // Only the normal's x and y meet the ray direction here; its z enters through
                    // lightFactor.
                    val dot = n[0] * rayDx + n[1] * rayDy
                    val lightFactor = (n[2] * lz - 0.4f) * 0.25f
                    // Normals pointing against the ray score higher: with dot -0.5, lz 0 and
                    // normal z 1, lightFactor is -0.1 and the score is 0.6.
                    val baseScore = -(dot * (1.0f - lz * 0.35f) + lightFactor)

                    var lightCastScore = 0f
                    var finalAO = 0f
                    var lAlpha = 0f

                    if (linePixels != null) {
                        val lfx = linePixels[pi]
                        val lfa = (lfx ushr 24) and 0xFF
                        if (lfa > 10) {
                            val lfr = (lfx shr 16) and 0xFF
                            val lfg = (lfx shr 8) and 0xFF
                            val lfb = lfx and 0xFF
                            // Integer weighted luma; a dark opaque line pixel gives lAlpha near 1,
                            // a white one near 0.
                            val lum = (lfr * 299 + lfg * 587 + lfb * 114) / 1000
                            lAlpha = (lfa / 255f) * ((255 - lum) / 255f)
                        }

                        // Cast shading is traced only from pixels that are not themselves strong
                        // line pixels.
                        if (config.lineArtOcclusion && castSteps > 0 && lAlpha < 0.25f) {
                            var maxOcc = 0f
                            for (step in 1..castSteps) {
                                val s = step.toFloat()
                                // Each step moves one ray unit from the current pixel; the walk
                                // stops at the first sample outside the image.
                                val sampleX = (tx + rayDx * s + 0.5f).toInt()
                                val sampleY = (ty + rayDy * s + 0.5f).toInt()
                                if (sampleX < 0) break
                                if (sampleX >= outWidth || sampleY < 0 || sampleY >= outHeight) break

                                val sfx = linePixels[sampleY * outWidth + sampleX]
                                val sa = (sfx ushr 24) and 0xFF
                                if (sa > 25) {
                                    val sr = (sfx shr 16) and 0xFF
                                    val sg = (sfx shr 8) and 0xFF
                                    val sb = sfx and 0xFF
                                    val sLum = (sr * 299 + sg * 587 + sb * 114) / 1000
                                    val sAlpha = (sa / 255f) * ((255 - sLum) / 255f)

                                    if (sAlpha > 0.2f) {
                                        // Farther hits weigh less: step 5 of 10 keeps 0.75, and
                                        // the last step keeps 0.5.
                                        val decay = 1.0f - (s / castSteps) * 0.5f
                                        val occ = sAlpha * decay
                                        if (occ > maxOcc) maxOcc = occ
                                    }
                                }
                            }
                            // Only the strongest hit counts, not the sum of hits.
                            lightCastScore = maxOcc * castIntensity
                        }

                        if (aoIntensity > 0.01f && lAlpha < 0.35f) {
                            // Eight neighbours: distance 3 along the axes and 2 along the
                            // diagonals, stored as x,y pairs.
                            val aoOffsets = intArrayOf(
                                -3,  0,   3,  0,
                                 0, -3,   0,  3,
                                -2, -2,   2,  2,
                                -2,  2,   2, -2
                            )
                            var englobing = 0
                            for (k in aoOffsets.indices step 2) {
                                val nx = tx + aoOffsets[k]
                                val ny = ty + aoOffsets[k + 1]
                                if (nx in 0 until outWidth && ny in 0 until outHeight) {
                                    val na = (linePixels[ny * outWidth + nx] ushr 24) and 0xFF
                                    if (na > 40) englobing++
                                }
                            }
                            // At least two neighbours above alpha 40 are needed; four of them give
                            // 4/8 × intensity × 0.5, or 0.25 × intensity.
                            if (englobing >= 2) {
                                finalAO = (englobing / 8f) * aoIntensity * 0.5f
                            }
                        }
                    }

                    // Cast shading replaces a lower base score rather than adding to it, while the
                    // occlusion term always adds.
                    val combinedScore = maxOf(baseScore, lightCastScore) + finalAO
                    rawScores[pi] = combinedScore
                    lineAlphas[pi] = lAlpha
                }
            }
        }
    }.awaitAll()
}
