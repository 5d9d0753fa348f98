/*
 * Dims the dragged item to quarter opacity inside a graphics layer; itemGraphics builds the
 * handler and applies it to its receiver at once.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DraggingItemGraphicsLayer(
    private val isDraggingThis: Boolean,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        if (isDraggingThis) {
            layer.alpha = 0.25f
        }
    }
}

internal fun GraphicsLayerScope.itemGraphics(isDraggingThis: Boolean) = DraggingItemGraphicsLayer(isDraggingThis)(this)
