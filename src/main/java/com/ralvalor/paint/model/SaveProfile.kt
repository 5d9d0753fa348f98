/*
 * SaveProfile holds the timings, PNG counts and byte totals of one save, and fromStats builds it
 * from a raw LongArray. fromStats reads the array slot by slot, using the order given by the STAT_
 * index constants.
 */
package com.ralvalor.paint.model

import kotlin.ranges.coerceAtLeast

/** 单次保存的耗时（毫秒）与计数、字节统计。 */
data class SaveProfile(
    val totalMs: Long = 0,
    val snapshotMs: Long = 0,
    val encodeMs: Long = 0,
    val writeMs: Long = 0,
    val pngCount: Long = 0,
    val pngBytes: Long = 0,
    val fileBytes: Long = 0,
    val wasAsync: Boolean = false,
    val compositeMs: Long = 0,
    val layerCloneMs: Long = 0,
    val selMaskMs: Long = 0,
    val convertMs: Long = 0,
    val pngDeflateMs: Long = 0,
    val zipWriteMs: Long = 0,
    val closeMs: Long = 0,
    val reusedEntries: Long = 0,
    val reusedBytes: Long = 0,
) {
    // 索引常量对应 stats 数组下标；这里只做下标容错读取。
    companion object {
        /**
         * Each STAT_ constant names a slot that fromStats reads by the same literal index, so
         * renumbering a constant also means changing the matching read below.
         */
        const val STAT_TOTAL = 0
        const val STAT_SNAPSHOT = 1
        const val STAT_ENCODE = 2
        const val STAT_WRITE = 3
        const val STAT_PNG_COUNT = 4
        const val STAT_PNG_BYTES = 5
        const val STAT_FILE_BYTES = 6
        const val STAT_ASYNC = 7
        const val STAT_COMPOSITE = 8
        const val STAT_LAYER_CLONE = 9
        const val STAT_SEL_MASK = 10
        const val STAT_CONVERT = 11
        const val STAT_PNG_DEFLATE = 12
        const val STAT_ZIP_WRITE = 13
        const val STAT_CLOSE = 14
        const val STAT_REUSED_ENTRIES = 15
        const val STAT_REUSED_BYTES = 16
        /**
         * STAT_COUNT is one past the last slot, so a full array has 17 entries, while fromStats
         * needs only the first 8.
         */
        const val STAT_COUNT = 17

        /** 由 stats 长整数组安全构造；数组为空、长度不足 8 或总耗时不为正时返回 null。 */
        fun fromStats(s: LongArray?): SaveProfile? {
            // Slots 0 and 7 are read without a bounds check, which is why at least 8 entries are
            // required.
            if (s == null || s.size < 8 || s[0] <= 0) return null
            // Missing trailing slots read as 0 and negative values clamp to 0; for a 10-entry
            // array, slots 10–16 become 0.
            fun L(i: Int): Long = if (i < s.size) s[i].coerceAtLeast(0) else 0
            // totalMs keeps s[0] as is, since it is already known to be positive, and wasAsync is
            // true for any nonzero slot 7, including a negative one.
            return SaveProfile(
                totalMs = s[0],
                snapshotMs = L(1),
                encodeMs = L(2),
                writeMs = L(3),
                pngCount = L(4),
                pngBytes = L(5),
                fileBytes = L(6),
                wasAsync = s[7] != 0L,
                compositeMs = L(8),
                layerCloneMs = L(9),
                selMaskMs = L(10),
                convertMs = L(11),
                pngDeflateMs = L(12),
                zipWriteMs = L(13),
                closeMs = L(14),
                reusedEntries = L(15),
                reusedBytes = L(16),
            )
        }
    }
}
