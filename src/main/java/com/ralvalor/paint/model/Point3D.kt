/*
 * Plain 3D point with value equality from the data class.
 */
package com.ralvalor.paint.model

data class Point3D(val x: Float, val y: Float, val z: Float)
