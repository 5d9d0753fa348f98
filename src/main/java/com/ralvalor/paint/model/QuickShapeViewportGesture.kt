package com.ralvalor.paint.model

import kotlin.math.hypot

/**
 * Two-finger pan and zoom while a quick shape is being edited. The first update with a pair of
 * pointers sets the baseline; later ones give [zoom], [panX], [panY] so the document point
 * under the fingers' midpoint stays under it.
 */
class QuickShapeViewportGesture {
    var zoom = 1f; private set
    var panX = 0f; private set
    var panY = 0f; private set
    private var idA: Any? = null
    private var idB: Any? = null
    private var baseDist = 0f
    private var baseMidX = 0f
    private var baseMidY = 0f
    private var baseZoom = 1f
    private var basePanX = 0f
    private var basePanY = 0f

    fun reset() { idA = null; idB = null }

    /** @return true when the view changed. */
    fun update(
        a: Any, ax: Float, ay: Float, b: Any, bx: Float, by: Float,
        viewportW: Int, viewportH: Int, currentZoom: Float, currentPanX: Float, currentPanY: Float,
        locked: Boolean,
    ): Boolean {
        val dist = hypot(bx - ax, by - ay)
        val midX = (ax + bx) / 2f; val midY = (ay + by) / 2f
        if (a != idA || b != idB || baseDist <= 0f) {
            idA = a; idB = b; baseDist = dist; baseMidX = midX; baseMidY = midY
            baseZoom = currentZoom; basePanX = currentPanX; basePanY = currentPanY
            zoom = currentZoom; panX = currentPanX; panY = currentPanY
            return false
        }
        if (locked || baseDist < 1f) return false
        val ratio = dist / baseDist
        zoom = (baseZoom * ratio).coerceIn(0.05f, 64f)
        val k = zoom / baseZoom
        val cx = viewportW / 2f; val cy = viewportH / 2f
        panX = midX - cx - (baseMidX - cx - basePanX) * k
        panY = midY - cy - (baseMidY - cy - basePanY) * k
        return true
    }
}
