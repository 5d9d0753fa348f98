package com.ralvalor.paint.ui.painting.canvas

/**
 * 动态参考线 floats 快照 — 单写者 + 多 reader 的 seqlock。
 *
 * 协议：单写者递增 `seq` 到奇数 → 写 kind + seg[] → 递增到偶数；reader 读到偶数 v1 后复制 kind 与 seg，
 * 再比较 seq == v1 即一致快照，最多重试 3 次。
 */
internal class DynamicGuideSnapshot {
    @Volatile
    private var seq: Int = 0
    private var kind: Int = DynamicGuidePainter.KIND_NONE
    private val seg = FloatArray(DynamicGuidePainter.SEG_SIZE)

    /** 写动态参考线 kind 与 floats segment；仅线类 kind 复制 seg。 */
    fun write(newKind: Int, src: FloatArray) {
        // These are plain increments on a volatile field, so only one thread may ever call write
        // or clear.
        seq++  // even → odd（写进行中信号）
        kind = newKind
        if (newKind == DynamicGuidePainter.KIND_LINE || newKind == DynamicGuidePainter.KIND_LINE_VP) {
            // src needs SEG_SIZE floats. Other kinds leave the previous seg in place.
            for (i in 0 until DynamicGuidePainter.SEG_SIZE) seg[i] = src[i]
        }
        seq++  // odd → even（写完成信号）
    }

    /** 清空为 KIND_NONE — 快照 kind 单点置零；seg 数据不动。 */
    fun clear() {
        seq++
        kind = DynamicGuidePainter.KIND_NONE
        seq++
    }

    /**
     * 读一致快照到 [out]（caller 复用 scratch，0 alloc）。返回 kind：
     * - 一致：返 kind 且 [out] 已写 seg[]
     * - 3 次重试仍不一致：返 KIND_NONE
     */
    fun read(out: FloatArray): Int {
        repeat(3) {
            val v1 = seq
            if ((v1 and 1) != 0) return@repeat   // odd → 写进行中，重试
            val k = kind
            // out is written even on a failed attempt, so its contents mean nothing when KIND_NONE
            // is returned.
            for (i in 0 until DynamicGuidePainter.SEG_SIZE) out[i] = seg[i]
            if (seq == v1) return k
        }
        return DynamicGuidePainter.KIND_NONE
    }
}
