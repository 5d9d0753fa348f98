/*
 * Mutable, pooled parameter record that FrontBufferPreviewOverlay fills on the submitting thread
 * and reads in its front-buffer draw callbacks. inFlight marks ownership: a compare-and-set claims
 * it when the packet is taken from the pool, and it is cleared when the packet is released.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Bitmap
import android.graphics.Path
import com.ralvalor.paint.model.CanvasPose
import java.util.concurrent.atomic.AtomicBoolean

class FrontBufferPathPacket(
    var path: Path? = null,
    var strokeWidth: Float = 0f,
    var color: Int = 0,
    var isClear: Boolean = false,
    val inFlight: AtomicBoolean = AtomicBoolean(false),
    var stampBitmap: Bitmap? = null,
    val stampX: FloatArray = FloatArray(64),
    val stampY: FloatArray = FloatArray(64),
    val stampSize: FloatArray = FloatArray(64),
    val stampAlpha: FloatArray = FloatArray(64),
    var stampCount: Int = 0,
) {
    var ink = false
    var rebake = false
    var inkBitmap: Bitmap? = null
    var inkSlotBusy: AtomicBoolean? = null
    var slotOriginX = 0
    var slotOriginY = 0
    /**
     * Four ints per rectangle (left, top, right, bottom), with room for 80; rectCount says how
     * many are live.
     */
    val screenRects = IntArray(80 * 4)
    val bmpRects = IntArray(screenRects.size)
    var rectCount = 0
    var inkCount = 0
    var compose = false
    /**
     * One x,y pair per rectangle, matching the 80-rectangle capacity of screenRects.
     */
    val packXY = IntArray(160)
    val docInner = IntArray(4)
    internal var decor: FrontBufferDecor? = null
    val canvasScreen = IntArray(4)
    var pose: CanvasPose? = null
    var cursorX = Float.NaN
    var cursorY = Float.NaN
    var cursorR = 0f
    var cursorStyle = 0
    val symCursorX = FloatArray(16)
    val symCursorY = FloatArray(16)
    var symCursorCount = 0
    var wantsExtras = false
    val uiClipRects = FloatArray(24 * 4)
    var uiClipCount = 0
    internal var holeMask: HoleMask? = null
    /**
     * Bit i set means rectangle i is filled through the hole mask.
     */
    var holeHitBits = 0
    var guideKind = 0
    val guideSeg = FloatArray(6)
}
