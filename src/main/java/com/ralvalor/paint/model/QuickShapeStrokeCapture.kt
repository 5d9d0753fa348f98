/*
 * Buffers the samples of one stroke in a preallocated flat float array and passes their x/y pairs
 * to QuickShapeFitter. begin resets the counters and the screen-space anchor. moved tracks screen
 * travel and idle time apart from append, which stores the samples. Once overflowed is set,
 * appends are ignored and recognize returns null until the next begin.
 */
package com.ralvalor.paint.model

import kotlin.math.hypot

/**
 * 绘制中识别的笔触采样缓冲，供 [QuickShapeFitter] 拟合。
 *
 * 数组在构造时一次性分配；超出容量或遇到非有限值后标记为 overflowed。
 */
class QuickShapeStrokeCapture(private val capacity: Int = 8192) {
    /**
     * Six floats per sample, so the default capacity of 8192 allocates 49152 floats.
     */
    private val data = FloatArray(capacity * 6)  // x, y, p, tiltX, tiltY, _
    var count = 0; private set
    var travelled = 0f; private set
    var lastMovementMs = 0L; private set
    var overflowed = false; private set

    // 滞留起点（视口坐标）
    private var anchorX = 0f
    private var anchorY = 0f

    /**
     * Old data is not cleared; setting count to 0 is enough to make it unreachable.
     */
    fun begin(screenX: Float, screenY: Float, nowMs: Long) {
        count = 0
        travelled = 0f
        lastMovementMs = nowMs
        overflowed = false
        anchorX = screenX
        anchorY = screenY
    }

    /** 距锚点超过 slopPx 时累计移动距离、更新锚点与最后移动时间。 */
    fun moved(screenX: Float, screenY: Float, nowMs: Long, slopPx: Float): Boolean {
        // Example: anchor (0,0), point (3,4), d = 5; with slop 4 this adds 5 to travelled and
        // moves the anchor.
        val d = hypot(screenX - anchorX, screenY - anchorY)
        // The anchor stays put, so small steps add up against it until one of them passes the
        // slop.
        if (d <= slopPx) return false
        travelled += d
        anchorX = screenX
        anchorY = screenY
        lastMovementMs = nowMs
        return true
    }

    fun append(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float) {
        if (overflowed) return
        // Only x, y and pressure are checked for finiteness; tilt values are stored as given.
        if (count == capacity || !x.isFinite() || !y.isFinite() || !pressure.isFinite()) {
            overflowed = true
            return
        }
        // The offset is taken before the increment, so sample n starts at n*6.
        val i = count * 6
        count++
        data[i] = x
        data[i + 1] = y
        data[i + 2] = pressure
        data[i + 3] = tiltX
        data[i + 4] = tiltY
        data[i + 5] = 0f
    }

    fun recognize(recognizeArcs: Boolean = false, relaxed: Boolean = false,
        recognizeQuadrilaterals: Boolean = false,
        recognizeCurves: Boolean = false): QuickShapeResult? {
        if (overflowed) return null
        val pts = ArrayList<Point2D>(count)
        // Only positions reach the fitter; pressure and tilt are ignored.
        for (i in 0 until count) pts.add(Point2D(data[i * 6], data[i * 6 + 1]))
        return QuickShapeFitter.fit(pts, recognizeArcs, relaxed, recognizeQuadrilaterals,
            recognizeCurves)
    }

    /** 返回已采样数据的副本。 */
    fun snapshot(): FloatArray = data.copyOf(count * 6)
}
