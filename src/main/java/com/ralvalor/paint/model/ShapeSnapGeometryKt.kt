/*
 * Finds the axis-aligned bounding box of a point list in one pass over the points.
 */
@file:JvmName("ShapeSnapGeometryKt")

package com.ralvalor.paint.model

/** Axis-aligned bounds of [points]; returns [minX, minY, maxX, maxY]. */
fun boundsOf(points: List<Point2D>): FloatArray {
    // Sentinels start inverted, so an empty list returns minimums of MAX_VALUE above maximums of
    // -MAX_VALUE.
    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
    for (p in points) {
        if (p.x < minX) minX = p.x
        if (p.x > maxX) maxX = p.x
        if (p.y < minY) minY = p.y
        if (p.y > maxY) maxY = p.y
    }
    return floatArrayOf(minX, minY, maxX, maxY)
}
