package com.ralvalor.paint.ui.painting.canvas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** How the transform tool moves its content: scale and rotate, free, a four-corner quad, or a 4x4 mesh. */
enum class TransformMode { STANDARD, FREE, PERSPECTIVE, DISTORT }

/**
 * The transform tool's session, in document pixels: the content's [bounds] and how it is placed,
 * scaled ([scaleX], [scaleY]) and rotated about the bounds' centre and moved by ([tx], [ty]), or,
 * in perspective and distort mode, its [quadCorners] (clockwise from top-left) and its 4x4
 * row-major [meshPoints].
 */
class TransformState {
    var active by mutableStateOf(false)
    var mode by mutableStateOf(TransformMode.STANDARD)
    var bounds by mutableStateOf(Rect.Zero)
    var scaleX by mutableFloatStateOf(1f)
    var scaleY by mutableFloatStateOf(1f)
    var rotation by mutableFloatStateOf(0f)
    var tx by mutableFloatStateOf(0f)
    var ty by mutableFloatStateOf(0f)
    var quadCorners by mutableStateOf(emptyList<Offset>())
    var meshPoints by mutableStateOf(emptyList<Offset>())
    var origMeshPoints by mutableStateOf(emptyList<Offset>())

    /** Back to the untransformed [b]: no scale, rotation or move; the quad and mesh on its edges. */
    fun reset(b: Rect) {
        bounds = b
        scaleX = 1f; scaleY = 1f; rotation = 0f; tx = 0f; ty = 0f
        quadCorners = listOf(b.topLeft, b.topRight, b.bottomRight, b.bottomLeft)
        val mesh = List(16) { i -> Offset(b.left + b.width * (i % 4) / 3f, b.top + b.height * (i / 4) / 3f) }
        meshPoints = mesh
        origMeshPoints = mesh
    }
}
