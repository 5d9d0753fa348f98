package com.ralvalor.paint.ui.painting.brush

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class BrushCardAlpha(private val isDraggingThis: Boolean) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Only the card being dragged fades to 25% opacity. Other cards keep their alpha.
        if (isDraggingThis) {
            graphicsLayer.alpha = 0.25f
        }
    }
}

/** The grid card's layer: dimmed while it is dragged. */
internal fun PresetCardGraphics(isDragging: Boolean) = BrushCardAlpha(isDragging)
