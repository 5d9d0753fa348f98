/*
 * Draws one dynamic guide line, and optionally a vanishing-point marker, from a six-float segment
 * into whatever coordinate system the caller has already set on the Canvas. Both public paths end
 * in drawWith, which takes five paints in a fixed order: glow, dashed line, vanishing-point glow,
 * core ring and filled center. draw passes the member paints. drawMasked passes cached copies
 * whose shader combines each paint's opaque color with a mask bitmap, and rebuilds them only when
 * the mask or mode object changes. linePad and vpHalf tell callers how far the strokes reach
 * beyond the raw geometry.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader

/**
 * 动态参考线 + 透视灭点绘制。
 *
 * **本类不管坐标系**：坐标 / 缩放 / 旋转完全由调用方决定。
 * 本类只在已建立的坐标系内画几何。
 *
 * **两条路径**：
 * - [draw]：实色快路径 — 复用成员 Paint。
 * - [drawMasked]：以位图 mask 经 BitmapShader×LinearGradient ComposeShader 着色；mask / mode 不变时复用缓存的 Paint。
 */
class DynamicGuidePainter(density: Float) {

    /**
     * A wide, faint stroke (alpha 70) that is drawn under the dashed line as its halo. Its width
     * sets linePad.
     */
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.5f * density
        color = Color.argb(70, 90, 110, 138)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.4f * density
        color = Color.argb(220, 120, 136, 159)
        // Dashes are 6 dp on and 4 dp off. Phase 0 makes the pattern start at the segment's first
        // point.
        pathEffect = DashPathEffect(floatArrayOf(6f * density, 4f * density), 0f)
    }
    private val vpGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        color = Color.argb(140, 90, 110, 138)
    }
    private val vpCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f * density
        color = Color.argb(255, 120, 136, 159)
    }
    private val vpCenterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    /**
     * Radii of three concentric marker shapes. glowR is the outermost, so vpHalf is derived from
     * it.
     */
    private val glowR = 14f * density
    private val coreR = 7f * density
    private val centerR = 3.5f * density

    /** 线段外扩量：glow 线宽一半 + 2。 */
    val linePad: Float = glowPaint.strokeWidth * 0.5f + 2f
    /** 灭点圈外扩半径：glowR + vpGlow 线宽一半 + 2。 */
    val vpHalf: Float = glowR + vpGlowPaint.strokeWidth * 0.5f + 2f

    /** segment 数组 layout — [s1x, s1y, s2x, s2y, vx, vy] 共 6 floats。调用方据此复用 scratch。 */
    companion object {
        /**
         * Any kind other than KIND_LINE or KIND_LINE_VP, including KIND_NONE, makes both draw
         * paths return without drawing.
         */
        const val KIND_NONE = 0
        const val KIND_LINE = 1
        const val KIND_LINE_VP = 2
        /**
         * offset lets several segments share one array. A line needs offset+3 in bounds, and
         * KIND_LINE_VP needs offset+5.
         */
        const val SEG_SIZE = 6
    }

    /** 实色快路径。复用成员 Paint。 */
    fun draw(canvas: Canvas, kind: Int, seg: FloatArray, offset: Int = 0) {
        drawWith(canvas, kind, seg, offset,
            glowPaint, linePaint, vpGlowPaint, vpCorePaint, vpCenterPaint)
    }

    /**
     * 材质模式 — 把 BitmapShader×LinearGradient ComposeShader 套到每条 Paint 的副本上。
     * mask / mode 同指时复用 maskedPaints。
     */
    private val maskedPaints = arrayOfNulls<Paint>(5)
    /**
     * The index order must match maskedPaints and the parameter order of drawWith, or each paint's
     * shader lands on the wrong shape.
     */
    private val basePaints = arrayOf(glowPaint, linePaint, vpGlowPaint, vpCorePaint, vpCenterPaint)
    /**
     * Cache keys are compared by reference, so a different Bitmap object with identical pixels
     * still causes a rebuild.
     */
    private var maskedFor: Bitmap? = null
    private var maskedMode: PorterDuff.Mode? = null

    fun drawMasked(canvas: Canvas, kind: Int, seg: FloatArray, mask: Bitmap, mode: PorterDuff.Mode, offset: Int = 0) {
        // Checked before the cache test so that non-drawing kinds never rebuild the paints.
        if (kind != KIND_LINE && kind != KIND_LINE_VP) return
        if (mask.isRecycled) return
        if (maskedFor !== mask || maskedMode !== mode) {
            maskedFor = mask
            maskedMode = mode
            val bs = BitmapShader(mask, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            for (i in basePaints.indices) {
                val src = basePaints[i]
                val c = src.color
                // Both ends of the gradient use the same color, so it acts as a uniform opaque
                // color source. Alpha is dropped here because the copied Paint keeps the original
                // color, and Android applies that alpha on top of the shader.
                val solid = Color.rgb(Color.red(c), Color.green(c), Color.blue(c))
                val ls = LinearGradient(0f, 0f, 1f, 0f, solid, solid, Shader.TileMode.CLAMP)
                val m = Paint(src)
                // The gradient is the destination and the mask is the source, so mode decides how
                // the mask shapes the color.
                m.shader = ComposeShader(ls, bs, mode)
                maskedPaints[i] = m
            }
        }
        // All five entries are set, because the first call always rebuilds while maskedFor starts
        // out null.
        val p = maskedPaints
        drawWith(canvas, kind, seg, offset,
            p[0]!!, p[1]!!, p[2]!!, p[3]!!, p[4]!!)
    }

    private fun drawWith(
        canvas: Canvas, kind: Int, seg: FloatArray, offset: Int,
        glowP: Paint, lineP: Paint, vpGlowP: Paint, vpCoreP: Paint, vpCenterP: Paint,
    ) {
        // Repeated here because draw reaches this method without its own kind check.
        if (kind != KIND_LINE && kind != KIND_LINE_VP) return
        val s1x = seg[offset]; val s1y = seg[offset+1]; val s2x = seg[offset+2]; val s2y = seg[offset+3]
        // The glow is drawn first so that the dashed line sits on top of it.
        canvas.drawLine(s1x, s1y, s2x, s2y, glowP)
        canvas.drawLine(s1x, s1y, s2x, s2y, lineP)
        if (kind == KIND_LINE_VP) {
            val vx = seg[offset+4]; val vy = seg[offset+5]
            // The circles go from largest to smallest so that each smaller one paints over the
            // previous one.
            canvas.drawCircle(vx, vy, glowR, vpGlowP)
            canvas.drawCircle(vx, vy, coreR, vpCoreP)
            canvas.drawCircle(vx, vy, centerR, vpCenterP)
        }
    }
}
