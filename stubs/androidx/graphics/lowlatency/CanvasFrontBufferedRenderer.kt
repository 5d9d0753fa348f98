/*
 * Stand-in for androidx.graphics.lowlatency.CanvasFrontBufferedRenderer from
 * androidx.graphics:graphics-core, which Maven Central does not serve. Only the members the
 * front-buffer overlay calls, done in software: a render thread draws the front-buffered layer
 * into a kept bitmap, commit() hands the params since the last commit to the multi-buffered layer
 * and empties the front one, and both layers are shown through the SurfaceView's lockCanvas.
 */
package androidx.graphics.lowlatency

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.SurfaceView
import androidx.graphics.surface.SurfaceControlCompat

class CanvasFrontBufferedRenderer<T>(
    private val surfaceView: SurfaceView,
    private val callback: Callback<T>,
) {

    interface Callback<T> {
        fun onDrawFrontBufferedLayer(canvas: Canvas, bufferWidth: Int, bufferHeight: Int, param: T)
        fun onDrawMultiBufferedLayer(canvas: Canvas, bufferWidth: Int, bufferHeight: Int, params: Collection<T>)
        fun onFrontBufferedLayerRenderComplete(
            frontBufferedLayerSurfaceControl: SurfaceControlCompat,
            transaction: SurfaceControlCompat.Transaction,
        ) {}
        fun onMultiBufferedLayerRenderComplete(
            frontBufferedLayerSurfaceControl: SurfaceControlCompat,
            multiBufferedLayerSurfaceControl: SurfaceControlCompat,
            transaction: SurfaceControlCompat.Transaction,
        ) {}
    }

    private val thread = HandlerThread("CanvasFrontBufferedRenderer").apply { start() }
    private val handler = Handler(thread.looper)
    private val frontControl = SurfaceControlCompat()
    private val multiControl = SurfaceControlCompat()
    private val params = ArrayList<T>()
    private var front: Bitmap? = null
    private var multi: Bitmap? = null

    /** Both layers sized to the SurfaceView (at least 1 x 1), made anew when its size changes. */
    private fun layer(old: Bitmap?): Bitmap {
        val w = surfaceView.width.coerceAtLeast(1)
        val h = surfaceView.height.coerceAtLeast(1)
        return old?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    }

    private fun present() {
        try {
            val canvas = surfaceView.holder.lockCanvas() ?: return
            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                multi?.let { canvas.drawBitmap(it, 0f, 0f, null) }
                front?.let { canvas.drawBitmap(it, 0f, 0f, null) }
            } finally {
                surfaceView.holder.unlockCanvasAndPost(canvas)
            }
        } catch (e: RuntimeException) {
            Log.w("CanvasFrontBufferedRenderer", "present failed: ${e.message}")
        }
    }

    fun renderFrontBufferedLayer(param: T) {
        handler.post {
            val f = layer(front).also { front = it }
            callback.onDrawFrontBufferedLayer(Canvas(f), f.width, f.height, param)
            params += param
            present()
            callback.onFrontBufferedLayerRenderComplete(frontControl, SurfaceControlCompat.Transaction())
        }
    }

    fun commit() {
        handler.post {
            val m = layer(multi).also { multi = it }
            callback.onDrawMultiBufferedLayer(Canvas(m), m.width, m.height, params.toList())
            params.clear()
            front?.eraseColor(0)
            present()
            callback.onMultiBufferedLayerRenderComplete(frontControl, multiControl, SurfaceControlCompat.Transaction())
        }
    }

    fun release(cancelPending: Boolean) {
        if (cancelPending) handler.removeCallbacksAndMessages(null)
        handler.post {
            front = null
            multi = null
            params.clear()
        }
        thread.quitSafely()
    }
}
