package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.model.ShadingAssistConfig
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shading Assist Engine.
 *
 * Estimates depth, derives a normal field from depth gradients or from the
 * silhouette distance field, and renders the shading bitmap from it.
 */
object ShadingAssistEngine {

    private const val TAG = "ShadingAssistEngine"

    /**
     * Result of smooth normals generation.
     */
    class NormalField(
        val width: Int,
        val height: Int,
        val normals: FloatArray // [nx, ny, nz, nx, ny, nz ...]
    ) {
        /**
         * Reads the normal vector at pixel (x, y).
         * Coordinates are clamped to the field bounds.
         */
        fun getNormal(x: Int, y: Int, outVec: FloatArray) {
            // Clamping needs width and height of at least 1. normals must hold width*height*3
            // values, and outVec at least 3.
            val cx = x.coerceIn(0, width - 1)
            val cy = y.coerceIn(0, height - 1)
            val index = (cy * width + cx) * 3
            outVec[0] = normals[index]     // Nx
            outVec[1] = normals[index + 1] // Ny
            outVec[2] = normals[index + 2] // Nz
        }
    }

    /**
     * Raw depth + optional direct-normals output from the estimator,
     * before converting to a [NormalField]. Returned by [estimateRawDepth];
     * [computeNormalFieldFromDepth] then produces the normal field from it.
     */
    data class RawDepthData(
        val width: Int,
        val height: Int,
        val rawDepth: FloatArray,
        val isDirectNormals: Boolean = false,
        val rawNormals: FloatArray? = null,
    )

    /**
     * Generates a shading-ready [NormalField] from the input bitmaps.
     */
    suspend fun generateNormalField(
        baseBitmap: Bitmap,
        lineBitmap: Bitmap,
        modelFile: File,
        useAiModel: Boolean = false,
        volumeSmoothness: Float = 30f,
        targetResolution: Int = 1024
    ): NormalField = withContext(Dispatchers.Default) {
        /**
         * Calls estimateRawDepth and then computeNormalFieldFromDepth, falling back to the CSP field.
         * Calling them apart lets one depth result be reused for several smoothness values.
         */
        computeNormalFieldWithFallback(useAiModel, modelFile, baseBitmap, lineBitmap, targetResolution, volumeSmoothness)
    }

    /**
     * Step 1 of [generateNormalField]: run depth estimation only
     * and return the raw depth data without converting to normals yet.
     * See [computeNormalFieldFromDepth].
     */
    suspend fun estimateRawDepth(
        baseBitmap: Bitmap,
        lineBitmap: Bitmap?,
        modelFile: File,
        targetResolution: Int = 1024
    ): RawDepthData? = withContext(Dispatchers.Default) {
        estimateRawDepthBlock(
            baseBitmap = baseBitmap,
            modelFile = modelFile,
            targetResolution = targetResolution,
            lineBitmap = lineBitmap
        )
    }

