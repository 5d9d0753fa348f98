/*
 * Each entry ties a command string to one viewport step, a zoom multiplier or a rotation in
 * degrees, and apply turns the current zoom, rotation and pan into the next transform, or null
 * when locked or any input is non-finite or zoom isn't positive.
 */
package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.sin

enum class CanvasViewportStep(
    val command: String,
    private val factor: Float,
    private val degrees: Float
) {
    ZOOM_IN("view_zoom_in", 1.2f, 0f),
    ZOOM_OUT("view_zoom_out", 1f / 1.2f, 0f),
    ROTATE_CCW("view_rotate_ccw", 1f, -15f),
    ROTATE_CW("view_rotate_cw", 1f, 15f);

    fun apply(
        zoom: Float,
        rotation: Float,
        panX: Float,
        panY: Float,
        locked: Boolean
    ): CanvasViewportTransform? {
        if (
            locked ||
            !zoom.isFinite() ||
            zoom <= 0f ||
            !rotation.isFinite() ||
            !panX.isFinite() ||
            !panY.isFinite()
        ) return null
        // Clamping keeps zoom in 0.02 to 128, so pan scales by the real change: zoom 120 times 1.2
        // is 144, clamped to 128, giving factorScale about 1.067.
        val nextZoom = if (factor == 1f) zoom else
            (zoom * factor).coerceIn(0.02f, 128f)
        val factorScale = nextZoom / zoom
        // Rotate the pan offset by the step angle and scale it with the zoom change
        val radians = Math.toRadians(degrees.toDouble())
        val cosine = cos(radians).toFloat()
        val sine = sin(radians).toFloat()
        val nextPanX = (panX * cosine - panY * sine) * factorScale
        val nextPanY = (panX * sine + panY * cosine) * factorScale
        if (!nextPanX.isFinite() || !nextPanY.isFinite()) return null
        // Kotlin's % keeps the sign, so rotation stays between -360 and 360: 350 plus 15 gives 5.
        val nextRotation = if (degrees == 0f) rotation else
            (rotation % 360f + degrees) % 360f
        return CanvasViewportTransform(nextZoom, nextRotation, nextPanX, nextPanY)
    }

    companion object {
        /**
         * Unknown commands give null.
         */
        fun fromCommand(command: String): CanvasViewportStep? =
            entries.firstOrNull { it.command == command }
    }
}
