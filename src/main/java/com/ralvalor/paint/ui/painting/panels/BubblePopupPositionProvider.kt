/*
 * Places a popup centred horizontally on its anchor. It goes above the anchor when that leaves at
 * least marginPx of space, and below it otherwise. Each calculation reports the arrow's x
 * (measured from the popup's left edge) and its direction through onCalculated, so a shape can aim
 * its arrow at the anchor.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

class BubblePopupPositionProvider(
    private val verticalGapPx: Int = 8,
    private val marginPx: Int = 16,
    /** 回传箭头相对弹窗左边界的 X 坐标与箭头方向 */
    private val onCalculated: (arrowX: Float, direction: ArrowDirection) -> Unit = { _, _ -> },
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val anchorCenterX = anchorBounds.left + anchorBounds.width / 2
        // The upper bound is raised to at least marginPx so coerceIn never gets an empty range
        // when the popup is wider than the window minus both margins.
        val x = (anchorCenterX - popupContentSize.width / 2).coerceIn(
            marginPx,
            (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx),
        )
        // Example: anchor centre 50, popup width 200, margin 16 gives x = 16 and arrowX = 34.
        val arrowX = (anchorCenterX - x).toFloat()
        val spaceAbove = anchorBounds.top - popupContentSize.height - verticalGapPx
        val (y, direction) = if (spaceAbove >= marginPx) {
            spaceAbove to ArrowDirection.DOWN
        } else {
            val spaceBelow = anchorBounds.bottom + verticalGapPx
            // The below position is capped so the popup's bottom stays marginPx inside the window.
            spaceBelow.coerceAtMost(windowSize.height - popupContentSize.height - marginPx) to ArrowDirection.UP
        }
        onCalculated(arrowX, direction)
        return IntOffset(x, y)
    }
}
