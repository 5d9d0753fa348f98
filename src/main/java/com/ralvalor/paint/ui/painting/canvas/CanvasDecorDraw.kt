package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Selection outline decorations painted on the canvas overlay. */
object CanvasDecorDraw {

    /** Animated marching-ants for the active selection. White dashes are offset by half a
     *  period from the black ones so the outline is visible against any background. */
    fun DrawScope.drawSelectionAnts(outlinePath: Path, scale: Float, animFraction: Float) {
        // Widths and dash lengths are divided by scale, so the outline keeps the same on-screen
        // size under a zoomed transform. At scale 2, a 1 dp line becomes 0.5 dp in canvas space.
        val whiteStroke = 1f.dp.toPx()  / scale
        val blackStroke = 1.4f.dp.toPx() / scale
        val dash        = 3.5f.dp.toPx() / scale
        val period      = dash * 2
        // Each dash and each gap are one dash long. As animFraction goes from 0 to 1, the pattern
        // shifts by one full period, which is what makes the ants march.
        val offset      = period * animFraction
        drawPath(
            outlinePath, Color.Black.copy(alpha = 0.85f),
            style = Stroke(width = blackStroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), offset))
        )
        // White is drawn second and thinner, so a black rim stays visible along both edges of each
        // white dash.
        drawPath(
            outlinePath, Color.White,
            style = Stroke(width = whiteStroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash), offset + dash))
        )
    }

    /** Static solid black outline of the selection path. */
    fun DrawScope.drawSelectionAntsMask(outlinePath: Path, scale: Float) {
        val blackStroke = 1.4f.dp.toPx() / scale
        drawPath(
            outlinePath, Color.Black,
            style = Stroke(width = blackStroke)
        )
    }
}
