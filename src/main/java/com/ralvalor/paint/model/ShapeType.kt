package com.ralvalor.paint.model

/** Shapes of the shape tool; the last three are built from nodes. */
enum class ShapeType { LINE, RECT, ROUNDED_RECT, ELLIPSE, REGULAR_POLYGON, STAR, POLYLINE, POLYGON, BEZIER }
