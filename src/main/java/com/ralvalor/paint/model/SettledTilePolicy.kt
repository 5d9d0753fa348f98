/*
 * SettledTilePolicy decides which tiles count as settled. A settled tile was written at least 3
 * frames ago, has not been refreshed since that write, and lies more than 2 tiles (Chebyshev
 * distance) from the tip cell. findSettledTiles writes matching indices into a caller buffer, one
 * settledTiles returns a list, and the other overload first applies a time-interval gate.
 * findLayerAndAncestorIndices walks backward through the layers to collect a layer's enclosing
 * groups by depth.
 */
package com.ralvalor.paint.model

import kotlin.math.abs
import kotlin.math.max

object SettledTilePolicy {
    const val SETTLED_FRAME_THRESHOLD = 3
    const val SETTLED_DISTANCE_THRESHOLD = 2

    fun isTileSettled(
        tx: Int,
        ty: Int,
        tipCol: Int,
        tipRow: Int,
        lastWriteFrame: Int,
        currentFrame: Int,
        refreshedAtFrame: Int,
    ): Boolean {
        // A lastWriteFrame of zero or less means the tile was never written.
        if (lastWriteFrame <= 0) return false
        // If the last write happened at or before the last refresh, the tile is already current.
        if (lastWriteFrame <= refreshedAtFrame) return false
        // A tile written at frame 10 is not settled at frame 12 (gap 2) but can be at frame 13
        // (gap 3).
        if (currentFrame - lastWriteFrame < SETTLED_FRAME_THRESHOLD) return false
        // With the tip at (3,3), tile (5,3) has distance 2 and stays unsettled, while (6,3) has
        // distance 3 and qualifies.
        val dist = max(abs(tx - tipCol), abs(ty - tipRow))
        return dist > SETTLED_DISTANCE_THRESHOLD
    }

    fun findSettledTiles(
        lastWrite: IntArray,
        refreshedAt: IntArray,
        frameNo: Int,
        tipCol: Int,
        tipRow: Int,
        cols: Int,
        out: IntArray,
    ): Int {
        // This guard prevents modulo and division by zero.
        if (cols <= 0) return 0
        var n = 0
        // Capping at out.size keeps writes in bounds. Only out[0 until n] is valid afterward;
        // later slots are left untouched.
        val total = minOf(lastWrite.size, refreshedAt.size, out.size)
        for (idx in 0 until total) {
            // Indices are row-major, so with cols 4, idx 9 maps to tx 1, ty 2.
            val tx = idx % cols
            val ty = idx / cols
            if (isTileSettled(tx, ty, tipCol, tipRow, lastWrite[idx], frameNo, refreshedAt[idx])) {
                out[n++] = idx
            }
        }
        return n
    }

    fun settledTiles(
        lastWrite: IntArray,
        refreshedAt: IntArray,
        frameNo: Int,
        tipCol: Int,
        tipRow: Int,
        cols: Int,
    ): List<Int> {
        if (cols <= 0 || lastWrite.isEmpty()) return emptyList()
        val total = minOf(lastWrite.size, refreshedAt.size)
        val result = ArrayList<Int>()
        for (idx in 0 until total) {
            val tx = idx % cols
            val ty = idx / cols
            if (isTileSettled(tx, ty, tipCol, tipRow, lastWrite[idx], frameNo, refreshedAt[idx])) {
                result.add(idx)
            }
        }
        return result
    }

    fun settledTiles(
        lastWrite: IntArray,
        refreshedAt: IntArray,
        frameNo: Int,
        tipCol: Int,
        tipRow: Int,
        cols: Int,
        nowMs: Long,
        lastRefreshMs: Long,
        minIntervalMs: Long,
    ): List<Int> {
        // A non-positive interval returns nothing rather than disabling the throttle.
        if (minIntervalMs <= 0) return emptyList()
        // For example, with now 1000, last 950 and interval 100, only 50 ms have passed, so the
        // result is empty.
        if (nowMs - lastRefreshMs < minIntervalMs) return emptyList()
        return settledTiles(lastWrite, refreshedAt, frameNo, tipCol, tipRow, cols)
    }

    /**
     * Returns layer idx + all ancestor group layer indices.
     * Each ancestor is the nearest earlier group layer whose depth is one less than the previously found level.
     */
    fun findLayerAndAncestorIndices(
        targetIndex: Int,
        layerCount: Int,
        depth: (Int) -> Int,
        isGroup: (Int) -> Boolean,
    ): Set<Int> {
        if (targetIndex !in 0 until layerCount) return emptySet()
        val target = depth(targetIndex)
        val result = mutableSetOf(targetIndex)
        // A depth of 0 or less has no ancestors.
        if (target <= 0) return result

        var expectedDepth = target - 1
        // For depths [0 group, 1 group, 2] with target 2, the scan finds index 1, then index 0,
        // then stops. Non-groups and groups at other depths are skipped. If no group matches, the
        // scan simply runs to index 0.
        for (i in targetIndex - 1 downTo 0) {
            val lvl = depth(i)
            if (isGroup(i) && lvl == expectedDepth) {
                result.add(i)
                expectedDepth = lvl - 1
                if (expectedDepth < 0) break
            }
        }
        return result
    }
}
