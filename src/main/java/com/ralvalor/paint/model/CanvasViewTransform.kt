package com.ralvalor.paint.model

import kotlin.math.cos
import kotlin.math.sin

/**
 * 传上一次 flip 后，把已有的 view 平移 (Tx, Ty) 镜像到翻转后坐标系的 (Tx', Ty')。
 * 翻转 = R(θ) · S(sx, sy) · R(−θ)，θ 为当前旋转角（度）。
 *   sx, sy: flipX / flipY → -1f，否则 +1f。
 *
 * 算出来 (Tx', Ty') = (a·Tx + b·Ty, c·Tx + d·Ty)：
 *   a = (sx + sy) / 2 + (sx − sy) / 2 · cos(2θ)
 *   b = (sx − sy) / 2 · sin(2θ)
 *   c = (sx − sy) / 2 · sin(2θ)
 *   d = (sx + sy) / 2 − (sx − sy) / 2 · cos(2θ)
 *
 * 查表记录（对比方程解):
 *   - 仅 V flip  θ=0:  (Tx, −Ty)
 *   - 仅 H flip  θ=0:  (−Tx, Ty)
 *   - H+V flip 任意 θ: (−Tx, −Ty)
 *
 * 输出 [out] 长度必须 >= 2，依次写入 Tx'、Ty'。
 */
fun viewFlipMirroredPan(
    panX: Float,
    panY: Float,
    rotationDeg: Float,
    flipX: Boolean,
    flipY: Boolean,
    out: FloatArray,
) {
    val sx = if (flipX) -1f else 1f
    val sy = if (flipY) -1f else 1f
    // The angle is doubled because the mirrored pan depends on cos(2θ) and sin(2θ).
    val rad = Math.toRadians(2.0 * rotationDeg.toDouble())
    val cos2 = cos(rad).toFloat()
    val sin2 = sin(rad).toFloat()
    val sum = (sx + sy) * 0.5f
    val diff = (sx - sy) * 0.5f
    // When sx equals sy, diff is zero and rotation drops out. With flipX only at θ=90, (Tx, Ty)
    // becomes (Tx, −Ty).
    out[0] = (sum + diff * cos2) * panX + diff * sin2 * panY
    out[1] = diff * sin2 * panX + (sum - diff * cos2) * panY
}

/**
 * The canvas view's mapping between screen and document pixels (the same steps as the canvas
 * widget: centre plus pan, rotation, zoom × fit scale, flip, bitmap to document size).
 */
class CanvasViewTransform {
    private var vw = 0; private var vh = 0
    private var panX = 0f; private var panY = 0f
    private var scale = 1f; private var rotationDeg = 0f
    private var bmpW = 1; private var bmpH = 1; private var docW = 1; private var docH = 1
    private var flipX = false; private var flipY = false

    fun update(
        viewportW: Int, viewportH: Int, panX: Float, panY: Float, zoom: Float, fitScale: Float,
        rotation: Float, renderW: Int, renderH: Int, docWidth: Int, docHeight: Int, flipX: Boolean, flipY: Boolean,
    ) {
        vw = viewportW; vh = viewportH; this.panX = panX; this.panY = panY
        scale = (zoom * fitScale).coerceAtLeast(0.001f); rotationDeg = rotation
        bmpW = maxOf(1, renderW); bmpH = maxOf(1, renderH); docW = maxOf(1, docWidth); docH = maxOf(1, docHeight)
        this.flipX = flipX; this.flipY = flipY
    }

    fun screenToDoc(x: Float, y: Float, out: FloatArray) {
        val dx = x - (vw / 2f + panX); val dy = y - (vh / 2f + panY)
        val r = Math.toRadians(-rotationDeg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        val ux = (dx * c - dy * s) / scale * (if (flipX) -1f else 1f)
        val uy = (dx * s + dy * c) / scale * (if (flipY) -1f else 1f)
        out[0] = (ux + bmpW / 2f) * docW / bmpW
        out[1] = (uy + bmpH / 2f) * docH / bmpH
    }

    fun docToScreen(x: Float, y: Float, out: FloatArray) {
        val ux = (x * bmpW / docW - bmpW / 2f) * (if (flipX) -1f else 1f) * scale
        val uy = (y * bmpH / docH - bmpH / 2f) * (if (flipY) -1f else 1f) * scale
        val r = Math.toRadians(rotationDeg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        out[0] = ux * c - uy * s + vw / 2f + panX
        out[1] = ux * s + uy * c + vh / 2f + panY
    }
}
