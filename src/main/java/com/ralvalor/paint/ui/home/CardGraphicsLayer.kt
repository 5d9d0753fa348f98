/*
 * Applies a card's entry values and two live scale states to a graphics layer. The press and
 * select states are read each time the layer block runs.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class CardGraphicsLayer(
    private val progress: Float,
    private val itemScale: Float,
    private val itemOffsetY: Float,
    private val itemRotation: Float,
    private val cardPressScaleState: State<Float>,
    private val cardSelectScaleState: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.apply {
            alpha = progress.coerceIn(0f, 1f)
            // The three factors multiply, so an entry scale of 0.9 and a press scale of 0.95 give
            // 0.855 on both axes.
            val combinedScale = itemScale * cardPressScaleState.value * cardSelectScaleState.value
            scaleX = combinedScale
            scaleY = combinedScale
            // itemOffsetY is taken as dp and converted to pixels with the layer's own density.
            translationY = itemOffsetY.dp.toPx()
            rotationZ = itemRotation
        }
    }
}
