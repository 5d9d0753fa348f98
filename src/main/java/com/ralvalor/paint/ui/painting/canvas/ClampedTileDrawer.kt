package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

/** Draws tile bitmaps. With [filter] on a hardware-accelerated canvas, each tile is drawn
 *  through a cached CLAMP [BitmapShader], rebuilt when the bitmap or its generation changes. */
class ClampedTileDrawer {
    private val shaderPaint = Paint().apply {
        isFilterBitmap = true; isAntiAlias = false; isDither = false
    }
    private val filterPaint = Paint().apply {
        isFilterBitmap = true; isAntiAlias = false; isDither = false
    }
    private val rawPaint = Paint().apply {
        isFilterBitmap = false; isAntiAlias = false; isDither = false
    }
    private val matrix = Matrix()
    /**
     * Per-tile caches indexed by tile index. All three arrays are always replaced together, so
     * they stay the same length.
     */
    private var shaders = arrayOfNulls<BitmapShader>(0)
    private var bound = arrayOfNulls<Bitmap>(0)
    private var genIds = IntArray(0)

    fun draw(
        canvas: Canvas,
        index: Int,
        tileCount: Int,
        bitmap: Bitmap,
        left: Float,
        top: Float,
        filter: Boolean
    ) {
        // An out-of-range index or a recycled bitmap draws nothing.
        if (index < 0 || index >= tileCount || bitmap.isRecycled) return
        if (!filter) {
            canvas.drawBitmap(bitmap, left, top, rawPaint)
            return
        }
        // The cached-shader path is only used on hardware canvases. Software canvases draw the
        // bitmap directly with filtering.
        if (!canvas.isHardwareAccelerated) {
            canvas.drawBitmap(bitmap, left, top, filterPaint)
            return
        }
        // A change in tile count drops every cached shader. A generation of -1 forces a rebuild on
        // first use.
        if (shaders.size != tileCount) {
            shaders = arrayOfNulls(tileCount)
            bound = arrayOfNulls(tileCount)
            genIds = IntArray(tileCount) { -1 }
        }
        val gen = bitmap.generationId
        var shader = shaders[index]
        // Rebuild when the slot holds a different bitmap instance, or when the same bitmap's
        // generationId changed because its pixels were modified.
        if (shader == null || bound[index] !== bitmap || genIds[index] != gen) {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shaders[index] = shader
            bound[index] = bitmap
            genIds[index] = gen
        }
        // The shader samples in canvas space, so its local matrix moves the bitmap origin to
        // (left, top). CLAMP repeats edge pixels rather than blending past the tile edge.
        matrix.setTranslate(left, top)
        shader.setLocalMatrix(matrix)
        shaderPaint.shader = shader
        canvas.drawRect(left, top, left + bitmap.width, top + bitmap.height, shaderPaint)
    }

    fun clear() {
        if (shaders.isEmpty()) return
        shaders = arrayOfNulls(0)
        bound = arrayOfNulls(0)
        genIds = IntArray(0)
    }
}
