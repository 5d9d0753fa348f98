/*
 * Stand-in for the native painting engine behind RalvalorCoreBridge, which is not part of the
 * project and can't be had. It keeps the document in memory (layers with their pixels as Bitmaps,
 * the current layer, the brush, undo/redo snapshots, animation keyframes and time, the project's
 * stored assets, the scratchpad) and does the plain work the callers need: strokes are round-capped
 * lines on the current layer (kept inside its pixels under alpha lock, none on a locked layer), layers
 * are composited with their blend modes (each mode's formula; a clipped layer cut to the one below)
 * into the buffers and tiles asked for, layer add/remove/move/merge down/duplicate (a group is a
 * flagged empty layer whose layers follow it one level deeper; moves take the group's layers along),
 * filters on layers' pixels with preview, cancel and commit (curves, gradient map, hue/saturation/
 * brightness), plus thumbnails, enclosed fill, colour picking, the selection (a mask
 * that strokes stay inside; shapes, magic wand, invert, feather, grow, smooth, copy or cut to a
 * layer, stored selections), the canvas clipboard, and .revp project files (a zip
 * of meta.json, thumbnail.png and one PNG a layer) written and read back; animated layers keep
 * keyframes (a bitmap per frame time) that can be added, moved, copied, removed, blended and turned into
 * layers, with a plain tinted onion skin of the current layer's neighbouring keyframes. There is no brush engine:
 * every preset draws the same line.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RadialGradient
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object RalvalorCoreBridge {

    /** An animated layer shows the keyframe at or before the current time instead of [pixels]. */
    private class Layer(
        val id: Long, var name: String, var pixels: Bitmap,
        var visible: Boolean = true, var opacity: Double = 1.0, var blendMode: String = "normal",
        var clipped: Boolean = false, var animated: Boolean = false,
        val keys: TreeMap<Int, Bitmap> = TreeMap(),
        var alphaInherited: Boolean = false, var group: Boolean = false, var hold: Int = 1,
        var depth: Int = 0, var locked: Boolean = false,
    ) {
        fun copy(id: Long = this.id, name: String = this.name) =
            Layer(id, name, pixels, visible, opacity, blendMode, clipped, animated, TreeMap(keys), alphaInherited, group, hold, depth, locked)
    }

    /** Undo snapshot. Bitmaps are shared, never edited in place: an edit swaps in a copy. */
    private class Snap(val layers: List<Layer>, val current: Int, val w: Int, val h: Int)

    /** [clip]: the selection the stroke stays inside, or null; [mirrors]: the symmetry's copies of the path. */
    private class Stroke(val target: Bitmap, val base: Bitmap?, val paint: Paint, val clip: Bitmap? = null, val mirrors: List<Matrix> = emptyList()) {
        val path = Path()
        var x = 0f
        var y = 0f
    }

    private var width = 0
    private var height = 0
    private var layers = ArrayList<Layer>()
    private var current = 0
    private var nextId = 1L
    private var time = 0
    private var fps = 24
    private val assets = HashMap<String, ByteArray>()
    private val undoStack = ArrayList<Snap>()
    private val redoStack = ArrayList<Snap>()
    private var macroDepth = 0
    private var stroke: Stroke? = null
    private var clipboard: Bitmap? = null
    /** The selection as a mask (alpha 255 in, 0 out, between where feathered); null: none, all is editable. */
    private var selection: Bitmap? = null
    /** Stored selections: name and mask. */
    private val savedSelections = ArrayList<Pair<String, Bitmap>>()
    private var scratch: Bitmap? = null
    private var scratchStroke: Stroke? = null

    private var brushColor = Color.BLACK
    private var brushSize = 10.0
    private var brushOpacity = 1.0
    private var brushFlow = 1.0
    private var brushEraser = false
    private var brushOp = "normal"
    private var strokeMirrors: List<Matrix> = emptyList()

    /** Dirty canvas rects not yet taken by [beginRenderTiles], and their union for [renderToBuffer]. */
    private val pending = ArrayList<Rect>()
    private val bufferDirty = Rect()

    private val copyPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
    private val layerPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val clipPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    /** Stamp sources come with red and blue swapped (callers run swapRedAndBlueForStamp); this swaps them back. */
    private val swapPaint = Paint().apply {
        colorFilter = ColorMatrixColorFilter(floatArrayOf(
            0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f,
        ))
    }

    // ── Document ────────────────────────────────────────────────────────────────────────────

    /** Starts a document: a "Background" layer filled with [backgroundColor] and an empty "Layer 1", current. */
    @Synchronized fun newDocument(width: Int, height: Int, backgroundColor: Int) {
        reset(max(1, width), max(1, height), ArrayList(), 0, 24)
        layers[insertLayer("Background")].pixels.eraseColor(backgroundColor)
        insertLayer("Layer 1")
        dirtyAll()
    }

    @Synchronized fun canvasWidth(): Int = width
    @Synchronized fun canvasHeight(): Int = height

    private fun reset(w: Int, h: Int, list: ArrayList<Layer>, time: Int, fps: Int) {
        width = w; height = h; layers = list; this.time = time; this.fps = fps
        current = 0; assets.clear(); undoStack.clear(); redoStack.clear(); macroDepth = 0; stroke = null
        selection = null; savedSelections.clear()
        nextId = (list.maxOfOrNull { it.id } ?: 0L) + 1
    }

    private fun blank(w: Int = width, h: Int = height) = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)
    private fun shown(l: Layer): Bitmap? = if (l.animated) l.keys.floorEntry(time)?.value else l.pixels
    private fun setShown(l: Layer, b: Bitmap) {
        if (l.animated) l.keys[l.keys.floorKey(time) ?: time] = b else l.pixels = b
    }
    /** A fresh copy of what [l] shows now, put in its place, so snapshots keep the old pixels. */
    private fun editable(l: Layer): Bitmap = (shown(l)?.copy(Bitmap.Config.ARGB_8888, true) ?: blank()).also { setShown(l, it) }
    private fun currentLayer(): Layer? = layers.getOrNull(current)

    private fun insertLayer(name: String): Int {
        val at = if (layers.isEmpty()) 0 else subtreeEnd(current)
        layers.add(at, Layer(nextId++, name, blank(), depth = layers.getOrNull(current)?.depth ?: 0))
        current = at
        return at
    }

    private fun dirty(r: Rect) {
        val c = Rect(r)
        if (!c.intersect(0, 0, width, height)) return
        pending += c
        bufferDirty.union(c)
        blended = null
    }
    private fun dirtyAll() = dirty(Rect(0, 0, width, height))

    // ── Layers ──────────────────────────────────────────────────────────────────────────────

    @Synchronized fun layerCount(): Int = layers.size
    @Synchronized fun currentLayerIndex(): Int = current
    @Synchronized fun setCurrentLayer(index: Int) { if (index in layers.indices) current = index }
    /** 0 for no layer; ids start at 1. */
    @Synchronized fun layerId(index: Int): Long = layers.getOrNull(index)?.id ?: 0L
    @Synchronized fun layerName(index: Int): String = layers.getOrNull(index)?.name ?: ""
    @Synchronized fun layerVisible(index: Int): Boolean = layers.getOrNull(index)?.visible ?: false
    @Synchronized fun layerOpacity(index: Int): Double = layers.getOrNull(index)?.opacity ?: 1.0
    @Synchronized fun layerBlendMode(index: Int): String = layers.getOrNull(index)?.blendMode ?: "normal"
    @Synchronized fun layerClipped(index: Int): Boolean = layers.getOrNull(index)?.clipped ?: false
    /** Group nesting depth: a group's layers follow it (higher indices) one level deeper. */
    @Synchronized fun layerDepth(index: Int): Int = layers.getOrNull(index)?.depth ?: 0

    @Synchronized fun setLayerName(index: Int, name: String) { layers.getOrNull(index)?.name = name }
    @Synchronized fun setLayerVisible(index: Int, visible: Boolean) {
        val l = layers.getOrNull(index) ?: return
        if (l.visible != visible) { l.visible = visible; dirtyAll() }
    }
    @Synchronized fun setLayerOpacity(index: Int, opacity: Double) {
        layers.getOrNull(index)?.opacity = opacity.coerceIn(0.0, 1.0)
        dirtyAll()
    }
    /** Any mode but "normal" is composited by [blendPixel]. */
    @Synchronized fun setLayerBlendMode(index: Int, mode: String) {
        layers.getOrNull(index)?.blendMode = mode
        dirtyAll()
    }
    /** A clipped layer shows only where the nearest unclipped layer below it has pixels. */
    @Synchronized fun setLayerClipped(index: Int, clipped: Boolean) {
        val l = layers.getOrNull(index) ?: return
        if (l.clipped != clipped) { l.clipped = clipped; dirtyAll() }
    }
    /** Alpha lock: strokes on the layer only paint where it already has pixels. */
    @Synchronized fun layerAlphaInherited(index: Int): Boolean = layers.getOrNull(index)?.alphaInherited ?: false
    @Synchronized fun setLayerAlphaInherited(index: Int, on: Boolean) { layers.getOrNull(index)?.alphaInherited = on }
    /** A group is a flagged empty layer here: layers don't nest (see [layerDepth]). */
    @Synchronized fun layerIsGroup(index: Int): Boolean = layers.getOrNull(index)?.group ?: false
    @Synchronized fun addGroupLayer(name: String) {
        record()
        layers[insertLayer(name)].group = true
    }

    /** Draws the layer at [index] (with its opacity) onto the one below and removes it; the lower one becomes current. */
    @Synchronized fun mergeDown(index: Int): Boolean {
        if (index !in 1 until layers.size) return false
        record()
        val top = layers[index]
        val below = layers[index - 1]
        shown(top)?.let { b -> Canvas(editable(below)).drawBitmap(b, 0f, 0f, layerPaint.apply { alpha = (top.opacity * 255).roundToInt().coerceIn(0, 255) }) }
        layers.removeAt(index)
        current = index - 1
        dirtyAll()
        return true
    }

    /** Adds an empty layer above the current one and makes it current. */
    @Synchronized fun addLayer(name: String) {
        record()
        insertLayer(name)
    }

    /** The last layer is never removed. */
    @Synchronized fun removeLayer(index: Int) {
        if (index !in layers.indices || layers.size <= 1) return
        record()
        layers.removeAt(index)
        if (current > index || current >= layers.size) current--
        dirtyAll()
    }

    /** Moves the layer at [index] to just above the layer at [target]; the current layer stays the same layer. */
    @Synchronized fun moveLayerAbove(index: Int, target: Int): Boolean {
        if (index !in layers.indices || target !in layers.indices || index == target) return false
        record()
        val currentId = layers[current].id
        val l = layers.removeAt(index)
        layers.add(if (target > index) target else target + 1, l)
        current = layers.indexOfFirst { it.id == currentId }
        dirtyAll()
        return true
    }

    @Synchronized fun clearLayer(index: Int) {
        val l = layers.getOrNull(index) ?: return
        record()
        setShown(l, blank())
        dirtyAll()
    }

    /** Draws [bitmap] (red and blue swapped, see [swapPaint]) onto the current layer at ([x], [y]). */
    @Synchronized fun stampBitmap(x: Int, y: Int, bitmap: Bitmap) {
        val l = currentLayer() ?: return
        record()
        Canvas(editable(l)).drawBitmap(bitmap, x.toFloat(), y.toFloat(), swapPaint)
        dirty(Rect(x, y, x + bitmap.width, y + bitmap.height))
    }

    /** Mirrors every layer's pixels, left to right when [horizontal], else top to bottom. */
    @Synchronized fun flipCanvas(horizontal: Boolean) {
        record()
        val m = Matrix().apply { if (horizontal) setScale(-1f, 1f, width / 2f, 0f) else setScale(1f, -1f, 0f, height / 2f) }
        for (l in layers) {
            val frames = if (l.animated) l.keys.entries.toList() else emptyList()
            l.pixels = flipped(l.pixels, m)
            frames.forEach { (t, b) -> l.keys[t] = flipped(b, m) }
        }
        dirtyAll()
    }
    private fun flipped(b: Bitmap, m: Matrix) = blank(b.width, b.height).also { Canvas(it).drawBitmap(b, m, copyPaint) }

    /** Adds a layer [name] above the current one holding the visible layers merged; it becomes current. */
    @Synchronized fun stampVisibleLayers(name: String) {
        record()
        val merged = blank()
        composite(Canvas(merged), 0, 0)
        layers[insertLayer(name)].pixels = merged
        dirtyAll()
    }

    // ── Undo ────────────────────────────────────────────────────────────────────────────────

    /** Snapshots the document before a change; inside an undo macro only the macro's first snapshot counts. */
    private fun record() {
        if (macroDepth > 0) return
        undoStack += snap()
        if (undoStack.size > 30) undoStack.removeAt(0)
        redoStack.clear()
    }
    private fun snap() = Snap(layers.map { it.copy() }, current, width, height)
    private fun restore(s: Snap) {
        stroke = null
        width = s.w; height = s.h
        layers = ArrayList(s.layers)
        current = s.current.coerceIn(0, max(0, layers.size - 1))
        dirtyAll()
    }

    @Synchronized fun undo(): Boolean {
        val s = undoStack.removeLastOrNull() ?: return false
        redoStack += snap()
        restore(s)
        return true
    }

    @Synchronized fun redo(): Boolean {
        val s = redoStack.removeLastOrNull() ?: return false
        undoStack += snap()
        restore(s)
        return true
    }

    /** Everything until [endUndoMacro] undoes as one step. */
    @Synchronized fun beginUndoMacro(name: String) {
        record()
        macroDepth++
    }
    @Synchronized fun endUndoMacro() { if (macroDepth > 0) macroDepth-- }

    // ── Brush and strokes ───────────────────────────────────────────────────────────────────

    /** [color] is "#RRGGBB" or "#AARRGGBB"; anything else keeps the colour. */
    @Synchronized fun setBrushColor(color: String) { runCatching { Color.parseColor(color) }.onSuccess { brushColor = it } }
    @Synchronized fun setBrushSize(v: Double) { brushSize = v }
    @Synchronized fun setBrushOpacity(v: Double) { brushOpacity = v.coerceIn(0.0, 1.0) }
    @Synchronized fun setBrushFlow(v: Double) { brushFlow = v.coerceIn(0.0, 1.0) }
    @Synchronized fun setPresetIsEraser(isEraser: Boolean) { brushEraser = isEraser }
    /** "erase" makes the brush erase; other ops draw normally. */
    @Synchronized fun setBrushCompositeOp(op: String) { brushOp = op }
    /** A round line has no secondary colour, angle or texture: these are accepted and not drawn. */
    @Synchronized fun setBrushSecondaryColor(color: String) {}
    @Synchronized fun setBrushAngle(deg: Double) {}
    @Synchronized fun setBrushTexture(enabled: Boolean, scale: Double, strength: Double, mode: String, pattern: String) {}

    /** Every preset draws the same round line, so any preset index is accepted. */
    @Synchronized fun loadBrushPreset(index: Int): Boolean = index >= 0
    /** No engine defaults: an empty array makes callers keep their own. */
    @Synchronized fun brushPresetDefaults(index: Int): DoubleArray = DoubleArray(0)
    @Synchronized fun brushPresetCompositeOp(index: Int): String = "normal"
    @Synchronized fun brushPresetTipFilename(index: Int): String = ""
    @Synchronized fun brushPresetPaintOpId(index: Int): String = "paintbrush"

    private fun brushPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = brushSize.toFloat().coerceAtLeast(1f)
        color = brushColor
        alpha = (Color.alpha(brushColor) * brushOpacity * brushFlow).roundToInt().coerceIn(0, 255)
        if (brushEraser || brushOp == "erase") xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private fun begin(s: Stroke, x: Float, y: Float): Rect {
        s.path.moveTo(x, y)
        s.x = x
        s.y = y
        return strokeTo(s, x, y)
    }

    /**
     * Extends [s] to ([x], [y]). The segment's box is put back from the stroke's base and the
     * whole path drawn again inside it, so a see-through stroke doesn't darken where segments meet.
     */
    private fun strokeTo(s: Stroke, x: Float, y: Float): Rect {
        val pad = s.paint.strokeWidth / 2f + 2f
        val box = Rect(
            floor(min(s.x, x) - pad).toInt(), floor(min(s.y, y) - pad).toInt(),
            ceil(max(s.x, x) + pad).toInt(), ceil(max(s.y, y) + pad).toInt(),
        )
        s.path.lineTo(x, y)
        s.x = x
        s.y = y
        // Mirrored copies land anywhere on the canvas, so with mirrors the whole canvas is redrawn.
        if (s.mirrors.isNotEmpty()) box.set(0, 0, width, height)
        val c = Canvas(s.target)
        c.clipRect(box)
        if (s.base != null) c.drawBitmap(s.base, 0f, 0f, copyPaint) else c.drawColor(0, PorterDuff.Mode.CLEAR)
        c.drawPath(s.path, s.paint)
        for (m in s.mirrors) c.drawPath(Path(s.path).apply { transform(m) }, s.paint)
        if (s.clip != null) keepInside(s.target, s.base, s.clip, box)
        return box
    }

    /** Starts a stroke on the current layer. Pressure, tilt and rotation don't change the plain line. */
    @Synchronized fun touchStrokeStart(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        val l = currentLayer()?.takeIf { !it.locked } ?: return
        record()
        val base = shown(l)
        val paint = brushPaint().apply { if (l.alphaInherited && xfermode == null) xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
        stroke = Stroke(editable(l), base, paint, selection, strokeMirrors).also { dirty(begin(it, x, y)) }
    }

    @Synchronized fun touchStrokeMove(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        stroke?.let { dirty(strokeTo(it, x, y)) }
    }

    @Synchronized fun touchStrokeEnd() { stroke = null }

    /** Symmetry: each stroke is also drawn through every one of [mirrors] (document pixels); empty for none. */
    @Synchronized fun setStrokeMirrors(mirrors: List<Matrix>) { strokeMirrors = mirrors.map { Matrix(it) } }

    // ── Transform, canvas size, liquify ────────────────────────────────────────────────────

    /**
     * Starts transforming the current layer: returns a copy of its pixels and empties the layer,
     * so only the moved copy shows. [transformApply] draws it back transformed, [undo] cancels.
     */
    @Synchronized fun transformBegin(): Bitmap? {
        val l = currentLayer() ?: return null
        record()
        val pixels = shown(l)?.copy(Bitmap.Config.ARGB_8888, false) ?: blank()
        setShown(l, blank())
        dirtyAll()
        return pixels
    }

    /** Bounds of [b]'s pixels that aren't fully transparent, or null when there are none. */
    @Synchronized fun contentBounds(b: Bitmap): Rect? {
        val w = b.width
        val px = IntArray(w * b.height).also { b.getPixels(it, 0, w, 0, 0, w, b.height) }
        var l = w; var t = b.height; var r = -1; var bt = -1
        for (i in px.indices) if (px[i] ushr 24 != 0) {
            val x = i % w; val y = i / w
            if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > bt) bt = y
        }
        return if (r < 0) null else Rect(l, t, r + 1, bt + 1)
    }

    /**
     * Draws [src] onto the current layer through [matrix]; or, with [meshSrc] and [meshDst] (4x4
     * row-major points, x and y each), cell by cell from the source grid to the moved one.
     */
    @Synchronized fun transformApply(src: Bitmap, matrix: Matrix?, meshSrc: FloatArray? = null, meshDst: FloatArray? = null) {
        val l = currentLayer() ?: return
        val c = Canvas(editable(l))
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        if (matrix != null) c.drawBitmap(src, matrix, paint)
        if (meshSrc != null && meshDst != null) for (row in 0 until 3) for (col in 0 until 3) {
            val idx = intArrayOf(row * 4 + col, row * 4 + col + 1, (row + 1) * 4 + col + 1, (row + 1) * 4 + col)
            val s = FloatArray(8) { meshSrc[idx[it / 2] * 2 + it % 2] }
            val d = FloatArray(8) { meshDst[idx[it / 2] * 2 + it % 2] }
            val m = Matrix()
            if (!m.setPolyToPoly(s, 0, d, 0, 4)) continue
            c.save()
            c.clipPath(Path().apply { moveTo(d[0], d[1]); lineTo(d[2], d[3]); lineTo(d[4], d[5]); lineTo(d[6], d[7]); close() })
            c.concat(m)
            c.clipRect(s[0], s[1], s[4], s[5])
            c.drawBitmap(src, 0f, 0f, paint)
            c.restore()
        }
        dirtyAll()
    }

    /**
     * The canvas becomes [w] x [h] with its old point ([x], [y]) at the new top-left: a crop, or an
     * extension where the box reaches outside (the new parts are transparent).
     */
    @Synchronized fun cropCanvas(x: Int, y: Int, w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        record()
        resizeLayers(w, h) { c, b -> c.drawBitmap(b, -x.toFloat(), -y.toFloat(), null) }
    }

    /** Scales every layer (and keyframe) to [w] x [h]. */
    @Synchronized fun resampleCanvas(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        record()
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        resizeLayers(w, h) { c, b -> c.drawBitmap(b, null, Rect(0, 0, w, h), paint) }
    }

    private fun resizeLayers(w: Int, h: Int, draw: (Canvas, Bitmap) -> Unit) {
        fun moved(b: Bitmap) = blank(w, h).also { draw(Canvas(it), b) }
        layers = ArrayList(layers.map { old ->
            old.copy().apply {
                pixels = moved(old.pixels)
                keys.replaceAll { _, b -> moved(b) }
            }
        })
        width = w; height = h
        pending.clear(); bufferDirty.setEmpty()
        dirtyAll()
    }

    /**
     * One liquify dab on the current layer at ([x1], [y1]), the drag having come from ([x0], [y0]):
     * pixels within [radius] are moved, most at the centre ([hardness] widens the full-strength
     * core). [mode]: 0 push along the drag, 5 and 6 push to its left and right, 1 bloat, 2 pucker,
     * 3 and 4 twirl clockwise and counter-clockwise.
     */
    @Synchronized fun liquifyDab(x0: Float, y0: Float, x1: Float, y1: Float, radius: Float, strength: Float, hardness: Float, mode: Int) {
        val l = currentLayer() ?: return
        val r = max(1f, radius)
        val box = Rect(floor(x1 - r).toInt(), floor(y1 - r).toInt(), ceil(x1 + r).toInt() + 1, ceil(y1 + r).toInt() + 1)
        if (!box.intersect(0, 0, width, height)) return
        record()
        val target = editable(l)
        val src = IntArray(width * height).also { target.getPixels(it, 0, width, 0, 0, width, height) }
        val out = IntArray(box.width() * box.height())
        val dx = x1 - x0; val dy = y1 - y0
        for (py in box.top until box.bottom) for (px in box.left until box.right) {
            val ox = px + 0.5f - x1; val oy = py + 0.5f - y1
            val d = kotlin.math.sqrt(ox * ox + oy * oy) / r
            var sx = px.toFloat(); var sy = py.toFloat()
            if (d < 1f) {
                val f = strength * (if (d <= hardness) 1f else 1f - (d - hardness) / max(0.0001f, 1f - hardness))
                val (vx, vy) = when (mode) {
                    5 -> dy to -dx
                    6 -> -dy to dx
                    1 -> -ox * 0.1f to -oy * 0.1f
                    2 -> ox * 0.1f to oy * 0.1f
                    3 -> oy * 0.1f to -ox * 0.1f
                    4 -> -oy * 0.1f to ox * 0.1f
                    else -> dx to dy
                }
                // Each pixel takes the colour from where the warp comes from.
                sx -= vx * f; sy -= vy * f
            }
            val ix = sx.roundToInt().coerceIn(0, width - 1); val iy = sy.roundToInt().coerceIn(0, height - 1)
            out[(py - box.top) * box.width() + (px - box.left)] = src[iy * width + ix]
        }
        target.setPixels(out, 0, box.width(), box.left, box.top, box.width(), box.height())
        dirty(box)
    }

    // ── Scratchpad: a separate bitmap the brush studio draws test strokes on ──────────────

    @Synchronized fun scratchpadStart(width: Int, height: Int) {
        scratch = blank(width, height)
        scratchStroke = null
    }
    @Synchronized fun scratchpadClear() {
        scratch?.eraseColor(Color.TRANSPARENT)
        scratchStroke = null
    }
    @Synchronized fun scratchpadStrokeStart(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        val s = scratch ?: return
        scratchStroke = Stroke(s, s.copy(Bitmap.Config.ARGB_8888, false), brushPaint()).also { begin(it, x, y) }
    }
    @Synchronized fun scratchpadStrokeMove(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        scratchStroke?.let { strokeTo(it, x, y) }
    }
    @Synchronized fun scratchpadStrokeEnd() { scratchStroke = null }
    /** Copies the scratchpad into [bitmap], replacing its pixels. */
    @Synchronized fun scratchpadRender(bitmap: Bitmap) {
        val s = scratch ?: return
        Canvas(bitmap).drawBitmap(s, 0f, 0f, copyPaint)
    }

    // ── Rendering ───────────────────────────────────────────────────────────────────────────

    /**
     * Draws the visible layers bottom first, normal blend with their opacity, shifted by (-left, -top).
     * A clipped layer is cut to its base, the nearest unclipped layer below (nothing when that is hidden).
     */
    private fun composite(c: Canvas, left: Int, top: Int) {
        if (layers.any { it.visible && it.blendMode != "normal" }) {
            c.drawBitmap(blendComposite(), -left.toFloat(), -top.toFloat(), null)
            return
        }
        var base: Bitmap? = null
        for (l in layers) {
            val b = if (l.visible) shown(l) else null
            if (!l.clipped) base = b
            if (b == null || (l.clipped && base == null)) continue
            if (l === layers.getOrNull(current)) drawOnion(c, l, left, top)
            layerPaint.alpha = (l.opacity * 255).roundToInt().coerceIn(0, 255)
            if (l.clipped) c.saveLayer(null, null)
            c.drawBitmap(b, -left.toFloat(), -top.toFloat(), layerPaint)
            if (l.clipped) {
                c.drawBitmap(base!!, -left.toFloat(), -top.toFloat(), clipPaint)
                c.restore()
            }
        }
    }

    /**
     * Writes the dirty canvas rects (x, y, w, h) into [out] and returns their count; more rects than
     * [out] holds are merged into one. The rects count as taken.
     */
    @Synchronized fun beginRenderTiles(out: IntArray): Int {
        val cap = out.size / 4
        if (pending.size > cap && cap > 0) {
            val u = Rect()
            pending.forEach { u.union(it) }
            pending.clear()
            pending += u
        }
        val n = min(pending.size, cap)
        for (i in 0 until n) {
            val r = pending[i]
            out[i * 4] = r.left; out[i * 4 + 1] = r.top; out[i * 4 + 2] = r.width(); out[i * 4 + 3] = r.height()
        }
        pending.clear()
        return n
    }

    /** True when changes wait that [beginRenderTiles] has not taken yet. */
    @Synchronized fun renderPendingDirty(): Boolean = pending.isNotEmpty()

    /**
     * Renders the canvas area under [target] (its top-left at [left], [top]): the whole tile when
     * [dirty] is empty, else where the dirty rects (x, y, w, h) meet it. [written] gets the
     * tile-local box rendered (x, y, w, h).
     */
    @Synchronized fun renderTileToBuffer(target: Bitmap, left: Int, top: Int, dirty: IntArray, written: IntArray): Boolean {
        val tile = Rect(left, top, left + target.width, top + target.height)
        val box = Rect()
        if (dirty.isEmpty()) box.set(tile) else for (r in 0 until dirty.size / 4) {
            val d = Rect(dirty[r * 4], dirty[r * 4 + 1], dirty[r * 4] + dirty[r * 4 + 2], dirty[r * 4 + 1] + dirty[r * 4 + 3])
            if (d.intersect(tile)) box.union(d)
        }
        written.fill(0)
        if (box.isEmpty) return true
        box.offset(-left, -top)
        val c = Canvas(target)
        c.clipRect(box)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        composite(c, left, top)
        written[0] = box.left; written[1] = box.top; written[2] = box.width(); written[3] = box.height()
        return true
    }

    /**
     * Renders the canvas into [bitmap] at 1:1: all of it when [clearNegative], else only what
     * changed since the last call, returning false when nothing did. [backgroundBitmap], when
     * given, gets the rendered box (x, y, w, h).
     */
    @Synchronized fun renderToBuffer(bitmap: Bitmap, clearNegative: Boolean, backgroundBitmap: IntArray?): Boolean {
        val box = if (clearNegative) Rect(0, 0, bitmap.width, bitmap.height) else Rect(bufferDirty)
        bufferDirty.setEmpty()
        if (box.isEmpty) return false
        val c = Canvas(bitmap)
        c.clipRect(box)
        c.drawColor(0, PorterDuff.Mode.CLEAR)
        composite(c, 0, 0)
        backgroundBitmap?.let { it[0] = box.left; it[1] = box.top; it[2] = box.width(); it[3] = box.height() }
        return true
    }

    /** The layer's pixels scaled to fill [target]; false when the layer has nothing drawn (the shading assist's "no content"). */
    @Synchronized fun renderLayerCanvas(index: Int, target: Bitmap): Boolean {
        val l = layers.getOrNull(index) ?: return false
        target.eraseColor(Color.TRANSPARENT)
        val b = shown(l) ?: return false
        Canvas(target).drawBitmap(b, null, Rect(0, 0, target.width, target.height), layerPaint.apply { alpha = 255 })
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.any { it ushr 24 != 0 }
    }

    /** The layer's pixels fitted into [target], centred, keeping the aspect ratio. */
    @Synchronized fun renderLayerThumb(index: Int, target: Bitmap): Boolean {
        val l = layers.getOrNull(index) ?: return false
        target.eraseColor(Color.TRANSPARENT)
        val b = shown(l) ?: return true
        drawFitted(b, target)
        return true
    }

    /** Draws [b] into [target], scaled to fit, centred, keeping the aspect ratio. */
    private fun drawFitted(b: Bitmap, target: Bitmap) {
        val s = min(target.width / b.width.toFloat(), target.height / b.height.toFloat())
        val c = Canvas(target)
        c.translate((target.width - b.width * s) / 2f, (target.height - b.height * s) / 2f)
        c.scale(s, s)
        c.drawBitmap(b, 0f, 0f, layerPaint.apply { alpha = 255 })
    }

    /** 0: the layer snapshot page is not the source of truth, callers keep their own layer list. */
    @Synchronized fun nativeSnapshotMode(): Int = 0
    @Synchronized fun nativeSnapshotSize(): Int = SnapshotCodec.HEADER_BYTES + layers.size * SnapshotCodec.LAYER_BYTES

    /** Writes the layer list in [SnapshotCodec]'s page layout; a too small [buffer] gets minus the size needed. */
    @Synchronized fun nativeSnapshotFill(buffer: ByteBuffer): Int {
        val need = nativeSnapshotSize()
        if (buffer.capacity() < need) return -need
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until need) buffer.put(i, 0)
        buffer.putInt(0, SnapshotCodec.MAGIC).putInt(8, width).putInt(12, layers.size).putInt(16, height)
            .putInt(24, SnapshotCodec.LAYER_BYTES)
        layers.forEachIndexed { i, l ->
            val o = SnapshotCodec.HEADER_BYTES + i * SnapshotCodec.LAYER_BYTES
            val flags = (if (l.visible) SnapshotCodec.FLAG_VISIBLE else 0) or (if (l.clipped) SnapshotCodec.FLAG_CLIPPED else 0)
            buffer.putLong(o, l.id).putDouble(o + 8, l.opacity).putInt(o + 16, i).putInt(o + 52, flags)
            for ((at, text, cap) in listOf(Triple(o + 56, l.name, 64), Triple(o + 120, l.blendMode, 32))) {
                text.toByteArray().take(cap - 1).forEachIndexed { j, b -> buffer.put(at + j, b) }
            }
        }
        return need
    }

    // ── Fill ────────────────────────────────────────────────────────────────────────────────

    /**
     * Flood fill of the current layer from ([x], [y]) with [color]: the connected pixels whose
     * channels each differ from the start pixel's by at most [tolerance] (0..255). False off the canvas.
     */
    @Synchronized fun fillAt(x: Int, y: Int, tolerance: Int, color: Int): Boolean {
        val l = currentLayer() ?: return false
        if (x !in 0 until width || y !in 0 until height) return false
        record()
        val b = editable(l)
        val px = IntArray(width * height).also { b.getPixels(it, 0, width, 0, 0, width, height) }
        val start = px[y * width + x]
        fun near(c: Int) = abs(Color.alpha(c) - Color.alpha(start)) <= tolerance && abs(Color.red(c) - Color.red(start)) <= tolerance &&
            abs(Color.green(c) - Color.green(start)) <= tolerance && abs(Color.blue(c) - Color.blue(start)) <= tolerance
        val seen = BooleanArray(px.size)
        val stack = ArrayDeque<Int>().apply { add(y * width + x) }
        seen[y * width + x] = true
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            px[i] = color
            val cx = i % width
            for (n in intArrayOf(if (cx > 0) i - 1 else -1, if (cx < width - 1) i + 1 else -1, i - width, i + width)) {
                if (n in px.indices && !seen[n] && near(px[n])) { seen[n] = true; stack.add(n) }
            }
        }
        b.setPixels(px, 0, width, 0, 0, width, height)
        dirtyAll()
        return true
    }

    /**
     * Fills the polygon ([xs], [ys]) on the current layer with the brush colour, grown by [expand]
     * px (or with the fill pattern, see [setFillPattern]). [method] picks the pixels of the sampled image (the composite if [sampleMerged], else
     * the layer): 0 all, 2 transparent ones, 1 those near [specificColor], 4 all others; [tolerance]
     * is 1..100 percent. Feather, gap closing and the contour option are not applied here.
     */
    /** The pattern fills use instead of the brush colour ([png] is the encoded image); null: the colour. */
    @Synchronized fun setFillPattern(png: ByteArray?) {
        fillPattern = png?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    private var fillPattern: Bitmap? = null

    @Synchronized fun encloseAndFill(
        xs: IntArray, ys: IntArray, count: Int, tolerance: Int, sampleMerged: Boolean, expand: Int,
        feather: Int, closeGap: Int, method: Int, specificColor: Int, includeContour: Boolean,
    ) {
        val l = currentLayer() ?: return
        if (count < 3) return
        val path = Path().apply {
            moveTo(xs[0].toFloat(), ys[0].toFloat())
            for (i in 1 until count) lineTo(xs[i].toFloat(), ys[i].toFloat())
            close()
        }
        val bounds = RectF().also { path.computeBounds(it, true) }
        val pad = max(0, expand) + 1
        val box = Rect(floor(bounds.left).toInt() - pad, floor(bounds.top).toInt() - pad,
            ceil(bounds.right).toInt() + pad, ceil(bounds.bottom).toInt() + pad)
        if (!box.intersect(0, 0, width, height)) return
        val w = box.width()
        val h = box.height()
        val mask = blank(w, h)
        Canvas(mask).apply {
            translate(-box.left.toFloat(), -box.top.toFloat())
            drawPath(path, Paint().apply {
                style = if (expand > 0) Paint.Style.FILL_AND_STROKE else Paint.Style.FILL
                strokeWidth = expand * 2f
                strokeJoin = Paint.Join.ROUND
            })
        }
        val sample = blank(w, h)
        if (sampleMerged) composite(Canvas(sample), box.left, box.top)
        else shown(l)?.let { Canvas(sample).drawBitmap(it, -box.left.toFloat(), -box.top.toFloat(), null) }
        val m = IntArray(w * h).also { mask.getPixels(it, 0, w, 0, 0, w, h) }
        val s = IntArray(w * h).also { sample.getPixels(it, 0, w, 0, 0, w, h) }
        val fill = (brushColor and 0xFFFFFF) or ((Color.alpha(brushColor) * brushOpacity).roundToInt() shl 24)
        // With a fill pattern set, the pattern tiled from the canvas's corner takes the colour's place.
        val tiled = fillPattern?.let { p ->
            IntArray(w * h).also { blank(w, h).apply { Canvas(this).drawPaint(Paint().apply {
                shader = BitmapShader(p, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).apply { setLocalMatrix(Matrix().apply { setTranslate(-box.left.toFloat(), -box.top.toFloat()) }) }
            }) }.getPixels(it, 0, w, 0, 0, w, h) }
        }
        val limit = tolerance * 255
        val out = IntArray(w * h) { i ->
            val px = s[i]
            val near = maxOf(abs(Color.red(px) - Color.red(specificColor)), abs(Color.green(px) - Color.green(specificColor)),
                abs(Color.blue(px) - Color.blue(specificColor)), abs(Color.alpha(px) - Color.alpha(specificColor))) * 100 <= limit
            val take = when (method) {
                2 -> Color.alpha(px) * 100 <= limit
                1 -> near
                4 -> !near
                else -> true
            }
            if (Color.alpha(m[i]) >= 128 && take) tiled?.get(i) ?: fill else 0
        }
        record()
        Canvas(editable(l)).drawBitmap(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888), box.left.toFloat(), box.top.toFloat(), null)
        dirty(box)
    }

    /**
     * Fills the current layer (inside the selection, if any) with a gradient from ([x1], [y1]) to
     * ([x2], [y2]) through [colors] at [positions]. [type]: 0 linear, 1 radial, 2 angle, 3 symmetric
     * (linear both ways from the start), 4 diamond (drawn radial here); [repeat]: 0 none, 1 loop,
     * 2 mirror; [opacity] 0..1.
     */
    @Synchronized fun fillGradient(x1: Float, y1: Float, x2: Float, y2: Float, colors: IntArray, positions: FloatArray, type: Int, repeat: Int, opacity: Float) {
        val l = currentLayer() ?: return
        if (colors.size < 2) return
        val tile = when (repeat) { 1 -> Shader.TileMode.REPEAT; 2 -> Shader.TileMode.MIRROR; else -> Shader.TileMode.CLAMP }
        val r = max(1f, Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat())
        val shader = when (type) {
            1, 4 -> RadialGradient(x1, y1, r, colors, positions, tile)
            2 -> SweepGradient(x1, y1, colors, positions)
            3 -> LinearGradient(2 * x1 - x2, 2 * y1 - y2, x2, y2, colors.reversedArray() + colors.drop(1),
                (positions.map { 0.5f - it / 2f }.reversed() + positions.drop(1).map { 0.5f + it / 2f }).toFloatArray(), tile)
            else -> LinearGradient(x1, y1, x2, y2, colors, positions, tile)
        }
        val piece = blank().also { Canvas(it).drawPaint(Paint().apply { this.shader = shader; alpha = (opacity * 255).roundToInt().coerceIn(0, 255) }) }
        selection?.let { Canvas(piece).drawBitmap(it, 0f, 0f, clipPaint) }
        record()
        Canvas(editable(l)).drawBitmap(piece, 0f, 0f, null)
        dirtyAll()
    }

    // ── Colour picking ──────────────────────────────────────────────────────────────────────

    /** The colour at ([x], [y]): of the composite when [sampleMerged], else of the current layer; 0 outside. */
    @Synchronized fun pickColor(x: Int, y: Int, sampleMerged: Boolean): Int {
        if (x !in 0 until width || y !in 0 until height) return 0
        if (!sampleMerged) return currentLayer()?.let { shown(it) }?.getPixel(x, y) ?: 0
        val one = blank(1, 1)
        composite(Canvas(one), x, y)
        return one.getPixel(0, 0)
    }

    // ── Selection ───────────────────────────────────────────────────────────────────────────
    // Modes: 0 replace, 1 add, 2 subtract, 3 intersect.

    private fun maskAlpha(m: Bitmap): IntArray = IntArray(width * height).also { m.getPixels(it, 0, width, 0, 0, width, height) }
        .also { for (i in it.indices) it[i] = it[i] ushr 24 }

    private fun maskOf(alpha: IntArray): Bitmap? {
        if (alpha.all { it == 0 }) return null
        return Bitmap.createBitmap(IntArray(alpha.size) { alpha[it] shl 24 }, width, height, Bitmap.Config.ARGB_8888)
            .copy(Bitmap.Config.ARGB_8888, true)
    }

    /** Puts [shape] (a mask of this document's size) together with the selection by [mode]. */
    private fun combine(shape: IntArray, mode: Int) {
        val old = selection?.let { maskAlpha(it) } ?: IntArray(width * height)
        val out = IntArray(shape.size) { i ->
            when (mode) {
                1 -> max(old[i], shape[i])
                2 -> old[i] * (255 - shape[i]) / 255
                3 -> min(old[i], shape[i])
                else -> shape[i]
            }
        }
        selection = maskOf(out)
    }

    private fun selectPath(path: Path, mode: Int) {
        val m = blank()
        Canvas(m).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG))
        combine(maskAlpha(m), mode)
    }

    @Synchronized fun selectRect(left: Float, top: Float, right: Float, bottom: Float, mode: Int) =
        selectPath(Path().apply { addRect(min(left, right), min(top, bottom), max(left, right), max(top, bottom), Path.Direction.CW) }, mode)

    @Synchronized fun selectEllipse(left: Float, top: Float, right: Float, bottom: Float, mode: Int) =
        selectPath(Path().apply { addOval(min(left, right), min(top, bottom), max(left, right), max(top, bottom), Path.Direction.CW) }, mode)

    /** The polygon ([xs], [ys]) closed; fewer than three points select nothing new. */
    @Synchronized fun selectPolygon(xs: FloatArray, ys: FloatArray, count: Int, mode: Int) {
        if (count < 3) return
        selectPath(Path().apply {
            moveTo(xs[0], ys[0])
            for (i in 1 until count) lineTo(xs[i], ys[i])
            close()
        }, mode)
    }

    /**
     * Selects the pixels whose colour is within [tolerance] (1..100 percent of each channel) of the
     * one at ([x], [y]): those joined to it when [contiguous], else all over the canvas.
     */
    @Synchronized fun magicWandSelect(x: Int, y: Int, tolerance: Int, sampleMerged: Boolean, contiguous: Boolean, mode: Int) {
        if (x !in 0 until width || y !in 0 until height) return
        val sample = blank()
        if (sampleMerged) composite(Canvas(sample), 0, 0) else currentLayer()?.let { shown(it) }?.let { Canvas(sample).drawBitmap(it, 0f, 0f, null) }
        val px = IntArray(width * height).also { sample.getPixels(it, 0, width, 0, 0, width, height) }
        val seed = px[y * width + x]
        val limit = tolerance * 255
        fun near(c: Int) = maxOf(abs(Color.red(c) - Color.red(seed)), abs(Color.green(c) - Color.green(seed)),
            abs(Color.blue(c) - Color.blue(seed)), abs(Color.alpha(c) - Color.alpha(seed))) * 100 <= limit
        val out = IntArray(px.size)
        if (!contiguous) {
            for (i in px.indices) if (near(px[i])) out[i] = 255
        } else {
            val stack = ArrayDeque<Int>().apply { add(y * width + x) }
            out[y * width + x] = 255
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                val cx = i % width
                for (n in intArrayOf(if (cx > 0) i - 1 else -1, if (cx < width - 1) i + 1 else -1, i - width, i + width)) {
                    if (n in out.indices && out[n] == 0 && near(px[n])) { out[n] = 255; stack.add(n) }
                }
            }
        }
        combine(out, mode)
    }

    @Synchronized fun hasSelection(): Boolean = selection != null
    @Synchronized fun clearSelection() { selection = null }
    /** The selection mask (alpha is the selection), a copy; null when nothing is selected. */
    @Synchronized fun selectionMask(): Bitmap? = selection?.copy(Bitmap.Config.ARGB_8888, false)

    @Synchronized fun invertSelection() {
        val a = selection?.let { maskAlpha(it) } ?: IntArray(width * height)
        selection = maskOf(IntArray(a.size) { 255 - a[it] })
    }

    /** One pass of [radius] over the mask, rows then columns: the window's mean, or its max / min. */
    private fun filter(a: IntArray, radius: Int, op: (IntArray, Int, Int) -> Int): IntArray {
        val tmp = IntArray(a.size)
        val win = IntArray(2 * radius + 1)
        for (y in 0 until height) for (x in 0 until width) {
            var n = 0
            for (d in -radius..radius) { val xx = x + d; if (xx in 0 until width) win[n++] = a[y * width + xx] }
            tmp[y * width + x] = op(win, n, radius)
        }
        val out = IntArray(a.size)
        for (y in 0 until height) for (x in 0 until width) {
            var n = 0
            for (d in -radius..radius) { val yy = y + d; if (yy in 0 until height) win[n++] = tmp[yy * width + x] }
            out[y * width + x] = op(win, n, radius)
        }
        return out
    }
    private val mean = { w: IntArray, n: Int, _: Int -> var s = 0; for (i in 0 until n) s += w[i]; s / max(1, n) }
    private val most = { w: IntArray, n: Int, _: Int -> var s = 0; for (i in 0 until n) s = max(s, w[i]); s }
    private val least = { w: IntArray, n: Int, r: Int -> var s = if (n < 2 * r + 1) 0 else 255; for (i in 0 until n) s = min(s, w[i]); s }

    /** Softens the selection's edge over [radius] px. */
    @Synchronized fun featherSelection(radius: Int) {
        val s = selection ?: return
        if (radius > 0) selection = maskOf(filter(maskAlpha(s), radius, mean))
    }

    /** Grows the selection by [radius] px, or shrinks it by -[radius]. */
    @Synchronized fun growSelection(radius: Int) {
        val s = selection ?: return
        if (radius != 0) selection = maskOf(filter(maskAlpha(s), abs(radius), if (radius > 0) most else least))
    }

    /** Rounds the selection's corners and jags over [radius] px, keeping a hard edge. */
    @Synchronized fun smoothSelection(radius: Int) {
        val s = selection ?: return
        if (radius > 0) selection = maskOf(filter(maskAlpha(s), radius, mean).map { if (it >= 128) 255 else 0 }.toIntArray())
    }

    /**
     * The current layer's selected pixels go onto a new layer above it ([newLayer]) or back onto the
     * current layer; [cut] first takes them off the current layer. False when nothing is selected.
     */
    @Synchronized fun copySelectionToLayer(cut: Boolean, newLayer: Boolean): Boolean {
        val l = currentLayer() ?: return false
        val mask = selection ?: return false
        val piece = blank().also { b ->
            val c = Canvas(b)
            shown(l)?.let { c.drawBitmap(it, 0f, 0f, null) }
            c.drawBitmap(mask, 0f, 0f, clipPaint)
        }
        record()
        if (cut) Canvas(editable(l)).drawBitmap(mask, 0f, 0f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) })
        val target = if (newLayer) layers[insertLayer("Layer ${layers.size}")] else l
        Canvas(if (newLayer) target.pixels else editable(target)).drawBitmap(piece, 0f, 0f, null)
        dirtyAll()
        return true
    }

    /** Keeps the stroke just drawn in [box] of [target] inside [clip]: outside it [base] shows, feathered edges blend. */
    private fun keepInside(target: Bitmap, base: Bitmap?, clip: Bitmap, box: Rect) {
        if (!box.intersect(0, 0, width, height)) return
        val w = box.width(); val h = box.height()
        val t = IntArray(w * h).also { target.getPixels(it, 0, w, box.left, box.top, w, h) }
        val m = IntArray(w * h).also { clip.getPixels(it, 0, w, box.left, box.top, w, h) }
        val b = IntArray(w * h).also { if (base != null) base.getPixels(it, 0, w, box.left, box.top, w, h) }
        for (i in t.indices) {
            val a = m[i] ushr 24
            if (a == 255) continue
            t[i] = if (a == 0) b[i] else {
                var out = 0
                for (sh in intArrayOf(24, 16, 8, 0)) {
                    val from = (b[i] ushr sh) and 0xFF
                    out = out or ((from + (((t[i] ushr sh) and 0xFF) - from) * a / 255) shl sh)
                }
                out
            }
        }
        target.setPixels(t, 0, w, box.left, box.top, w, h)
    }

    // ── Stored selections ───────────────────────────────────────────────────────────────────

    @Synchronized fun savedSelectionCount(): Int = savedSelections.size
    @Synchronized fun savedSelectionName(index: Int): String = savedSelections.getOrNull(index)?.first ?: ""
    /** The stored mask, a copy. */
    @Synchronized fun savedSelectionMask(index: Int): Bitmap? = savedSelections.getOrNull(index)?.second?.copy(Bitmap.Config.ARGB_8888, false)

    /** Stores the selection under [name]; false when nothing is selected. */
    @Synchronized fun storeSelection(name: String): Boolean {
        val s = selection ?: return false
        savedSelections += name to s.copy(Bitmap.Config.ARGB_8888, false)
        return true
    }

    /** Puts the selection in place of the stored one at [index], keeping its name. */
    @Synchronized fun overwriteStoredSelection(index: Int): Boolean {
        val s = selection ?: return false
        if (index !in savedSelections.indices) return false
        savedSelections[index] = savedSelections[index].first to s.copy(Bitmap.Config.ARGB_8888, false)
        return true
    }

    @Synchronized fun renameStoredSelection(index: Int, name: String) {
        if (index in savedSelections.indices) savedSelections[index] = name to savedSelections[index].second
    }

    @Synchronized fun deleteStoredSelection(index: Int) { if (index in savedSelections.indices) savedSelections.removeAt(index) }

    /** Puts the stored selection at [index] together with the selection by [mode]. */
    @Synchronized fun loadStoredSelection(index: Int, mode: Int): Boolean {
        val m = savedSelections.getOrNull(index)?.second ?: return false
        if (m.width != width || m.height != height) return false
        combine(maskAlpha(m), mode)
        return true
    }

    // ── Canvas clipboard ────────────────────────────────────────────────────────────────────

    /** Bits: 1 copy, 2 cut (a current layer exists), 4 paste (the clipboard holds pixels). */
    @Synchronized fun canvasClipboardCapabilities(): Int =
        (if (currentLayer() != null) 3 else 0) or (if (clipboard != null) 4 else 0)

    /** Copies the current layer's pixels; [cut] also clears them. */
    @Synchronized fun copyCanvasToClipboard(cut: Boolean): Boolean {
        val l = currentLayer() ?: return false
        clipboard = shown(l)?.copy(Bitmap.Config.ARGB_8888, false) ?: blank()
        if (cut) {
            record()
            setShown(l, blank())
            dirtyAll()
        }
        return true
    }

    /** Puts the clipboard on a new layer above the current one; returns its index, or -1 when empty. */
    @Synchronized fun pasteCanvasClipboard(): Int {
        val clip = clipboard ?: return -1
        record()
        val at = insertLayer("")
        Canvas(layers[at].pixels).drawBitmap(clip, 0f, 0f, null)
        dirtyAll()
        return at
    }

    // ── Animation ───────────────────────────────────────────────────────────────────────────

    /** The document is an animation once any layer is animated. */
    @Synchronized fun animationEnabled(): Boolean = layers.any { it.animated }
    @Synchronized fun animationFramerate(): Int = fps
    @Synchronized fun animationCurrentTime(): Int = time

    /** Moves to frame [time]; [interactive] (a scrub versus a jump) makes no difference here. */
    @Synchronized fun setAnimationCurrentTime(time: Int, interactive: Boolean) {
        val t = max(0, time)
        if (t == this.time) return
        this.time = t
        stroke = null
        if (animationEnabled()) dirtyAll()
    }

    /** Makes the layer animated; its pixels become the keyframe at frame 0. */
    @Synchronized fun enableLayerAnimation(layer: Int): Boolean {
        val l = layers.getOrNull(layer) ?: return false
        if (!l.animated) {
            record()
            l.animated = true
            l.keys[0] = l.pixels
        }
        return true
    }

    /** Puts an empty keyframe at [time] on an animated layer. */
    @Synchronized fun addKeyframe(layer: Int, time: Int): Boolean {
        val l = layers.getOrNull(layer)?.takeIf { it.animated } ?: return false
        record()
        l.keys[max(0, time)] = blank()
        dirtyAll()
        return true
    }

    /** Keyframe times of the layer, ascending; empty when it isn't animated. */
    @Synchronized fun animationKeyframes(layer: Int): IntArray =
        layers.getOrNull(layer)?.takeIf { it.animated }?.keys?.keys?.toIntArray() ?: IntArray(0)

    @Synchronized fun setAnimationFramerate(fps: Int) { this.fps = fps.coerceIn(1, 240) }

    /** Frames the layer's last keyframe is held for (at least 1). */
    @Synchronized fun layerLastFrameHold(layer: Int): Int = layers.getOrNull(layer)?.hold ?: 1
    @Synchronized fun setLayerLastFrameHold(layer: Int, hold: Int) { layers.getOrNull(layer)?.hold = max(1, hold) }

    /** Removes the keyframe at [time]; the layer keeps at least one. */
    @Synchronized fun removeKeyframe(layer: Int, time: Int): Boolean {
        val l = layers.getOrNull(layer)?.takeIf { it.animated && time in it.keys && it.keys.size > 1 } ?: return false
        record()
        l.keys.remove(time)
        dirtyAll()
        return true
    }

    /** Moves the keyframe at [from] to the free time [to]. */
    @Synchronized fun moveKeyframe(layer: Int, from: Int, to: Int): Boolean {
        val l = layers.getOrNull(layer)?.takeIf { it.animated && from in it.keys && to >= 0 && to !in it.keys } ?: return false
        record()
        l.keys[to] = l.keys.remove(from)!!
        dirtyAll()
        return true
    }

    /** Puts a copy of the keyframe at [from] at [to] (replacing one there). */
    @Synchronized fun copyKeyframe(layer: Int, from: Int, to: Int): Boolean {
        val l = layers.getOrNull(layer)?.takeIf { it.animated && to >= 0 } ?: return false
        val b = l.keys[from] ?: return false
        record()
        l.keys[to] = b
        dirtyAll()
        return true
    }

    /** A keyframe at [at] that shows the keyframes at [a] and [b] mixed by [t] (0 is [a]). */
    @Synchronized fun blendKeyframes(layer: Int, a: Int, b: Int, at: Int, t: Float): Boolean {
        val l = layers.getOrNull(layer)?.takeIf { it.animated && at >= 0 } ?: return false
        val ba = l.keys[a] ?: return false
        val bb = l.keys[b] ?: return false
        record()
        val out = blank()
        Canvas(out).apply {
            drawBitmap(ba, 0f, 0f, Paint().apply { alpha = ((1f - t) * 255).roundToInt() })
            drawBitmap(bb, 0f, 0f, Paint().apply { alpha = (t * 255).roundToInt() })
        }
        l.keys[at] = out
        dirtyAll()
        return true
    }

    /** The keyframe at or before [time] of the layer fitted into [target], like [renderLayerThumb]. */
    @Synchronized fun renderKeyframeThumb(layer: Int, time: Int, target: Bitmap): Boolean {
        val l = layers.getOrNull(layer) ?: return false
        target.eraseColor(Color.TRANSPARENT)
        val b = (if (l.animated) l.keys.floorEntry(time)?.value else l.pixels) ?: return true
        drawFitted(b, target)
        return true
    }

    /** Adds a layer above [layer] holding a copy of its keyframe at [time]; returns its index or -1. */
    @Synchronized fun keyframeToLayer(layer: Int, time: Int, name: String): Int {
        val b = layers.getOrNull(layer)?.keys?.get(time) ?: return -1
        record()
        current = layer
        val at = insertLayer(name)
        layers[at].pixels = b
        dirtyAll()
        return at
    }

    /**
     * Onion skin on the current animated layer: up to [prev] keyframes before the shown one and
     * [next] after it, drawn under it in [prevColor] / [nextColor] at [opacity] (0..255); 0, 0 is off.
     */
    @Synchronized fun setOnionSkin(prev: Int, next: Int, prevColor: Int, nextColor: Int, opacity: Int) {
        onionPrev = max(0, prev); onionNext = max(0, next)
        onionPrevPaint.colorFilter = PorterDuffColorFilter(prevColor, PorterDuff.Mode.SRC_IN)
        onionNextPaint.colorFilter = PorterDuffColorFilter(nextColor, PorterDuff.Mode.SRC_IN)
        onionPrevPaint.alpha = opacity.coerceIn(0, 255); onionNextPaint.alpha = opacity.coerceIn(0, 255)
        dirtyAll()
    }
    @Synchronized fun setOnionSkinSuppressed(suppressed: Boolean) {
        if (onionSuppressed != suppressed) { onionSuppressed = suppressed; dirtyAll() }
    }
    /** Onion skins are drawn from the keyframes each time, so there is no cache to flush. */
    @Synchronized fun flushOnionSkinCaches() {}

    private var onionPrev = 0
    private var onionNext = 0
    private var onionSuppressed = false
    private val onionPrevPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val onionNextPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private fun drawOnion(c: Canvas, l: Layer, left: Int, top: Int) {
        if (onionSuppressed || !l.animated) return
        val at = l.keys.floorKey(time) ?: return
        l.keys.headMap(at).values.toList().takeLast(onionPrev).forEach { c.drawBitmap(it, -left.toFloat(), -top.toFloat(), onionPrevPaint) }
        l.keys.tailMap(at, false).values.take(onionNext).forEach { c.drawBitmap(it, -left.toFloat(), -top.toFloat(), onionNextPaint) }
    }

    // ── Project assets and files ────────────────────────────────────────────────────────────

    /** Stores [bytes] under [key]; they are saved with the project. */
    @Synchronized fun storeRevAsset(key: String, bytes: ByteArray) { assets[key] = bytes.copyOf() }
    @Synchronized fun revAssetBytes(key: String): ByteArray? = assets[key]?.copyOf()

    /**
     * Writes the document to [path] as a zip: meta.json ([metaExtra]'s keys plus width, height,
     * fps, currentLayer, currentTime and "layers"), thumbnail.png, layers/<i>.png and
     * layers/<i>@<frame>.png for keyframes, assets/<key>, and recording.bin when [recording] isn't empty.
     */
    @Synchronized fun saveRevp(path: String, metaExtra: String, recording: ByteArray): Boolean = try {
        val meta = JSONObject(metaExtra.ifBlank { "{}" })
            .put("width", width).put("height", height).put("fps", fps).put("currentLayer", current).put("currentTime", time)
        val file = File(path)
        file.parentFile?.mkdirs()
        val tmp = File("$path.tmp")
        ZipOutputStream(tmp.outputStream()).use { zip ->
            fun put(name: String, write: (OutputStream) -> Unit) {
                zip.putNextEntry(ZipEntry(name)); write(zip); zip.closeEntry()
            }
            fun png(name: String, b: Bitmap) = put(name) { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val list = JSONArray()
            layers.forEachIndexed { i, l ->
                list.put(JSONObject().put("id", l.id).put("name", l.name).put("visible", l.visible)
                    .put("opacity", l.opacity).put("blendMode", l.blendMode).put("clipped", l.clipped)
                    .put("alphaInherited", l.alphaInherited).put("group", l.group).put("depth", l.depth)
                    .put("animated", l.animated).put("keyframes", JSONArray(l.keys.keys.toList())).put("hold", l.hold))
                png("layers/$i.png", l.pixels)
                l.keys.forEach { (t, b) -> png("layers/$i@$t.png", b) }
            }
            put("meta.json") { it.write(meta.put("layers", list).toString().toByteArray()) }
            val s = min(1f, 256f / max(width, height).coerceAtLeast(1))
            val thumb = blank((width * s).roundToInt(), (height * s).roundToInt())
            composite(Canvas(thumb).apply { scale(s, s) }, 0, 0)
            png("thumbnail.png", thumb)
            assets.forEach { (k, v) -> put("assets/$k") { it.write(v) } }
            if (recording.isNotEmpty()) put("recording.bin") { it.write(recording) }
        }
        if (!tmp.renameTo(file)) { tmp.copyTo(file, true); tmp.delete() }
        true
    } catch (e: Exception) {
        Log.e("RalvalorCore", "saveRevp failed: $path", e)
        false
    }

    /**
     * Writes a project of [bitmap] alone (as "Layer 1" over a white "Background") to [path], in
     * [saveRevp]'s layout; the open document stays as it is.
     */
    @Synchronized fun saveImageAsRevp(path: String, bitmap: Bitmap, metaExtra: String): Boolean = try {
        val w = bitmap.width
        val h = bitmap.height
        val bg = blank(w, h).apply { eraseColor(Color.WHITE) }
        val meta = JSONObject(metaExtra.ifBlank { "{}" }).put("width", w).put("height", h).put("fps", 24)
            .put("currentLayer", 1).put("currentTime", 0)
            .put("layers", JSONArray().put(JSONObject().put("id", 1).put("name", "Background"))
                .put(JSONObject().put("id", 2).put("name", "Layer 1")))
        File(path).parentFile?.mkdirs()
        ZipOutputStream(File(path).outputStream()).use { zip ->
            fun put(name: String, write: (OutputStream) -> Unit) {
                zip.putNextEntry(ZipEntry(name)); write(zip); zip.closeEntry()
            }
            put("meta.json") { it.write(meta.toString().toByteArray()) }
            put("layers/0.png") { bg.compress(Bitmap.CompressFormat.PNG, 100, it) }
            put("layers/1.png") { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val s = min(1f, 256f / max(w, h))
            val thumb = blank((w * s).roundToInt(), (h * s).roundToInt())
            Canvas(thumb).apply { scale(s, s); drawBitmap(bg, 0f, 0f, null); drawBitmap(bitmap, 0f, 0f, layerPaint) }
            put("thumbnail.png") { thumb.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        true
    } catch (e: Exception) {
        Log.e("RalvalorCore", "saveImageAsRevp failed: $path", e)
        false
    }

    /** Reads a file written by [saveRevp] as the new document, with empty undo history. */
    @Synchronized fun loadRevp(path: String): Boolean = try {
        ZipFile(path).use { zip ->
            fun bytes(name: String) = zip.getEntry(name)?.let { e -> zip.getInputStream(e).use { it.readBytes() } }
            val meta = JSONObject(String(bytes("meta.json") ?: error("no meta.json")))
            val w = meta.getInt("width")
            val h = meta.getInt("height")
            fun png(name: String) = bytes(name)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?.copy(Bitmap.Config.ARGB_8888, true) ?: blank(w, h)
            val arr = meta.optJSONArray("layers") ?: JSONArray()
            val list = ArrayList<Layer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val l = Layer(o.optLong("id", i + 1L), o.optString("name"), png("layers/$i.png"), o.optBoolean("visible", true),
                    o.optDouble("opacity", 1.0), o.optString("blendMode", "normal"), o.optBoolean("clipped"), o.optBoolean("animated"),
                    alphaInherited = o.optBoolean("alphaInherited"), group = o.optBoolean("group"), hold = o.optInt("hold", 1),
                    depth = o.optInt("depth"))
                val keys = o.optJSONArray("keyframes") ?: JSONArray()
                for (k in 0 until keys.length()) keys.getInt(k).let { t -> l.keys[t] = png("layers/$i@$t.png") }
                list += l
            }
            val loadedAssets = zip.entries().asSequence().filter { it.name.startsWith("assets/") }
                .associate { it.name.removePrefix("assets/") to zip.getInputStream(it).use { s -> s.readBytes() } }
            reset(max(1, w), max(1, h), list, max(0, meta.optInt("currentTime")), meta.optInt("fps", 24))
            current = meta.optInt("currentLayer").coerceIn(0, max(0, list.size - 1))
            assets.putAll(loadedAssets)
        }
        dirtyAll()
        true
    } catch (e: Exception) {
        Log.e("RalvalorCore", "loadRevp failed: $path", e)
        false
    }

    // ── Layer panel: lock, duplicate, moves in and out of groups, blend modes, filters ──────

    @Synchronized fun layerLocked(index: Int): Boolean = layers.getOrNull(index)?.locked ?: false
    /** A locked layer takes no strokes. */
    @Synchronized fun setLayerLocked(index: Int, locked: Boolean) { layers.getOrNull(index)?.locked = locked }

    /** The index after the layer at [index] and the deeper layers that follow it (its group's layers). */
    private fun subtreeEnd(index: Int): Int {
        var end = index + 1
        while (end < layers.size && layers[end].depth > layers[index].depth) end++
        return end
    }

    /** Copies the layer at [index] (with its group's layers) just above it; the copy becomes current. */
    @Synchronized fun duplicateLayer(index: Int): Boolean {
        if (index !in layers.indices) return false
        record()
        val end = subtreeEnd(index)
        val copies = layers.subList(index, end).map { it.copy(nextId++) }
        copies[0].name = "${copies[0].name} copy"
        layers.addAll(end, copies)
        current = end
        dirtyAll()
        return true
    }

    /**
     * Moves the layer at [index] with its group's layers to just below position [before] of the
     * list as it is now (layerCount() puts them on top), the moved layer at group [depth]: into a
     * group, out of one, or along its level. The current layer stays the same layer.
     */
    @Synchronized fun moveLayerTo(index: Int, before: Int, depth: Int): Boolean {
        if (index !in layers.indices || before !in 0..layers.size) return false
        val end = subtreeEnd(index)
        if (before in index + 1 until end) return false
        if ((before == index || before == end) && layers[index].depth == depth) return false
        record()
        val currentId = layers.getOrNull(current)?.id
        val block = ArrayList(layers.subList(index, end))
        val shift = depth - block[0].depth
        block.forEach { it.depth = max(0, it.depth + shift) }
        layers.subList(index, end).clear()
        layers.addAll(if (before > index) before - block.size else before, block)
        current = layers.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        dirtyAll()
        return true
    }

    /** The composite with blend modes, drawn in software; kept until something changes ([dirty]). */
    private var blended: Bitmap? = null
    private val nonSeparable = setOf("hue", "saturation", "color", "luminosity_sai", "value")

    private fun blendComposite(): Bitmap {
        blended?.let { return it }
        val n = width * height
        val out = IntArray(n)
        var base: IntArray? = null
        for (l in layers) {
            val b = if (l.visible) shown(l) else null
            if (b == null) {
                if (!l.clipped) base = null
                continue
            }
            val src = IntArray(n).also { b.getPixels(it, 0, width, 0, 0, width, height) }
            if (!l.clipped) base = src else if (base == null) continue
            val op = l.opacity.toFloat()
            for (i in 0 until n) {
                var sa = (src[i] ushr 24) / 255f * op
                if (l.clipped) sa *= (base!![i] ushr 24) / 255f
                if (sa > 0f) out[i] = blendPixel(out[i], src[i], sa, l.blendMode)
            }
        }
        return blank().also { it.setPixels(out, 0, width, 0, 0, width, height); blended = it }
    }

    /** [src] (its alpha replaced by [sa]) over [dst] with [mode]: the separable or non-separable formula, then source-over. */
    private fun blendPixel(dst: Int, src: Int, sa: Float, mode: String): Int {
        val da = (dst ushr 24) / 255f
        val cb = floatArrayOf(Color.red(dst) / 255f, Color.green(dst) / 255f, Color.blue(dst) / 255f)
        if (mode == "erase") return (((da * (1f - sa)) * 255f).roundToInt() shl 24) or (dst and 0xFFFFFF)
        val cs = floatArrayOf(Color.red(src) / 255f, Color.green(src) / 255f, Color.blue(src) / 255f)
        val mixed = if (mode in nonSeparable) blendNonSeparable(mode, cb, cs) else FloatArray(3) { blendChannel(mode, cb[it], cs[it]) }
        val ao = sa + da * (1f - sa)
        val c = IntArray(3) { ((sa * (1f - da) * cs[it] + sa * da * mixed[it] + (1f - sa) * da * cb[it]) / ao * 255f).roundToInt().coerceIn(0, 255) }
        return Color.argb((ao * 255f).roundToInt().coerceIn(0, 255), c[0], c[1], c[2])
    }

    /** One channel of a separable blend mode: [b] the backdrop, [s] the source, both 0..1. */
    private fun blendChannel(mode: String, b: Float, s: Float): Float = when (mode) {
        "multiply" -> b * s
        "screen" -> b + s - b * s
        "overlay" -> blendChannel("hard_light", s, b)
        "darken" -> min(b, s)
        "lighten" -> max(b, s)
        "color_dodge" -> if (b <= 0f) 0f else if (s >= 1f) 1f else min(1f, b / (1f - s))
        "color_burn" -> if (b >= 1f) 1f else if (s <= 0f) 0f else 1f - min(1f, (1f - b) / s)
        "linear_burn" -> max(0f, b + s - 1f)
        "linear_dodge", "add" -> min(1f, b + s)
        "subtract" -> max(0f, b - s)
        "divide" -> if (s <= 0f) (if (b <= 0f) 0f else 1f) else min(1f, b / s)
        "difference", "diff" -> abs(b - s)
        "exclusion" -> b + s - 2f * b * s
        "hard_light" -> if (s <= 0.5f) b * 2f * s else blendChannel("screen", b, 2f * s - 1f)
        "soft_light" -> if (s <= 0.5f) b - (1f - 2f * s) * b * (1f - b) else {
            val d = if (b <= 0.25f) ((16f * b - 12f) * b + 4f) * b else sqrt(b)
            b + (2f * s - 1f) * (d - b)
        }
        "vivid_light" -> if (s <= 0.5f) blendChannel("color_burn", b, 2f * s) else blendChannel("color_dodge", b, 2f * s - 1f)
        "linear_light" -> (b + 2f * s - 1f).coerceIn(0f, 1f)
        "pin_light" -> if (s <= 0.5f) min(b, 2f * s) else max(b, 2f * s - 1f)
        "glow" -> if (b >= 1f) 1f else min(1f, s * s / (1f - b))
        else -> s
    }

    private fun lum(c: FloatArray) = 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2]
    private fun sat(c: FloatArray) = c.max() - c.min()
    private fun setSat(c: FloatArray, s: Float): FloatArray {
        val hi = c.max()
        val lo = c.min()
        return FloatArray(3) { if (hi > lo) (c[it] - lo) * s / (hi - lo) else 0f }
    }
    private fun setLum(c: FloatArray, l: Float): FloatArray {
        val d = l - lum(c)
        val r = FloatArray(3) { c[it] + d }
        val lv = lum(r)
        val lo = r.min()
        val hi = r.max()
        if (lo < 0f) for (i in 0..2) r[i] = lv + (r[i] - lv) * lv / (lv - lo)
        if (hi > 1f) for (i in 0..2) r[i] = lv + (r[i] - lv) * (1f - lv) / (hi - lv)
        return r
    }

    /** The component modes: hue, saturation, colour and luminosity as W3C compositing defines them; value takes the source's HSV value. */
    private fun blendNonSeparable(mode: String, b: FloatArray, s: FloatArray): FloatArray = when (mode) {
        "hue" -> setLum(setSat(s, sat(b)), lum(b))
        "saturation" -> setLum(setSat(b, sat(s)), lum(b))
        "color" -> setLum(s, lum(b))
        "luminosity_sai" -> setLum(b, lum(s))
        else -> {
            val v = s.max()
            val bv = b.max()
            FloatArray(3) { if (bv > 0f) b[it] * v / bv else v }
        }
    }

    /** Filter preview: the previewed layers' pixels from before the filter, by layer id. */
    private val filterOriginals = LinkedHashMap<Long, Bitmap>()

    /** Runs [f] on the pixels (ARGB, not premultiplied) that each layer of [indices] had before the preview, and shows the result. */
    private fun filtered(indices: IntArray, f: (IntArray) -> Unit) {
        if (filterOriginals.isEmpty()) record()
        for (i in indices) {
            val l = layers.getOrNull(i) ?: continue
            val src = filterOriginals[l.id] ?: (shown(l) ?: continue).also { filterOriginals[l.id] = it }
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            f(px)
            setShown(l, blank(src.width, src.height).also { it.setPixels(px, 0, src.width, 0, 0, src.width, src.height) })
        }
        dirtyAll()
    }

    /** Starts a preview on [indices]; cancel brings back their pixels as they are now. */
    @Synchronized fun beginFilterPreview(indices: IntArray) {
        cancelFilter()
        filtered(indices) {}
    }

    /** Puts back the pixels from before the preview and drops its undo step. */
    @Synchronized fun cancelFilter() {
        if (filterOriginals.isEmpty()) return
        for (l in layers) filterOriginals[l.id]?.let { setShown(l, it) }
        filterOriginals.clear()
        undoStack.removeLastOrNull()
        dirtyAll()
    }

    /** Keeps the previewed pixels; undo brings back the ones from before. */
    @Synchronized fun commitFilter() { filterOriginals.clear() }

    /** Curves: each channel through its 256-entry table. */
    @Synchronized fun applyCurvesLut(indices: IntArray, r: ByteArray, g: ByteArray, b: ByteArray) = filtered(indices) { px ->
        for (i in px.indices) {
            val c = px[i]
            px[i] = (c and -0x1000000) or ((r[(c shr 16) and 0xFF].toInt() and 0xFF) shl 16) or
                ((g[(c shr 8) and 0xFF].toInt() and 0xFF) shl 8) or (b[c and 0xFF].toInt() and 0xFF)
        }
    }

    /** Gradient map: a pixel's luminance picks its colour from [lut] (256 ARGB entries); its alpha is multiplied by the entry's. */
    @Synchronized fun applyGradientMap(indices: IntArray, lut: IntArray) = filtered(indices) { px ->
        for (i in px.indices) {
            val c = px[i]
            val y = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)).roundToInt().coerceIn(0, 255)
            val e = lut[y]
            px[i] = (((c ushr 24) * (e ushr 24) / 255) shl 24) or (e and 0xFFFFFF)
        }
    }

    /** Hue turned by [hue] degrees, saturation and brightness (HSV value) multiplied by [sat] and [bright]. */
    @Synchronized fun applyHsb(indices: IntArray, hue: Float, sat: Float, bright: Float) = filtered(indices) { px ->
        for (i in px.indices) {
            val c = px[i]
            val r = Color.red(c) / 255f
            val g = Color.green(c) / 255f
            val b = Color.blue(c) / 255f
            val v = max(r, max(g, b))
            val d = v - min(r, min(g, b))
            var h = when {
                d == 0f -> 0f
                v == r -> 60f * ((g - b) / d)
                v == g -> 60f * ((b - r) / d + 2f)
                else -> 60f * ((r - g) / d + 4f)
            }
            h = ((h + hue) % 360f + 360f) % 360f
            val s = (if (v > 0f) d / v * sat else 0f).coerceIn(0f, 1f)
            val nv = (v * bright).coerceIn(0f, 1f)
            val k = { n: Float -> val t = (n + h / 60f) % 6f; nv - nv * s * max(0f, min(t, min(4f - t, 1f))) }
            px[i] = Color.argb(c ushr 24, (k(5f) * 255f).roundToInt(), (k(3f) * 255f).roundToInt(), (k(1f) * 255f).roundToInt())
        }
    }

    /** Adjustment layers' stored settings (AdjustmentConfigCodec JSON) by layer id. */
    private val adjustments = HashMap<Long, String>()
    @Synchronized fun layerAdjustmentConfig(index: Int): String = layers.getOrNull(index)?.let { adjustments[it.id] } ?: ""
    @Synchronized fun setLayerAdjustmentConfig(index: Int, json: String) {
        val l = layers.getOrNull(index) ?: return
        adjustments[l.id] = json
        dirtyAll()
    }
}
