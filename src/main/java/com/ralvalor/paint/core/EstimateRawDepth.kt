/*
 * Runs an ONNX depth or normal-map model on a bitmap, with optional line art drawn over it, and
 * returns either raw per-pixel depth or unit surface normals. The suspend function runs on the
 * Default dispatcher. It picks an input size from the model's declared shape or from grid rules,
 * composites the images on white, and packs them into a planar RGB float tensor. It then runs the
 * session and reads the first output according to its channel count. Any throwable is logged and
 * becomes null, and the session options are closed on every path.
 */
package com.ralvalor.paint.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun estimateRawDepthBlock(
    baseBitmap: Bitmap,
    modelFile: File,
    targetResolution: Int,
    lineBitmap: Bitmap?
): ShadingAssistEngine.RawDepthData? = withContext(Dispatchers.Default) {
    if (baseBitmap.isRecycled) return@withContext null
    // A missing or zero-length model file returns null before any ONNX session is created.
    if (!modelFile.exists() || modelFile.length() == 0L) return@withContext null
    val env = OrtEnvironment.getEnvironment()
    val options = OrtSession.SessionOptions()
    try {
        options.setIntraOpNumThreads(4)
        env.createSession(modelFile.absolutePath, options).use { session ->
            val inputInfo = session.inputInfo
            if (inputInfo.isEmpty()) return@withContext null
            val inputName = inputInfo.keys.first()
            val fileName = modelFile.name
            val isDepthAnything = fileName.contains("depth_anything", ignoreCase = true)
            // Depth Anything models get sizes that are multiples of 14, capped at 518; other
            // models get multiples of 32, capped at targetResolution.
            val gridSize = if (isDepthAnything) 14 else 32
            val fallbackLimit = if (isDepthAnything) 518f else targetResolution.toFloat()
            // The scale never enlarges. For example, with depth_anything, 1000x800 gives
            // min(0.518, 0.6475) = 0.518, so the raw size is 518x414 and the grid-snapped size is
            // 518x406.
            val scale = minOf(fallbackLimit / baseBitmap.width, fallbackLimit / baseBitmap.height).coerceAtMost(1.0f)
            val rawWidth = (baseBitmap.width * scale).toInt()
            val rawHeight = (baseBitmap.height * scale).toInt()
            // The floor of one grid cell keeps very small images from snapping to zero size.
            val targetWidth = ((rawWidth / gridSize) * gridSize).coerceAtLeast(gridSize)
            val targetHeight = ((rawHeight / gridSize) * gridSize).coerceAtLeast(gridSize)
            val inputTensorInfo = inputInfo.values.first().info as? TensorInfo
            val shape = inputTensorInfo?.shape
            // Fixed NCHW height and width from the model's input shape override the grid sizes;
            // dynamic or non-positive dimensions stay -1 and fall back to the grid sizes.
            var modelHeight = if (shape != null && shape.size >= 4 && shape[2] > 0) shape[2].toInt() else -1
            var modelWidth = if (shape != null && shape.size >= 4 && shape[3] > 0) shape[3].toInt() else -1
            val actualWidth = if (modelWidth > 0) modelWidth else targetWidth
            val actualHeight = if (modelHeight > 0) modelHeight else targetHeight
            val scaledBase = if (baseBitmap.width != actualWidth || baseBitmap.height != actualHeight) Bitmap.createScaledBitmap(baseBitmap, actualWidth, actualHeight, true) else baseBitmap
            val compositeBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(compositeBitmap)
            // The white fill means transparent pixels in the base become white rather than black
            // in the tensor.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(scaledBase, 0f, 0f, null)
            // Only a scaled copy is recycled; the caller's bitmap is left intact.
            if (scaledBase != baseBitmap) {
                scaledBase.recycle()
            }
            if (lineBitmap != null && !lineBitmap.isRecycled) {
                val scaledLine = if (lineBitmap.width != actualWidth || lineBitmap.height != actualHeight) Bitmap.createScaledBitmap(lineBitmap, actualWidth, actualHeight, true) else lineBitmap
                canvas.drawBitmap(scaledLine, 0f, 0f, null)
                if (scaledLine != lineBitmap) scaledLine.recycle()
            }
            val pixels = IntArray(actualWidth * actualHeight)
            compositeBitmap.getPixels(pixels, 0, actualWidth, 0, 0, actualWidth, actualHeight)
            compositeBitmap.recycle()
            // The layout is planar CHW: every red value first, then every green value, then every
            // blue value, each plane holding height times width floats.
            val tensorBuffer = FloatBuffer.allocate(1 * 3 * actualHeight * actualWidth)
            // ImageNet mean and std are applied to 256x256 models and to files named midas or
            // Depth Anything; other models get plain 0..1 values.
            val needsNormalization = (modelWidth == 256 && modelHeight == 256) || fileName.contains("midas", ignoreCase = true) || isDepthAnything
            val mean = if (needsNormalization) floatArrayOf(0.485f, 0.456f, 0.406f) else floatArrayOf(0.0f, 0.0f, 0.0f)
            val std = if (needsNormalization) floatArrayOf(0.229f, 0.224f, 0.225f) else floatArrayOf(1.0f, 1.0f, 1.0f)
            val plane = actualHeight * actualWidth
            for (i in 0 until plane) {
                // For example, a full red value of 255 becomes (1 - 0.485) / 0.229 ≈ 2.249 when
                // normalized, and 1.0 otherwise.
                val r = (pixels[i] shr 16 and 255) / 255.0f
                tensorBuffer.put(i, (r - mean[0]) / std[0])
            }
            for (i in 0 until plane) {
                val g = (pixels[i] shr 8 and 255) / 255.0f
                tensorBuffer.put(plane + i, (g - mean[1]) / std[1])
            }
            for (i in 0 until plane) {
                val b = (pixels[i] and 255) / 255.0f
                tensorBuffer.put(2 * plane + i, (b - mean[2]) / std[2])
            }

            val inputTensor = OnnxTensor.createTensor(env, tensorBuffer, longArrayOf(1L, 3L, actualHeight.toLong(), actualWidth.toLong()))
            inputTensor.use {
                val result = session.run(mapOf(inputName to inputTensor))
                result.use {
                    if (result.size() == 0) return@withContext null
                    val outTensor = result[0] as? OnnxTensor ?: return@withContext null
                    val depthBuffer = outTensor.floatBuffer
                    val outShape = outTensor.info.shape
                    // A 4D output takes its channels from dimension 1, and a 3D output with a
                    // leading 1 counts as a single channel.
                    val channels = when {
                        outShape.size >= 4 -> outShape[1].toInt()
                        outShape.size == 3 && outShape[0] == 1L -> 1
                        else -> 3
                    }
                    // For 3D output, height and width are dimensions 1 and 2; shorter shapes reuse
                    // the input size.
                    val h = when {
                        outShape.size >= 4 -> outShape[2].toInt()
                        outShape.size >= 3 -> outShape[1].toInt()
                        else -> actualHeight
                    }
                    val w = when {
                        outShape.size >= 4 -> outShape[3].toInt()
                        outShape.size >= 3 -> outShape[2].toInt()
                        else -> actualWidth
                    }
                    val modelPlane = h * w
                    if (channels >= 3) {
                        // Outputs averaging within 0.2..0.8 are taken as encoded in 0..1 and remapped to -1..1
                        var rangeNegative1ToPos1 = true
                        // The range check samples at most the first 1000 values of channels 0 and
                        // 1.
                        val checkSize = minOf(1000, modelPlane)
                        var sum0 = 0.0f
                        var sum1 = 0.0f
                        for (i in 0 until checkSize) {
                            sum0 += depthBuffer.get(i)
                            sum1 += depthBuffer.get(modelPlane + i)
                        }
                        val avg0 = sum0 / checkSize
                        val avg1 = sum1 / checkSize
                        // For example, averages of 0.5 and 0.5 trigger the remap, while an average
                        // of -0.1 keeps the values as they are.
                        if (!(avg0 in 0.2f..0.8f && avg1 in 0.2f..0.8f)) {
                            rangeNegative1ToPos1 = false
                        }
                        val normalMap = FloatArray(modelPlane * 3)
                        var idx = 0
                        for (y in 0 until h) {
                            val yModelPlane = y * w
                            for (x in 0 until w) {
                                val i = yModelPlane + x
                                var nx = depthBuffer.get(i)
                                var ny = depthBuffer.get(modelPlane + i)
                                var nz = depthBuffer.get(2 * modelPlane + i)
                                if (rangeNegative1ToPos1) nx = nx * 2.0f - 1.0f
                                if (rangeNegative1ToPos1) ny = ny * 2.0f - 1.0f
                                // The y component is always negated, so the returned y axis points
                                // opposite to the model's output.
                                ny = -ny
                                if (rangeNegative1ToPos1) {
                                    nz = nz * 2.0f - 1.0f
                                    // In both branches z is clamped to at least 0.05 so every
                                    // normal faces the viewer; for example, a z of -0.3 becomes
                                    // 0.05.
                                    nz = max(nz, 0.05f)
                                } else {
                                    nz = max(nz, 0.05f)
                                }
                                // The length floor prevents division by zero before the vector is
                                // scaled to unit length.
                                val len = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1.0E-4f)
                                normalMap[idx++] = nx / len
                                normalMap[idx++] = ny / len
                                normalMap[idx++] = nz / len
                            }
                        }
                        // The normal result carries an empty depth array, the flag set to true,
                        // and the normals interleaved as x, y, z per pixel in row order.
                        ShadingAssistEngine.RawDepthData(w, h, FloatArray(0), true, normalMap)
                    } else {
                        // Only the first plane is copied, with no rescaling, so depth keeps the
                        // model's own units and range.
                        val depthMap = FloatArray(modelPlane)
                        for (i in 0 until modelPlane) {
                            depthMap[i] = depthBuffer.get(i)
                        }
                        ShadingAssistEngine.RawDepthData(w, h, depthMap, false)
                    }
                }
            }
        }
    }
    catch (e: Throwable) {
        // Catching Throwable also turns errors such as out-of-memory into a logged null result.
        Log.e("ShadingAssistEngine", "estimateRawDepth failed with model: ${modelFile.name}", e)
        null
    }
    finally {
        // The session itself is closed by use; only the options need closing here, and the shared
        // environment is left open.
        options.close()
    }
}
