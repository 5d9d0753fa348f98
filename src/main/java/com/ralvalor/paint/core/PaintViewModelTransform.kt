package com.ralvalor.paint.core

import android.graphics.Matrix
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralvalor.paint.ui.painting.canvas.TransformMode
import com.ralvalor.paint.ui.painting.canvas.TransformState

// The transform tool's session: the current layer's pixels are lifted off the layer into the
// preview (transformPreviewBitmap), placed by the overlay's handles and the transform panel, then
// drawn back transformed (commit) or put back as they were (cancel).

/** Lifts the current layer's pixels into [st], framed by their bounds (the whole canvas when empty). */
fun PaintViewModel.beginTransform(st: TransformState) {
    val pixels = RalvalorCoreBridge.transformBegin() ?: return
    val b = RalvalorCoreBridge.contentBounds(pixels) ?: android.graphics.Rect(0, 0, docWidth, docHeight)
    transformPreviewBitmap = pixels.asImageBitmap()
    st.mode = TransformMode.STANDARD
    st.reset(Rect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat()))
    st.active = true
    notifyLayerChanged(rebuildStack = false)
}

/** Draws the lifted pixels back onto the layer as [st] places them; one undo step with the lift. */
fun PaintViewModel.commitTransform(st: TransformState) {
    val src = transformPreviewBitmap?.asAndroidBitmap() ?: return endTransform(st)
    val b = st.bounds
    when (st.mode) {
        TransformMode.PERSPECTIVE -> {
            val m = Matrix()
            val c = st.quadCorners
            m.setPolyToPoly(
                floatArrayOf(b.left, b.top, b.right, b.top, b.right, b.bottom, b.left, b.bottom), 0,
                floatArrayOf(c[0].x, c[0].y, c[1].x, c[1].y, c[2].x, c[2].y, c[3].x, c[3].y), 0, 4,
            )
            RalvalorCoreBridge.transformApply(src, m)
        }
        TransformMode.DISTORT -> RalvalorCoreBridge.transformApply(
            src, null,
            FloatArray(32) { i -> st.origMeshPoints[i / 2].let { if (i % 2 == 0) it.x else it.y } },
            FloatArray(32) { i -> st.meshPoints[i / 2].let { if (i % 2 == 0) it.x else it.y } },
        )
        else -> RalvalorCoreBridge.transformApply(src, standardTransformMatrix(st))
    }
    endTransform(st)
}

/** Puts the layer back as it was before the transform began. */
fun PaintViewModel.cancelTransform(st: TransformState) {
    if (transformPreviewBitmap != null) RalvalorCoreBridge.undo()
    endTransform(st)
}

private fun PaintViewModel.endTransform(st: TransformState) {
    st.active = false
    transformPreviewBitmap = null
    importTransformPending = false
    notifyLayerChanged(rebuildStack = false)
}

/** Scale, then rotation, about the bounds' centre, then the move: the order the overlay draws in. */
internal fun standardTransformMatrix(st: TransformState): Matrix {
    val c = st.bounds.center
    return Matrix().apply {
        setTranslate(-c.x, -c.y)
        postScale(st.scaleX, st.scaleY)
        postRotate(st.rotation)
        postTranslate(c.x + st.tx, c.y + st.ty)
    }
}
