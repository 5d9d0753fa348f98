package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/** Projects world points through the 3D perspective guide's camera onto a w×h area centred at 0. */
object Perspective3DMath {
    /** A projected point and its depth in front of the camera. */
    data class Projected(val x: Float, val y: Float, val camZ: Float)

    /**
     * The world is turned by yaw (about y), pitch (about x) and roll (about z), then seen from
     * [cameraDist] along -z; null when the point is at or behind the camera.
     */
    fun projectWithDepth(
        x: Float, y: Float, z: Float,
        yawDeg: Float, pitchDeg: Float, rollDeg: Float, fovDeg: Float,
        cameraDist: Float, w: Float, h: Float,
    ): Projected? {
        val ya = Math.toRadians(yawDeg.toDouble()); val pa = Math.toRadians(pitchDeg.toDouble()); val ra = Math.toRadians(rollDeg.toDouble())
        val x1 = x * cos(ya) + z * sin(ya); val z1 = -x * sin(ya) + z * cos(ya)
        val y2 = y * cos(pa) - z1 * sin(pa); val z2 = y * sin(pa) + z1 * cos(pa)
        val x3 = x1 * cos(ra) - y2 * sin(ra); val y3 = x1 * sin(ra) + y2 * cos(ra)
        val camZ = (cameraDist + z2).toFloat()
        if (camZ <= 0.05f) return null
        val f = (minOf(w, h) / 2f) / tan(Math.toRadians(fovDeg.coerceIn(10f, 150f) / 2.0)).toFloat()
        return Projected((x3 * f / camZ).toFloat(), (-y3 * f / camZ).toFloat(), camZ)
    }

    fun project(
        x: Float, y: Float, z: Float,
        yawDeg: Float, pitchDeg: Float, rollDeg: Float, fovDeg: Float,
        cameraDist: Float, w: Float, h: Float,
    ): Point2D? = projectWithDepth(x, y, z, yawDeg, pitchDeg, rollDeg, fovDeg, cameraDist, w, h)?.let { Point2D(it.x, it.y) }
}
