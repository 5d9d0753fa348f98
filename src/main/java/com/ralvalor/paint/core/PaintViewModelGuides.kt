package com.ralvalor.paint.core

import android.graphics.Matrix
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.SymmetryType
import com.ralvalor.paint.model.Tool

// The drawing guide (grid, isometric, perspective, symmetry): its lines on the canvas
// (CanvasGuidesOverlay) and, in symmetry mode, the mirrored copies every stroke gets.

/** Shows or hides the guide lines on the canvas. */
fun PaintViewModel.toggleDrawingGuideLines() {
    drawingGuideLinesVisible = !drawingGuideLinesVisible
}

/**
 * The guide tools don't take the canvas: the drawing guide opens its panel, symmetry and
 * perspective switch their guide mode on (or off again) and open it too.
 */
internal fun PaintViewModel.applyGuideTool(tool: Tool): Boolean {
    val mode = when (tool) {
        Tool.SYMMETRY -> GuideMode.SYMMETRY
        Tool.PERSPECTIVE -> GuideMode.PERSPECTIVE
        Tool.DRAWING_GUIDE -> drawingGuide.mode
        else -> return false
    }
    drawingGuide = drawingGuide.copy(mode = if (tool != Tool.DRAWING_GUIDE && drawingGuide.mode == mode) GuideMode.OFF else mode)
    drawingGuidePanelOpen = drawingGuide.mode != GuideMode.OFF || tool == Tool.DRAWING_GUIDE
    return true
}

/**
 * The mirrors of the symmetry guide in document pixels: about its axis through its centre, turned
 * by its rotation; vertical mirrors left and right, horizontal top and bottom, quadrant both, and
 * radial repeats the stroke round the centre in eight turns. None when symmetry is off.
 */
internal fun PaintViewModel.symmetryMirrors(): List<Matrix> {
    val g = drawingGuide
    if (g.mode != GuideMode.SYMMETRY) return emptyList()
    val cx = docWidth * g.symmetryCenterX
    val cy = docHeight * g.symmetryCenterY
    fun about(build: Matrix.() -> Unit) = Matrix().apply {
        setTranslate(-cx, -cy)
        postRotate(-g.symmetryRotationDeg)
        build()
        postRotate(g.symmetryRotationDeg)
        postTranslate(cx, cy)
    }
    return when (g.symmetryType) {
        SymmetryType.VERTICAL -> listOf(about { postScale(-1f, 1f) })
        SymmetryType.HORIZONTAL -> listOf(about { postScale(1f, -1f) })
        SymmetryType.QUADRANT -> listOf(about { postScale(-1f, 1f) }, about { postScale(1f, -1f) }, about { postScale(-1f, -1f) })
        SymmetryType.RADIAL -> (1 until 8).map { k -> about { postRotate(k * 45f) } }
    }
}
