/*
 * Builds a shading overlay bitmap from a base image, an optional line image and a normal field.
 * Base and line pixels are first copied into flat output-sized arrays. A lighting pass then fills
 * per-pixel scores and line alphas, optional snapping and smoothing passes refine those scores,
 * and a colorization pass writes the output pixels. Each pass gets the same core count and
 * rows-per-chunk split. Cancellation is checked after every pass, and a cancelled run recycles the
 * result bitmap and returns null.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import com.ralvalor.paint.model.CelSteps
import com.ralvalor.paint.model.ShadingAssistConfig
import com.ralvalor.paint.model.ShadingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlin.math.sqrt

/**
 * Renders the shading layer for the given base (and optional line) bitmap using parallel row passes.
 * Returns null if the base bitmap is recycled or the scope is cancelled between passes.
 */
internal suspend fun CoroutineScope.renderShadingBitmapBlock(
    outWidth: Int,
    outHeight: Int,
    config: ShadingAssistConfig,
    baseBitmap: Bitmap,
    normalField: ShadingAssistEngine.NormalField,
    lineBitmap: Bitmap?,
): Bitmap? {
    val result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)

    val lightVector = config.computeLightVector()
    val lightX = lightVector[0]
    val lightY = lightVector[1]
    val lightZ = lightVector[2]

    // The floor keeps the division defined when the light points straight along z; light (0, 0, 1)
    // gives lenXY 1e-4 and a direction of (0, 0).
    val lenXY = sqrt(lightX * lightX + lightY * lightY).coerceAtLeast(1e-4f)
    val dirX = lightX / lenXY
    val dirY = lightY / lenXY

    // Cast distance scales with output width relative to 512 and is capped at 60; a setting of 20
    // at width 1024 gives 40, which becomes 40 steps on the next line.
    val lineCastDistance = (config.lineCastDistance * outWidth / 512f).coerceIn(0f, 60f)
    val lineCastDistInt = lineCastDistance.toInt()
    val lineCastIntensity = config.lineCastIntensity.coerceIn(0f, 3f)

    val shadowColor = config.shadowColor.toInt()
    // Only the RGB channels of the packed ARGB color are used; the shadow's alpha comes from
    // shadowOpacity instead.
    val shadowR = (shadowColor shr 16) and 0xFF
    val shadowG = (shadowColor shr 8) and 0xFF
    val shadowBlue = shadowColor and 0xFF
    val shadowOpacity = config.shadowOpacity.coerceIn(0f, 1f)

    val threshold1 = config.threshold1.coerceIn(0.01f, 0.99f)
    // The upper bound of threshold1 keeps threshold2 from exceeding threshold1.
    val threshold2 = config.threshold2.coerceIn(0.01f, threshold1)
    val softness = config.softness.coerceIn(0f, 1f)
    val isCel = config.mode == ShadingMode.CEL
    val isTwoStep = config.celSteps == CelSteps.TWO_STEP
    val useOnnx = config.useAiModel

    if (baseBitmap.isRecycled) {
        return null
    }

    val nWidth = normalField.width
    val nHeight = normalField.height
    // These ratios map output coordinates to normal-field coordinates; a 256-wide field at 1024
    // output gives 0.25 per pixel.
    val xStepFactor = nWidth.toFloat() / outWidth
    val yStepFactor = nHeight.toFloat() / outHeight

    val baseArr = IntArray(outWidth * outHeight)

    // Matching sizes are copied directly. Otherwise a filtered scaled copy is read and then
    // recycled, unless createScaledBitmap returned the original instance.
    if (baseBitmap.width == outWidth && baseBitmap.height == outHeight) {
        baseBitmap.getPixels(baseArr, 0, outWidth, 0, 0, outWidth, outHeight)
    } else {
        val scaledBase = Bitmap.createScaledBitmap(baseBitmap, outWidth, outHeight, true)
        scaledBase.getPixels(baseArr, 0, outWidth, 0, 0, outWidth, outHeight)
        if (scaledBase != baseBitmap) scaledBase.recycle()
    }

    var lineArr: IntArray? = null
    if (lineBitmap != null && !lineBitmap.isRecycled) {
        lineArr = IntArray(outWidth * outHeight)
        if (lineBitmap.width == outWidth && lineBitmap.height == outHeight) {
            lineBitmap.getPixels(lineArr, 0, outWidth, 0, 0, outWidth, outHeight)
        } else {
            val scaledLine = Bitmap.createScaledBitmap(lineBitmap, outWidth, outHeight, true)
            scaledLine.getPixels(lineArr, 0, outWidth, 0, 0, outWidth, outHeight)
            if (scaledLine != lineBitmap) scaledLine.recycle()
        }
    }

    val outArr = IntArray(outWidth * outHeight)
    val dotArr = FloatArray(outWidth * outHeight)
    val occlArr = FloatArray(outWidth * outHeight)

    // Rows are split by ceiling division, so every row is covered; 1001 rows over 8 cores gives
    // 126 per chunk, and the last chunk is shorter.
    val cpu = Runtime.getRuntime().availableProcessors().coerceIn(1, 8)
    val rowsPer = (outHeight + cpu - 1) / cpu
    // Maps threshold1 to a score cutoff; 0.5 gives 0 and 0.3 gives 0.32.
    val s0Shift = (0.5f - threshold1) * 1.6f
    // The second cutoff sits at least 0.14 above the first; thresholds 0.5 and 0.45 give rawRange
    // 0.1 and s1Shift 0.14.
    val rawRange = (threshold1 - threshold2).coerceAtLeast(0.1f)
    val s1Shift = s0Shift + rawRange * 1.4f
    val aoIntensity = config.ambientOcclusionIntensity.coerceIn(0f, 1f)

    // Pass Lighting & Ambient Occlusion calculation
    coroutineScope {
        renderShadingRows(
            cores = cpu,
            rowsPerChunk = rowsPer,
            outHeight = outHeight,
            outWidth = outWidth,
            scaleNormX = xStepFactor,
            normalField = normalField,
            basePixels = baseArr,
            rawScores = dotArr,
            lineAlphas = occlArr,
            rayDx = dirX,
            rayDy = dirY,
            lz = lightZ,
            linePixels = lineArr,
            config = config,
            castSteps = lineCastDistInt,
            castIntensity = lineCastIntensity,
            aoIntensity = aoIntensity,
            scaleNormY = yStepFactor
        )
    }

    // isActive reads the receiver scope's job, so cancellation between passes discards the work
    // done so far.
    if (!isActive) {
        result.recycle()
        return null
    }

    // Pass 1: color edge snapping of the shading scores (optional)
    val finalDotArr = if (config.colorEdgeSnapping && isCel) {
        val snapped = FloatArray(outWidth * outHeight)
        val tol = config.colorEdgeSnapTolerance.coerceIn(0.1f, 1.0f)
        // Lower tolerance gives a larger color distance; tolerance 1.0 gives 40 and 0.1 gives 85.
        val dynamicColorDist = 40f + (1.0f - tol) * 50f
        coroutineScope {
            snapScores(
                cores = cpu,
                rowsPerChunk = rowsPer,
                outHeight = outHeight,
                outWidth = outWidth,
                rawScores = dotArr,
                processed = snapped,
                cutoff = s0Shift,
                basePixels = baseArr,
                colorThresh = dynamicColorDist
            )
        }
        snapped
    } else {
        dotArr
    }

    if (!isActive) {
        result.recycle()
        return null
    }

    // Pass 1b: morphological smoothing of the cel mask
    val smoothMaskArr = if (isCel && config.morphologicalSmoothRadius > 0) {
        val labels = ByteArray(outWidth * outHeight)
        for (i in 0 until outWidth * outHeight) {
            val v = finalDotArr[i]
            // Scores at or below -900 mark pixels that get no shading
            labels[i] = if (v <= -900f) 0 else if (isTwoStep) {
                if (v > s1Shift) 2 else if (v > s0Shift) 1 else 0
            } else {
                if (v > s0Shift) 1 else 0
            }
        }
        val smoothMask = ByteArray(outWidth * outHeight)
        // The configured radius is clamped to 1..3 before it is passed to the smoothing pass.
        val kernel = config.morphologicalSmoothRadius.coerceIn(1, 3)
        coroutineScope {
            computeFinalMaskInParallel(
                cores = cpu,
                rowsPerChunk = rowsPer,
                outHeight = outHeight,
                outWidth = outWidth,
                snappedScores = finalDotArr,
                smoothMask = smoothMask,
                rad = kernel,
                initialMask = labels,
                isTwoStep = isTwoStep
            )
        }
        smoothMask
    } else {
        // No smoothed mask is built for soft mode or a zero radius, and the colorization pass
        // receives null.
        null
    }

    if (!isActive) {
        result.recycle()
        return null
    }

    // Pass 2: final colorization
    coroutineScope {
        renderShadingRowsInParallel(
            cores = cpu,
            rowsPerChunk = rowsPer,
            outHeight = outHeight,
            outWidth = outWidth,
            basePixels = baseArr,
            outPixels = outArr,
            isCel = isCel,
            finalMask = smoothMaskArr,
            isTwoStep = isTwoStep,
            snappedScores = finalDotArr,
            cutoff2 = s1Shift,
            cutoff = s0Shift,
            softness = softness,
            lineAlphas = occlArr,
            baseOpacity = shadowOpacity,
            shadowR = shadowR,
            shadowG = shadowG,
            shadowB = shadowBlue
        )
    }

    if (!isActive) {
        result.recycle()
        return null
    }

    // Pixels are written only after every pass has completed, so the cancelled paths above return
    // before any pixels are written.
    result.setPixels(outArr, 0, outWidth, 0, 0, outWidth, outHeight)
    return result
}