    /**
     * Step 2 of [generateNormalField]: pure math — converts a [RawDepthData] into
     * a [NormalField] with the requested [volumeSmoothness]. No bitmap inputs.
     */
    fun computeNormalFieldFromDepth(
        rawDepthData: RawDepthData,
        volumeSmoothness: Float = 30f,
    ): NormalField {
        val width = rawDepthData.width
        val height = rawDepthData.height
        val size = width * height
        // Direct normals are returned as they are, so volumeSmoothness has no effect here. The
        // field keeps a reference to rawNormals rather than a copy.
        if (rawDepthData.isDirectNormals && rawDepthData.rawNormals != null) {
            return NormalField(width, height, rawDepthData.rawNormals)
        }

        // Cloned because the blurs below write into depth in place. This leaves rawDepthData
        // reusable, so it can be converted again with a different volumeSmoothness.
        val depth = rawDepthData.rawDepth.clone()

        // Step 1 — coarse pre-blur: smooth out depth noise so the gradient
        // computed below reflects real depth changes, not per-pixel error.
        val tmp = FloatArray(size)
        // For example, width 1024 at smoothness 30 gives 60, clamped to 16, and width 64 gives 3,
        // raised to 4. Three box passes approximate a Gaussian.
        val gaussR = (width * volumeSmoothness / 512f).toInt().coerceIn(4, 16)
        repeat(3) {
            boxBlurHorizontal(depth, tmp, width, height, gaussR)
            boxBlurVertical(tmp, depth, width, height, gaussR)
        }

        // Step 2 — central-difference gradient in depth space.
        val gx = FloatArray(size)
        val gy = FloatArray(size)
        for (y in 0 until height) {
            val yt = max(0, y - 1) * width
            val yc = y * width
            val yb = min(height - 1, y + 1) * width
            for (x in 0 until width) {
                val xl = max(0, x - 1)
                val xr = min(width - 1, x + 1)
                val i = yc + x
                // At the borders the clamped neighbour is the pixel itself, so this becomes a
                // one-sided difference that is still halved.
                gx[i] = (depth[yc + xr] - depth[yc + xl]) * 0.5f
                gy[i] = (depth[yb + x] - depth[yt + x]) * 0.5f
            }
        }

        // Step 3 — small blur to clean the raw gradient field.
        boxBlurHorizontal(gx, tmp, width, height, 2)
        boxBlurVertical(tmp, gx, width, height, 2)
        boxBlurHorizontal(gy, tmp, width, height, 2)
        boxBlurVertical(tmp, gy, width, height, 2)

        // Step 4 — scale gradients by the mean non-zero gradient magnitude
        // (times 2.4).
        var totalGradMag = 0.0
        var actualCount = 0
        for (i in 0 until size) {
            val mag = sqrt(gx[i] * gx[i] + gy[i] * gy[i])
            if (mag > 0.0001f) { totalGradMag += mag; actualCount++ }
        }
        // When every gradient is at or below 1e-4, the fallback makes gradScalar 1/0.0024, about
        // 417.
        val meanGrad = if (actualCount > 0) (totalGradMag / actualCount).toFloat() else 0.001f
        // A pixel at the mean gradient gets an xy length of 1/2.4, about 0.42, against z 0.45.
        // That tilts it about 43 degrees. For example, a mean of 0.05 gives a scale of about 8.3.
        val gradScalar = 1f / (meanGrad * 2.4f).coerceAtLeast(0.0001f)

        // Build normal map: (-gx*scale, -gy*scale, 0.45), normalised.
        val nRaw = FloatArray(size * 3)
        var ni = 0
        for (i in 0 until size) {
            val sx = -gx[i] * gradScalar
            val sy = -gy[i] * gradScalar
            val sz = 0.45f
            // len is always at least 0.45 because of sz, so the floor never applies.
            val len = sqrt(sx * sx + sy * sy + sz * sz).coerceAtLeast(0.0001f)
            nRaw[ni++] = sx / len
            nRaw[ni++] = sy / len
            nRaw[ni++] = sz / len
        }
        return NormalField(width, height, nRaw)
    }


    /**
     * Helper to perform Box Blur on a NormalField to smooth normals while maintaining normalization.
     */
    private fun smoothNormalField(normals: FloatArray, w: Int, h: Int, radius: Int) {
        // A radius of 0 or less leaves the normals unchanged.
        if (radius <= 0) return
        // Separable box blur: 2 sliding-window passes per channel (horizontal then
        // vertical) using a running sum, same approach as boxBlurHorizontal /
        // boxBlurVertical — O(w*h) per channel, independent of radius.
        val size     = w * h
        val tmp      = FloatArray(size * 3)   // temporary accumulator (all channels interleaved)
        val invDiameter = 1f / (radius * 2 + 1)

        // Pass 1 — horizontal (rows)
        for (y in 0 until h) {
            val row = y * w
            // init: sum buffer[x-radius..x+radius] clamped to [0, w-1]
            for (c in 0 until 3) {
                var sum = 0f
                for (k in -radius..radius) sum += normals[(k.coerceIn(0, w - 1) + row) * 3 + c]
                tmp[row * 3 + c] = sum * invDiameter
                // slide
                for (x in 1 until w) {
                    val r1 = min(w - 1, x + radius)
                    val r0 = max(0, x - radius - 1)
                    sum += normals[(r1 + row) * 3 + c] - normals[(r0 + row) * 3 + c]
                    tmp[(row + x) * 3 + c] = sum * invDiameter
                }
            }
        }

        // Pass 2 — vertical (columns), writes back into normals
        for (x in 0 until w) {
            for (c in 0 until 3) {
                var sum = 0f
                for (k in -radius..radius) sum += tmp[(k.coerceIn(0, h - 1) * w + x) * 3 + c]
                // Row 0 of this column is written before the slide fills rows 1 and up.
                normals[(x) * 3 + c]            = sum * invDiameter
                for (y in 1 until h) {
                    val r1 = min(h - 1, y + radius)
                    val r0 = max(0, y - radius - 1)
                    sum    += tmp[(r1 * w + x) * 3 + c] - tmp[(r0 * w + x) * 3 + c]
                    normals[(y * w + x) * 3 + c] = sum * invDiameter
                }
            }
        }
        
        // Re-normalize to avoid compression
        for (i in 0 until size) {
            val idx = i * 3
            val nx = normals[idx]
            val ny = normals[idx + 1]
            val nz = normals[idx + 2]
            // Averaging unit vectors yields shorter vectors, so each one is rescaled to length 1.
            // The floor avoids dividing by zero where opposite normals cancel.
            val mag = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(0.0001f)
            normals[idx] = nx / mag
            normals[idx + 1] = ny / mag
            normals[idx + 2] = nz / mag
        }
    }

