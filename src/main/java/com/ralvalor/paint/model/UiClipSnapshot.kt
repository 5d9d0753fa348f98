/*
 * Keeps a set of rectangles packed as left, top, right and bottom floats, with optional
 * per-rectangle slot ordinals. Instances come from copyOf, which copies the rectangles, or
 * fromOwned, which keeps the caller's array as is. Both return the shared EMPTY when there are no
 * rectangles. Callers can hit-test a point or a rectangle against the set. They can also merge the
 * rounded overlaps with an integer rectangle into caller-supplied bounds. Equality compares
 * coordinates and compares ordinals only when both sides carry them.
 */
package com.ralvalor.paint.model

/** 保持するUI矩形の集合。[flat] に LTRB を4要素ずつ並べて持つ。 */
class UiClipSnapshot private constructor(
    private val flat: FloatArray,
    val count: Int,
    /** 矩形ごとの slot ordinal。null は未取得。 */
    private val slotOrdinals: IntArray? = null,
) {
    /**
     * flat may be longer than count * 4, and any floats beyond the first count rectangles are
     * ignored by every method here.
     */
    init {
        require(count >= 0) { "count must be >= 0" }
        require(flat.size >= count * 4) { "flat too small: ${flat.size} < ${count * 4}" }
        if (slotOrdinals != null) require(slotOrdinals.size >= count) { "slotOrdinals too small: ${slotOrdinals.size} < $count" }
    }

    val isEmpty: Boolean get() = count == 0

    /** index 番目の矩形の slot ordinal。範囲外または未取得なら -1。 */
    fun slotOrdinal(index: Int): Int =
        if (index !in 0 until count) -1 else (slotOrdinals?.get(index) ?: -1)

    /**
     * Edges are inclusive, so a rectangle that only touches a clip edge counts, unlike in
     * accumulateIntersection. For example, clip [0,0,10,10] with l = 10 returns true.
     */
    fun intersects(l: Float, t: Float, r: Float, b: Float): Boolean {
        for (i in 0 until count * 4 step 4) {
            if (r >= flat[i] && l <= flat[i + 2] && b >= flat[i + 1] && t <= flat[i + 3]) return true
        }
        return false
    }

    /**
     * 矩形 [l, t, r, b] と各クリップ矩形の交差を整数ピクセルへ外向きに丸め、その union を outBounds に積算する。
     * 戻り値は交差矩形が1つでも発生したか。
     * outBounds は [left, top, right, bottom] で、呼び出し側は事前に開始値へ初期化する。
     */
    fun accumulateIntersection(
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        outBounds: IntArray,
    ): Boolean {
        require(outBounds.size >= 4) { "outBounds must hold 4 ints" }
        val fl = l.toFloat(); val ft = t.toFloat()
        val fr = r.toFloat(); val fb = b.toFloat()
        var any = false
        for (i in 0 until count * 4 step 4) {
            val clipL = flat[i]; val clipT = flat[i + 1]
            val clipR = flat[i + 2]; val clipB = flat[i + 3]
            // 辺が接するだけの矩形は交差に含めない
            if (fr > clipL && fl < clipR && fb > clipT && ft < clipB) {
                // Clip edges are rounded outward and then clamped to the query. For example, clip
                // [2.5,1.2,7.1,9.0] with query [0,0,5,5] gives [2,1,5,5].
                val interL = maxOf(l, kotlin.math.floor(clipL).toInt())
                val interT = maxOf(t, kotlin.math.floor(clipT).toInt())
                val interR = minOf(r, kotlin.math.ceil(clipR).toInt())
                val interB = minOf(b, kotlin.math.ceil(clipB).toInt())
                // 丸め後も面積が残る交差だけを積算する
                if (interR > interL && interB > interT) {
                    // Each bound is only widened, never narrowed, so the values the caller starts
                    // with still count toward the result.
                    if (interL < outBounds[0]) outBounds[0] = interL
                    if (interT < outBounds[1]) outBounds[1] = interT
                    if (interR > outBounds[2]) outBounds[2] = interR
                    if (interB > outBounds[3]) outBounds[3] = interB
                    any = true
                }
            }
        }
        return any
    }

    fun contains(x: Float, y: Float): Boolean {
        for (i in 0 until count * 4 step 4) {
            if (x >= flat[i] && x <= flat[i + 2] && y >= flat[i + 1] && y <= flat[i + 3]) return true
        }
        return false
    }

    /**
     * Out-of-range indexes fail the require in checkedIndex with IllegalArgumentException.
     */
    fun left(index: Int): Float = flat[checkedIndex(index)]
    fun top(index: Int): Float = flat[checkedIndex(index) + 1]
    fun right(index: Int): Float = flat[checkedIndex(index) + 2]
    fun bottom(index: Int): Float = flat[checkedIndex(index) + 3]

    /** 先頭から最大 [maxItems] 個の矩形を [dest] にコピーし、コピーした個数を返す。 */
    fun copyInto(dest: FloatArray, maxItems: Int = count): Int {
        // The count is limited by the rectangles held, a non-negative maxItems, and whole
        // rectangles that fit in dest. For example, count 5, maxItems 10 and a dest of 14 floats
        // give 3 rectangles, which is 12 floats.
        val n = minOf(count, maxItems.coerceAtLeast(0), dest.size / 4)
        if (n <= 0) return 0
        flat.copyInto(dest, 0, 0, n * 4)
        return n
    }

    private fun checkedIndex(index: Int): Int {
        require(index in 0 until count) { "index $index out of 0 until $count" }
        return index * 4
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val o = other as? UiClipSnapshot ?: return false
        if (o.count != count) return false
        for (i in 0 until count * 4) if (flat[i] != o.flat[i]) return false
        // slotOrdinals は双方が持つ場合だけ比較する
        val mine = slotOrdinals
        val theirs = o.slotOrdinals
        // A snapshot without ordinals therefore equals one with ordinals, provided the coordinates
        // match.
        if (mine != null && theirs != null) {
            for (i in 0 until count) if (mine[i] != theirs[i]) return false
        }
        return true
    }

    // 矩形座標のみから算出する
    override fun hashCode(): Int {
        var h = count
        // Adding 0f turns -0f into 0f, so coordinates that compare equal in equals also hash the
        // same.
        for (i in 0 until count * 4) h = 31 * h + (flat[i] + 0f).toBits()
        return h
    }

    override fun toString(): String = buildString {
        append("UiClipSnapshot(count=").append(count)
        for (i in 0 until count) {
            append(", [").append(left(i)).append(',').append(top(i)).append(',')
                .append(right(i)).append(',').append(bottom(i)).append(']')
        }
        append(')')
    }

    companion object {
        /**
         * Shared instance that copyOf and fromOwned return for zero rectangles.
         */
        val EMPTY: UiClipSnapshot = UiClipSnapshot(FloatArray(0), 0)

        /** [src] の先頭から [count] 個(最大 [max] 個)の矩形をコピーして保持する。 */
        fun copyOf(src: FloatArray, count: Int, max: Int): UiClipSnapshot {
            // For example, a src of 10 floats with count 7 and max 5 keeps 2 rectangles. A
            // negative count becomes 0 and yields EMPTY.
            val n = count.coerceIn(0, minOf(max, src.size / 4).coerceAtLeast(0))
            if (n == 0) return EMPTY
            return UiClipSnapshot(FloatArray(n * 4).also { src.copyInto(it, 0, 0, n * 4) }, n)
        }

        /**
         * [flat] をコピーせずにそのまま保持する。
         * [flat] はちょうど [count] 個分の大きさでなければならず、呼び出し側は以後変更しないこと。
         */
        internal fun fromOwned(
            flat: FloatArray,
            count: Int,
            slotOrdinals: IntArray? = null,
        ): UiClipSnapshot {
            // The zero check runs before the size check, so any array is accepted when count is 0.
            if (count == 0) return EMPTY
            require(flat.size == count * 4) { "owned array size ${flat.size} != ${count * 4}" }
            return UiClipSnapshot(flat, count, slotOrdinals)
        }
    }
}
