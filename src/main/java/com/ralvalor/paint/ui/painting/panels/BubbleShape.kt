/*
 * Builds the outline of a rounded bubble with a triangular arrow on its bottom edge (DOWN) or its
 * top edge (UP). The arrow's height is taken out of the size, not added to it, so the body is h -
 * arrowHeight tall. The path runs clockwise, and quadratic curves form the rounded corners. The
 * arrow's base is kept between the corner curves and its tip inside the base, so an arrow offset
 * near an edge still yields a valid outline.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class BubbleShape(
    private val cornerRadius: Dp = 12.dp,
    private val arrowWidth: Dp = 12.dp,
    private val arrowHeight: Dp = 6.dp,
    /** 箭头相对于气泡左边界的 X 坐标（像素）。null 表示居中 */
    private val arrowOffsetXPx: Float? = null,
    private val direction: ArrowDirection = ArrowDirection.DOWN,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { cornerRadius.toPx() }
        val aw = with(density) { arrowWidth.toPx() }
        val ah = with(density) { arrowHeight.toPx() }
        val w = size.width
        val h = size.height
        // A null offset centres the arrow; otherwise the offset is in pixels from the bubble's
        // left edge.
        val arrowCenter = arrowOffsetXPx ?: (w / 2f)

        val path = Path()
        when (direction) {
            ArrowDirection.DOWN -> {
                val bodyBottom = h - ah
                // The base is kept between r and w - r - aw so it never cuts into a corner; the
                // upper bound is raised to r when the bubble is narrower than 2r + aw. Example: w
                // 100, r 12, aw 12, centre 5 gives a left of 12 and a right of 24.
                val arrowLeft = (arrowCenter - aw / 2).coerceIn(r, (w - r - aw).coerceAtLeast(r))
                val arrowRight = arrowLeft + aw
                // The tip stays within the base, so with centre 5 it sits at 12 and the arrow
                // leans instead of leaving the body.
                val arrowX = arrowCenter.coerceIn(arrowLeft, arrowRight)

                path.moveTo(r, 0f)
                path.lineTo(w - r, 0f)
                path.quadraticTo(w, 0f, w, r)
                path.lineTo(w, bodyBottom - r)
                path.quadraticTo(w, bodyBottom, w - r, bodyBottom)
                path.lineTo(arrowRight, bodyBottom)
                path.lineTo(arrowX, h)
                path.lineTo(arrowLeft, bodyBottom)
                path.lineTo(r, bodyBottom)
                path.quadraticTo(0f, bodyBottom, 0f, bodyBottom - r)
                path.lineTo(0f, r)
                path.quadraticTo(0f, 0f, r, 0f)
                path.close()
            }

            ArrowDirection.UP -> {
                val arrowLeft = (arrowCenter - aw / 2).coerceIn(r, (w - r - aw).coerceAtLeast(r))
                val arrowRight = arrowLeft + aw
                val arrowX = arrowCenter.coerceIn(arrowLeft, arrowRight)
                val bodyTop = ah

                // The path starts just after the top-left corner so the arrow is drawn into the
                // top edge before the corners follow clockwise.
                path.moveTo(r, bodyTop)
                path.lineTo(arrowLeft, bodyTop)
                path.lineTo(arrowX, 0f)
                path.lineTo(arrowRight, bodyTop)
                path.lineTo(w - r, bodyTop)
                path.quadraticTo(w, bodyTop, w, bodyTop + r)
                path.lineTo(w, h - r)
                path.quadraticTo(w, h, w - r, h)
                path.lineTo(r, h)
                path.quadraticTo(0f, h, 0f, h - r)
                path.lineTo(0f, bodyTop + r)
                path.quadraticTo(0f, bodyTop, r, bodyTop)
                path.close()
            }
        }

        return Outline.Generic(path)
    }
}
