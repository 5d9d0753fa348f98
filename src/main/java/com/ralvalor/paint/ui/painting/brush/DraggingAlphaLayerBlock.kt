/*
 * Builds a graphics-layer block that fades a category item to 25% opacity while it is the one
 * being dragged; otherwise the block leaves the layer's alpha untouched.
 */
package com.ralvalor.paint.ui.painting.brush

import androidx.compose.ui.graphics.GraphicsLayerScope

private class DraggingAlphaLayerBlock(
    private val isDraggingThis: Boolean,
) : (GraphicsLayerScope) -> Unit {
    // 拖动时原项以半透明显示
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isDraggingThis) {
            graphicsLayer.alpha = 0.25f
        }
    }
}

internal fun categoryDragAlpha(isDraggingThis: Boolean): (androidx.compose.ui.graphics.GraphicsLayerScope) -> Unit =
    DraggingAlphaLayerBlock(isDraggingThis)
