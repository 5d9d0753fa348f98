package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.HoleMaskGrid

/**
 * Where the canvas decor (pixel grid, guides, selection outline) covers the screen, so front-buffer
 * ink leaves it uncovered: [bitmap] (ALPHA_8, view-sized, null when nothing is covered) and its
 * cell [grid], built for [pose] on a [viewW] x [viewH] view as build generation [gen].
 */
class HoleMask(
    val bitmap: Bitmap?,
    val grid: HoleMaskGrid,
    val pose: CanvasPose,
    val viewW: Int,
    val viewH: Int,
    val gen: Int,
)
