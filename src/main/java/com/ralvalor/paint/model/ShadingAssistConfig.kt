/*
 * Immutable shading settings, grouped as light angles, cel or smooth mode thresholds, shadow, edge
 * profile, an optional reference layer and acceleration options. computeLightVector turns the two
 * light angles into a unit direction vector.
 */
package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.sin

data class ShadingAssistConfig(
    val lightAzimuthDeg: Float = 135f,
    val lightElevationDeg: Float = 55f,

    // Shading mode & Cel
    val mode: ShadingMode = ShadingMode.CEL,
    val celSteps: CelSteps = CelSteps.ONE_STEP,
    val threshold1: Float = 0.5f,
    val threshold2: Float = 0.3f,
    val softness: Float = 0.05f,

    // Shadow
    val shadowColor: Long = 0xFF6E4D5A,
    val shadowOpacity: Float = 0.6f,
    val lineArtOcclusion: Boolean = false,
    val lineCastDistance: Float = 10f,
    val lineCastIntensity: Float = 0.35f,

    // Volume & edge profile
    val volumeSmoothness: Float = 30f,
    val colorEdgeSnapping: Boolean = true,
    val colorEdgeSnapTolerance: Float = 0.5f,
    val morphologicalSmoothRadius: Int = 2,
    val ambientOcclusionIntensity: Float = 0.15f,

    // Reference
    val referenceLineLayerId: Int? = null,

    // Acceleration
    val useAiModel: Boolean = true,
    val downsampleTargetSize: Int = 1024,
) {
    /** Convert light angles to a normalized 3D direction vector */
    fun computeLightVector(): FloatArray {
        val azRad = Math.toRadians(lightAzimuthDeg.toDouble())
        // Elevation is clamped to 30–85 degrees, so 90 becomes 85 and 10 becomes 30, and the light
        // is never flat or straight overhead.
        val elevRadRaw = Math.toRadians(lightElevationDeg.coerceIn(30f, 85f).toDouble())
        val cosElev = cos(elevRadRaw)
        val x = (cosElev * cos(azRad)).toFloat()
        // Y is negated, so with the default 135 and 55 degrees the result is about x = -0.41, y =
        // -0.41, z = 0.82.
        val y = -(cosElev * sin(azRad)).toFloat()
        val z = sin(elevRadRaw).toFloat()
        val len = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        // Falls back to straight up when the length is near zero.
        return if (len > 1e-6f) floatArrayOf(x / len, y / len, z / len)
        else floatArrayOf(0f, 0f, 1f)
    }
}
