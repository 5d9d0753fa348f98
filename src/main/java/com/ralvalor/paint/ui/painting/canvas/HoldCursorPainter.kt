/*
 * Draws the hold cursor at a main point and at each symmetry copy, in a style picked by number.
 * Style 1 is a crosshair with 7dp arms, style 2 a small filled dot, and any other value a ring of
 * radius r; style 5 adds a 4.5dp crosshair inside the ring. Each shape is drawn twice, first with
 * a wider black paint and then a thinner white one, so it stays visible on light and dark ink.
 * half gives the half-size of one cursor's bounding square, and the companion bounds joins those
 * squares into integer pixel bounds, which the overlay uses to test the cursor against a hole
 * mask.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

class HoldCursorPainter(private val density: Float) {

    /**
     * The half-size never drops below 7dp, covering the 7dp crosshair arms, plus 2px for the
     * outline stroke; e.g. density 3 and r 5 gives max(5, 21) + 2 = 23.
     */
    fun half(r: Float) = max(r, 7f * density) + 2f

    fun drawAll(
        canvas: Canvas,
        x: Float,
        y: Float,
        r: Float,
        style: Int,
        symX: FloatArray,
        symY: FloatArray,
        symCount: Int,
    ) {
        // A zero or negative radius draws nothing, even for styles that ignore r.
        if (r <= 0f) return
        drawSingle(canvas, x, y, r, style)
        for (i in 0 until symCount) drawSingle(canvas, symX[i], symY[i], r, style)
    }

    fun drawSingle(canvas: Canvas, x: Float, y: Float, r: Float, cursorStyle: Int) {
        // Non-finite points are skipped, so symmetry slots holding NaN draw nothing.
        if (!x.isFinite() || !y.isFinite()) return
        val d = density
        when (cursorStyle) {
            1 -> {
                val arm = 7f * d
                canvas.drawLine(x - arm, y, x + arm, y, black)
                canvas.drawLine(x, y - arm, x, y + arm, black)
                canvas.drawLine(x - arm, y, x + arm, y, white)
                canvas.drawLine(x, y - arm, x, y + arm, white)
            }
            2 -> {
                canvas.drawCircle(x, y, 3f * d, fillBlack)
                canvas.drawCircle(x, y, 1.8f * d, fillWhite)
            }
            else -> {
                // The black ring is 0.8px larger, so it rims the white one.
                canvas.drawCircle(x, y, r + 0.8f, black)
                canvas.drawCircle(x, y, r, white)
                if (cursorStyle == 5) {
                    val arm = 4.5f * d
                    canvas.drawLine(x - arm, y, x + arm, y, black)
                    canvas.drawLine(x, y - arm, x, y + arm, black)
                    canvas.drawLine(x - arm, y, x + arm, y, white)
                    canvas.drawLine(x, y - arm, x, y + arm, white)
                }
            }
        }
    }

    private val black = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.2f; color = Color.BLACK
    }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.2f; color = Color.WHITE
    }
    private val fillBlack = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val fillWhite = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    companion object {
        // Union of the cursor squares around the main and symmetry points; false when none is finite.
        fun bounds(
            x: Float,
            y: Float,
            half: Float,
            symX: FloatArray,
            symY: FloatArray,
            symCount: Int,
            out: IntArray,
        ): Boolean {
            var left = Float.MAX_VALUE
            var top = Float.MAX_VALUE
            var right = -Float.MAX_VALUE
            var bottom = -Float.MAX_VALUE
            if (x.isFinite() && y.isFinite()) {
                left = x - half; top = y - half; right = x + half; bottom = y + half
            }
            for (i in 0 until symCount) {
                val cx = symX[i]; val cy = symY[i]
                if (!cx.isFinite() || !cy.isFinite()) continue
                if (cx - half < left) left = cx - half
                if (cy - half < top) top = cy - half
                if (cx + half > right) right = cx + half
                if (cy + half > bottom) bottom = cy + half
            }
            if (left > right) return false
            // floor and ceil round outward, so the integer box fully contains the squares.
            out[0] = floor(left).toInt(); out[1] = floor(top).toInt()
            out[2] = ceil(right).toInt(); out[3] = ceil(bottom).toInt()
            return true
        }
    }
}
