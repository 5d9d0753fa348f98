package com.ralvalor.paint.model

/** A node of a polyline, polygon or bezier shape, in document pixels. */
data class ShapeNode(val pos: Point2D)
