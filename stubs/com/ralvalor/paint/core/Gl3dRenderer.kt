// Stand-in for the GL 3D renderer (gl3dRenderer), which is not part of the project: draws the
// mesh's triangles in software, flat-shaded and sorted back to front, with the state's camera
// (rotation, pan, zoom), light and render mode.
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.ralvalor.paint.model.Mesh3D
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.model.RenderMode3D
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal val gl3dRenderer = Gl3dRenderer()

internal class Gl3dRenderer {
    fun renderToBitmap(mesh: Mesh3D, state: Model3DState, width: Int, height: Int): Bitmap? {
        val p = mesh.positions
        val n = mesh.vertexCount
        if (n == 0 || width <= 0 || height <= 0) return null
        // The model is centred on its bounding box and scaled so its largest side fills 70% of
        // the shorter side of the bitmap at zoom 1.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
        for (i in 0 until n) {
            minX = min(minX, p[i * 3]); maxX = max(maxX, p[i * 3])
            minY = min(minY, p[i * 3 + 1]); maxY = max(maxY, p[i * 3 + 1])
            minZ = min(minZ, p[i * 3 + 2]); maxZ = max(maxZ, p[i * 3 + 2])
        }
        val cx = (minX + maxX) / 2; val cy = (minY + maxY) / 2; val cz = (minZ + maxZ) / 2
        val size = max(maxX - minX, max(maxY - minY, maxZ - minZ)).coerceAtLeast(1e-6f)
        val scale = 0.7f * min(width, height) / size * state.zoom
        // Rotation: yaw about Y, then pitch about X, then roll about Z.
        val ry = Math.toRadians(state.rotY.toDouble()); val rx = Math.toRadians(state.rotX.toDouble())
        val rz = Math.toRadians(state.rotZ.toDouble())
        val cyw = cos(ry).toFloat(); val syw = sin(ry).toFloat()
        val cpx = cos(rx).toFloat(); val spx = sin(rx).toFloat()
        val crz = cos(rz).toFloat(); val srz = sin(rz).toFloat()
        val sx = FloatArray(n); val sy = FloatArray(n); val sz = FloatArray(n)
        val ox = width / 2f + state.panX * min(width, height) / 2f
        val oy = height / 2f - state.panY * min(width, height) / 2f
        for (i in 0 until n) {
            val x0 = p[i * 3] - cx; val y0 = p[i * 3 + 1] - cy; val z0 = p[i * 3 + 2] - cz
            val x1 = x0 * cyw + z0 * syw; val z1 = -x0 * syw + z0 * cyw
            val y2 = y0 * cpx - z1 * spx; val z2 = y0 * spx + z1 * cpx
            val x3 = x1 * crz - y2 * srz; val y3 = x1 * srz + y2 * crz
            sx[i] = ox + x3 * scale; sy[i] = oy - y3 * scale; sz[i] = z2
        }
        // Light direction from yaw and pitch, in view space (z towards the viewer).
        val ly = Math.toRadians(state.lightYaw.toDouble()); val lp = Math.toRadians(state.lightPitch.toDouble())
        val lx = (sin(ly) * cos(lp)).toFloat(); val lyv = sin(lp).toFloat(); val lz = (cos(ly) * cos(lp)).toFloat()
        val idx = mesh.indices
        val triCount = idx.size / 3
        val depth = FloatArray(triCount) { t -> sz[idx[t * 3]] + sz[idx[t * 3 + 1]] + sz[idx[t * 3 + 2]] }
        // Farthest first (smallest z, as z grows towards the viewer).
        val order = (0 until triCount).sortedBy { depth[it] }
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val fill = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        val stroke = Paint().apply {
            style = Paint.Style.STROKE; isAntiAlias = true; strokeWidth = 1f
            color = state.wireframeColor.toInt()
        }
        val base = state.baseColor.toInt()
        val path = Path()
        for (t in order) {
            val a = idx[t * 3]; val b = idx[t * 3 + 1]; val c = idx[t * 3 + 2]
            path.rewind()
            path.moveTo(sx[a], sy[a]); path.lineTo(sx[b], sy[b]); path.lineTo(sx[c], sy[c]); path.close()
            if (state.renderMode == RenderMode3D.WIREFRAME) {
                canvas.drawPath(path, stroke)
                continue
            }
            // Face normal in screen space (y down), turned to view space for the light.
            val ux = sx[b] - sx[a]; val uy = sy[a] - sy[b]; val uz = sz[b] - sz[a]
            val vx = sx[c] - sx[a]; val vy = sy[a] - sy[c]; val vz = sz[c] - sz[a]
            var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
            val len = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-6f)
            nx /= len; ny /= len; nz /= len
            if (nz < 0) { nx = -nx; ny = -ny; nz = -nz }
            val lambert = (nx * lx + ny * lyv + nz * lz).coerceIn(0f, 1f)
            val shade = if (state.renderMode == RenderMode3D.SHADING) {
                if (lambert > 0.5f) 1f else 0.45f
            } else 0.35f + 0.65f * lambert
            fill.color = android.graphics.Color.argb(
                255,
                (android.graphics.Color.red(base) * shade).toInt(),
                (android.graphics.Color.green(base) * shade).toInt(),
                (android.graphics.Color.blue(base) * shade).toInt()
            )
            canvas.drawPath(path, fill)
        }
        return bmp
    }
}
