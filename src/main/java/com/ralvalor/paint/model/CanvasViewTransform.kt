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
