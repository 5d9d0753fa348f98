/*
 * Models a rectangle rotated about its center by angleRad and maps points between world space and
 * a normalized local box. corners and fromUnitBox rotate local offsets by the angle and add the
 * center, while toUnitBox subtracts the center and applies the opposite rotation.
 */
package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.sin

data class RotatedFrame(
    val center: Point2D,
    val halfWidth: Float,
    val halfHeight: Float,
    val angleRad: Float
) {
    fun isValid(): Boolean {
        // Both half sizes must exceed 1e-4, so toUnitBox never divides by zero; invalid() fails
        // this check.
        return halfWidth > 1e-4f &&
            halfHeight > 1e-4f &&
            center.x.isFinite() &&
            center.y.isFinite() &&
            halfWidth.isFinite() &&
            halfHeight.isFinite() &&
            angleRad.isFinite()
    }

    fun corners(): List<Point2D> {
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        // Corners come in order around the box, starting at local (-halfWidth, -halfHeight).
        return listOf(
            Point2D(-halfWidth, -halfHeight),
            Point2D(halfWidth, -halfHeight),
            Point2D(halfWidth, halfHeight),
            Point2D(-halfWidth, halfHeight)
        ).map {
            Point2D(
                center.x + (it.x * cosA) - (it.y * sinA),
                center.y + (it.x * sinA) + (it.y * cosA)
            )
        }
    }

    // Maps a world point into the frame's local box, where (0,0)..(1,1) spans the frame.
    fun toUnitBox(p: Point2D): Point2D {
        val dx = p.x - center.x
        val dy = p.y - center.y
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        // Rotates by the negative angle, undoing the rotation that corners applies.
        val localX = (dx * cosA) + (dy * sinA)
        val localY = (-dx * sinA) + (dy * cosA)
        // With halfWidth 5, localX -5 maps to 0 and 5 maps to 1; points outside the frame fall
        // outside 0..1.
        return Point2D(
            ((localX + halfWidth) / (2f * halfWidth)),
            ((localY + halfHeight) / (2f * halfHeight))
        )
    }

    // Inverse of toUnitBox: maps local unit-box coordinates back to world space.
    fun fromUnitBox(p: Point2D): Point2D {
        val localX = (p.x * 2f * halfWidth) - halfWidth
        val localY = (p.y * 2f * halfHeight) - halfHeight
        val cosA = cos(angleRad)
        val sinA = sin(angleRad)
        return Point2D(
            center.x + (localX * cosA) - (localY * sinA),
            center.y + (localX * sinA) + (localY * cosA)
        )
    }

    companion object {
        fun invalid(): RotatedFrame = RotatedFrame(Point2D(0f, 0f), 0f, 0f, 0f)
    }
}
