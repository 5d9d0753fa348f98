package com.ralvalor.paint.model

/** Whether a shape is outlined or filled; [id] is the stored form. */
enum class ShapeFillMode(val id: Int) { STROKE(0), FILL(1) }