    fun generateCspNormalField(
        baseBitmap: Bitmap,
        volumeSmoothness: Float = 30f,
        targetResolution: Int = 1024
    ): NormalField {
        // ── Step 0: clamp each side to [64, targetResolution] and rescale if needed ──
        val depthW = min(baseBitmap.width, targetResolution).coerceAtLeast(64)
        val depthH = min(baseBitmap.height, targetResolution).coerceAtLeast(64)
        val scaledBitmap: Bitmap
        if (baseBitmap.width != depthW || baseBitmap.height != depthH) {
            scaledBitmap = Bitmap.createScaledBitmap(baseBitmap, depthW, depthH, true)
        } else {
            scaledBitmap = baseBitmap
        }
        val depthSize = depthW * depthH

        val allPixels = IntArray(depthSize)
        scaledBitmap.getPixels(allPixels, 0, depthW, 0, 0, depthW, depthH)
        // Only the scaled copy is recycled. baseBitmap stays usable by the caller.
        if (scaledBitmap != baseBitmap) scaledBitmap.recycle()

        // ── Step 1: Silhouette EDT ─────────────────────────────────────────────
        val width = depthW; val height = depthH; val size = depthSize
        val mask = FloatArray(size)
        // Alpha of 25 or more counts as inside the silhouette. Inside pixels start at 1e6 so the
        // distance transform can lower them, and background pixels stay 0 as its seeds. Kotlin's
        // infix `and` binds tighter than `>=`, so the alpha byte is masked before the comparison.
        for (i in 0 until size) mask[i] = if ((allPixels[i] ushr 24) and 0xFF >= 25) 1e6f else 0f

        // A fully opaque image has no background seed, so the border is used instead.
        var hasZero = false
        for (i in 0 until size) if (mask[i] == 0f) { hasZero = true; break }
        // With no zero seed the transform leaves every pixel at 1e6, the Sobel gradient is zero
        // everywhere and all normals face straight out. Zeroing the border makes distance grow
        // toward the centre instead.
        if (!hasZero) {
            for (x in 0 until width) { mask[x] = 0f; mask[(height - 1) * width + x] = 0f }
            for (y in 0 until height) { val r = y * width; mask[r] = 0f; mask[r + width - 1] = 0f }
        }
        computeDistanceField(mask, width, height)

        // ── Step 2: Sobel gradient on silhouette ───────────────────────────────
        val gX = FloatArray(size); val gY = FloatArray(size)
        for (y in 0 until height) {
            val yt = max(0, y - 1) * width
            val yc = y * width
            val yb = min(height - 1, y + 1) * width
            for (x in 0 until width) {
                val xl = max(0, x - 1); val xr = min(width - 1, x + 1)
                val i = yc + x
                val dTL = mask[yt + xl]; val dT = mask[yt + x]; val dTR = mask[yt + xr]
                val dL  = mask[yc + xl];                         val dR  = mask[yc + xr]
                val dBL = mask[yb + xl]; val dB = mask[yb + x]; val dBR = mask[yb + xr]
                // Sobel over distance: gX is positive where distance grows to the right, and gY
                // where it grows downward, so the vectors point toward the silhouette interior.
                gX[i] = (dTR + 2f * dR + dBR) - (dTL + 2f * dL + dBL)
                gY[i] = (dBL + 2f * dB + dBR) - (dTL + 2f * dT + dTR)
            }
        }

        // ── Step 3: Box blur (soft/rounded look) ──────────────────────────────
        val radius = (width * volumeSmoothness / 512f).toInt().coerceIn(6, 60)
        val tmp = FloatArray(size)
        repeat(3) {
            boxBlurHorizontal(gX, tmp, width,  height, radius); boxBlurVertical(tmp, gX, width, height, radius)
            boxBlurHorizontal(gY, tmp, width,  height, radius); boxBlurVertical(tmp, gY, width, height, radius)
        }

        // ── Step 4: Build normals ──────────────────────────────────────────────
        val nRaw = FloatArray(size * 3)
        for (i in 0 until size) {
            var sX = gX[i]; var sY = gY[i]
            val sZ = 0.35f  // higher Nz → softer, less punchy shadow direction
            val len = sqrt(sX * sX + sY * sY + sZ * sZ).coerceAtLeast(0.0001f)
            val pi = i * 3
            nRaw[pi] = sX / len; nRaw[pi + 1] = sY / len; nRaw[pi + 2] = sZ / len
        }
        return NormalField(width, height, nRaw)
    }

