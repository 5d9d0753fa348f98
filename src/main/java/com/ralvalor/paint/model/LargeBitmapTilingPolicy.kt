/*
 * Holds pure integer rules for deciding when a bitmap or canvas counts as large and for cutting a
 * canvas into square tiles. Size checks assume 4 bytes per pixel and widen to Long before
 * multiplying. tileCount sizes the tile grid, computeTileDirtyIntersection clips a half-open dirty
 * rectangle to one tile, and isTileVisible tests a tile against a view rectangle with touching
 * edges counting as visible.
 */
package com.ralvalor.paint.model

/**
 * 超大画布分块（tiling）纯逻辑策略：阈值判断、分块数计算与 dirty 区域运算，
 * 不接触任何 GPU API。
 */
object LargeBitmapTilingPolicy {

    /** 分块边长（像素） */
    const val TILE_DIM: Int = 2048

    /** 大位图的字节数上限，超过即视为大位图 */
    const val LARGE_BITMAP_THRESHOLD_BYTES: Long = 100L * 1024 * 1024

    /** 「超大画布」判定阈值：单层 RGBA8 字节数与边长 */
    const val LARGE_CANVAS_WARNING_BYTES: Long = 80L * 1024 * 1024
    /**
     * Both sides must strictly exceed this value for the dimension rule in isLargeCanvas to fire.
     */
    const val LARGE_CANVAS_WARNING_DIMENSION: Int = 4096

    /** 单层 RGBA8 画布的兆字节数（向上取整）。 */
    fun singleLayerMegabytes(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 0
        // MB = 1024×1024
        val bytes = width.toLong() * height * 4L
        // Ceiling division by 1 MiB: 1000×1000 is 4,000,000 bytes, about 3.81 MiB, so the result
        // is 4.
        return ((bytes + (1L shl 20) - 1) / (1L shl 20)).toInt()
    }

    /**
     * 字节数是否超过大位图上限（[LARGE_BITMAP_THRESHOLD_BYTES]）。
     */
    fun isLargeBitmap(byteCount: Long): Boolean = byteCount > LARGE_BITMAP_THRESHOLD_BYTES

    /**
     * 画布尺寸是否属于「超大画布」。
     *
     * 单层（RGBA8）字节数 ≥ [LARGE_CANVAS_WARNING_BYTES]、两边都 > [LARGE_CANVAS_WARNING_DIMENSION]
     * 或最长边 ≥ 6000 px 即视为超大画布。
     *
     * 非正数（0 / 负）一律视为非超大画布。
     */
    fun isLargeCanvas(width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) return false
        val memBytes = width.toLong() * height * 4L
        // For example, 4600×4600 is 84,640,000 bytes, which reaches the 83,886,080-byte limit.
        if (memBytes >= LARGE_CANVAS_WARNING_BYTES) return true
        // 4097×4097 is only about 67 MB, yet it counts as large here.
        if (width > LARGE_CANVAS_WARNING_DIMENSION && height > LARGE_CANVAS_WARNING_DIMENSION) {
            return true
        }
        // This catches long, thin canvases such as 6000×100 that pass both earlier checks.
        if (maxOf(width, height) >= 6000) return true
        return false
    }

    /**
     * 整画布在 [tileDim] 分块边长下的（分块列数，分块行数）。
     *
     * 非正尺寸返回 0 分块。
     */
    fun tileCount(
        width: Int,
        height: Int,
        tileDim: Int = TILE_DIM,
    ): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 0 to 0
        // Ceiling division makes the edge tile count even when it is partial: a width of 5000
        // needs 3 columns.
        val cols = (width + tileDim - 1) / tileDim
        val rows = (height + tileDim - 1) / tileDim
        return cols to rows
    }

    /**
     * 计算 dirty 区域与某一块的相交矩形（画布坐标）。
     *
     * 返回 IntArray(4) = [l, t, r, b]（半开区间），仅当相交且不为空时返回非空；
     * 不相交/退化区域（l >= r 或 t >= b）返回 null。
     */
    fun computeTileDirtyIntersection(
        tileSx: Int,
        tileSy: Int,
        tileWidth: Int,
        tileHeight: Int,
        dirtyL: Int,
        dirtyT: Int,
        dirtyR: Int,
        dirtyB: Int,
    ): IntArray? {
        val il = maxOf(tileSx, dirtyL)
        val it = maxOf(tileSy, dirtyT)
        val ir = minOf(tileSx + tileWidth, dirtyR)
        val ib = minOf(tileSy + tileHeight, dirtyB)
        // Rectangles that only share an edge give an empty result: tile 0..2048 against dirty
        // 2048..3000 yields null.
        if (il >= ir || it >= ib) return null
        return intArrayOf(il, it, ir, ib)
    }

    /**
     * 该块是否与可见区域相交（边界相接也算可见）。
     */
    fun isTileVisible(
        tileSx: Int,
        tileSy: Int,
        tileWidth: Int,
        tileHeight: Int,
        visL: Int,
        visT: Int,
        visR: Int,
        visB: Int,
    ): Boolean =
        tileSx + tileWidth >= visL && tileSx <= visR &&
            tileSy + tileHeight >= visT && tileSy <= visB
}
