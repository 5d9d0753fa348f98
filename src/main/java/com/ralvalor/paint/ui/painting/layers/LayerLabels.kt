package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// What the layer rows share: label colours, the shown name, and the checkerboard under thumbnails.

private val labelColors = listOf(
    Color(0xFFD9776F), Color(0xFFE0A060), Color(0xFFD8C25E), Color(0xFF7FB77E),
    Color(0xFF6FA3D9), Color(0xFF9D85CF), Color(0xFF9E9E9E),
)

/** The colour of label [label] (1 and up; 0 is no label). */
fun layerLabelColor(label: Int): Color = labelColors[(label - 1).mod(labelColors.size)]

/** The name a layer row shows. */
fun layerDisplayName(name: String): String = name

/** A light grey-and-white checkerboard that shows through transparent thumbnail pixels. */
@Composable
fun LightCheckerboard(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val cell = 4.dp.toPx()
        drawRect(Color.White)
        for (row in 0..(size.height / cell).toInt()) {
            for (col in 0..(size.width / cell).toInt()) {
                if ((row + col) % 2 == 1) drawRect(Color(0xFFE6E6E6), Offset(col * cell, row * cell), Size(cell, cell))
            }
        }
    }
}