    /**
     * Generates a normal field from the base bitmap's silhouette via [generateCspNormalField].
     */
    fun generateSyntheticNormalField(
        baseBitmap: Bitmap,
        lineBitmap: Bitmap,
        targetResolution: Int = 1024
    ): NormalField {
        // Smoothness is fixed at 30, so the box-blur radius depends only on the scaled width.
        return generateCspNormalField(baseBitmap, 30f, targetResolution)
    }

    /**
     * Two-pass chamfer transform: the forward pass reads left, up, up-left and up-right, and the
     * backward pass reads the mirrored neighbours. Both passes are needed for every pixel to see
     * seeds in all directions. 1.414 approximates the diagonal step of sqrt(2).
     */
    private fun computeDistanceField(dist: FloatArray, w: Int, h: Int) {
        val d1 = 1f
        val d2 = 1.414f
        // Two-pass chamfer distance transform in place: pixels with dist > 0 are
        // updated, pixels with dist == 0 act as zero boundaries.
        for (y in 0 until h) {
            val yOff = y * w
            for (x in 0 until w) {
                val i = yOff + x
                var cur = dist[i]
                if (cur > 0f) {
                    if (x > 0) cur = min(cur, dist[i - 1] + d1)
                    if (y > 0) {
                        cur = min(cur, dist[i - w] + d1)
                        if (x > 0)     cur = min(cur, dist[i - w - 1] + d2)
                        if (x < w - 1) cur = min(cur, dist[i - w + 1] + d2)
                    }
                    dist[i] = cur
                }
            }
        }
        for (y in h - 1 downTo 0) {
            val yOff = y * w
            for (x in w - 1 downTo 0) {
                val i = yOff + x
                var cur = dist[i]
                if (cur > 0f) {
                    if (x < w - 1) cur = min(cur, dist[i + 1] + d1)
                    if (y < h - 1) {
                        cur = min(cur, dist[i + w] + d1)
                        if (x > 0)     cur = min(cur, dist[i + w - 1] + d2)
                        if (x < w - 1) cur = min(cur, dist[i + w + 1] + d2)
                    }
                    dist[i] = cur
                }
            }
        }
    }

    /**
     * Replicates edge pixels, so the window always holds 2r+1 samples and one constant divisor
     * works. src and dst must be different arrays, because the running sum reads src values after
     * dst has been written. Cost is O(w*h) whatever r is.
     */
    private fun boxBlurHorizontal(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val invDiameter = 1f / (r + r + 1)
        for (y in 0 until h) {
            val row = y * w
            var sum = 0f
            for (x in -r..r) sum += src[x.coerceIn(0, w - 1) + row]
            dst[row] = sum * invDiameter
            for (x in 1 until w) {
                // When x-r-1 < 0 this subtracts src[0], which is one of the replicated left-edge
                // samples counted at the start. That keeps the sum equal to the clamped window.
                sum += src[min(w - 1, x + r) + row] - src[max(0, x - r - 1) + row]
                dst[row + x] = sum * invDiameter
            }
        }
    }

    private fun boxBlurVertical(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int) {
        val invDiameter = 1f / (r + r + 1)
        for (x in 0 until w) {
            var sum = 0f
            for (y in -r..r) sum += src[y.coerceIn(0, h - 1) * w + x]
            dst[x] = sum * invDiameter
            for (y in 1 until h) {
                sum += src[min(h - 1, y + r) * w + x] - src[max(0, y - r - 1) * w + x]
                dst[y * w + x] = sum * invDiameter
            }
        }
    }

    /**
     * Renders the shading bitmap at the given output size from the
     * [NormalField] and the shading [config].
     */
    suspend fun renderShadingBitmap(
        normalField: NormalField,
        baseBitmap: Bitmap,
        lineBitmap: Bitmap?,
        config: ShadingAssistConfig,
        outWidth: Int = baseBitmap.width,
        outHeight: Int = baseBitmap.height
    ): Bitmap? = withContext(Dispatchers.Default) {
        renderShadingBitmapBlock(
            outWidth = outWidth,
            outHeight = outHeight,
            config = config,
            baseBitmap = baseBitmap,
            normalField = normalField,
            lineBitmap = lineBitmap
        )
    }

}
