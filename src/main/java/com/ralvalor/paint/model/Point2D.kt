/*
 * An immutable 2D float point that gives the Euclidean distance through hypot, and arithmetic
 * operators that each return a new instance.
 */
package com.ralvalor.paint.model

data class Point2D(
    val x: Float,
    val y: Float
) {
    fun distanceTo(other: Point2D): Float {
        val dx = x - other.x
        val dy = y - other.y
        return kotlin.math.hypot(dx, dy)
    }
    operator fun plus(other: Point2D): Point2D = Point2D(x + other.x, y + other.y)
    operator fun minus(other: Point2D): Point2D = Point2D(x - other.x, y - other.y)
    operator fun times(scalar: Float): Point2D = Point2D(x * scalar, y * scalar)
    /**
     * Dividing by zero follows float rules and yields infinity or NaN instead of throwing.
     */
    operator fun div(scalar: Float): Point2D = Point2D(x / scalar, y / scalar)
}
