/*
 * Stand-in for the native painting engine behind RalvalorCoreBridge, which is not part of the
 * project and can't be had. It keeps the document in memory (layers with their pixels as Bitmaps,
 * the current layer, the brush, undo/redo snapshots, animation keyframes and time, the project's
 * stored assets, the scratchpad) and does the plain work the callers need: strokes are round-capped
 * lines on the current layer (kept inside its pixels under alpha lock), layers are composited with
 * normal blending (a clipped layer cut to the one below) into the buffers and tiles asked for, layer
 * add/remove/move/merge down (groups are flagged layers, no nesting), plus thumbnails, enclosed fill, the canvas clipboard, and .revp project files (a zip
 * of meta.json, thumbnail.png and one PNG a layer) written and read back. There is no brush engine:
 * every preset draws the same line.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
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
import org.json.JSONArray
import org.json.JSONObject

object RalvalorCoreBridge {

    /** An animated layer shows the keyframe at or before the current time instead of [pixels]. */
    private class Layer(
        val id: Long, var name: String, var pixels: Bitmap,
        var visible: Boolean = true, var opacity: Double = 1.0, var blendMode: String = "normal",
        var clipped: Boolean = false, var animated: Boolean = false,
        val keys: TreeMap<Int, Bitmap> = TreeMap(),
        var alphaInherited: Boolean = false, var group: Boolean = false,
    ) {
        fun copy() = Layer(id, name, pixels, visible, opacity, blendMode, clipped, animated, TreeMap(keys), alphaInherited, group)
    }

    /** Undo snapshot. Bitmaps are shared, never edited in place: an edit swaps in a copy. */
    private class Snap(val layers: List<Layer>, val current: Int)

    private class Stroke(val target: Bitmap, val base: Bitmap?, val paint: Paint) {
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
    private var scratch: Bitmap? = null
    private var scratchStroke: Stroke? = null

    private var brushColor = Color.BLACK
    private var brushSize = 10.0
    private var brushOpacity = 1.0
    private var brushFlow = 1.0
    private var brushEraser = false
    private var brushOp = "normal"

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
        val at = if (layers.isEmpty()) 0 else current + 1
        layers.add(at, Layer(nextId++, name, blank()))
        current = at
        return at
    }

    private fun dirty(r: Rect) {
        val c = Rect(r)
        if (!c.intersect(0, 0, width, height)) return
        pending += c
        bufferDirty.union(c)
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
    /** Group nesting depth; the document has no groups, so every layer sits at 0. */
    @Synchronized fun layerDepth(index: Int): Int = 0

    @Synchronized fun setLayerName(index: Int, name: String) { layers.getOrNull(index)?.name = name }
    @Synchronized fun setLayerVisible(index: Int, visible: Boolean) {
        val l = layers.getOrNull(index) ?: return
        if (l.visible != visible) { l.visible = visible; dirtyAll() }
    }
    @Synchronized fun setLayerOpacity(index: Int, opacity: Double) {
        layers.getOrNull(index)?.opacity = opacity.coerceIn(0.0, 1.0)
        dirtyAll()
    }
    /** Kept and saved; layers are always composited with normal blending here. */
    @Synchronized fun setLayerBlendMode(index: Int, mode: String) { layers.getOrNull(index)?.blendMode = mode }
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
    private fun snap() = Snap(layers.map { it.copy() }, current)
    private fun restore(s: Snap) {
        stroke = null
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
        val c = Canvas(s.target)
        c.clipRect(box)
        if (s.base != null) c.drawBitmap(s.base, 0f, 0f, copyPaint) else c.drawColor(0, PorterDuff.Mode.CLEAR)
        c.drawPath(s.path, s.paint)
        return box
    }

    /** Starts a stroke on the current layer. Pressure, tilt and rotation don't change the plain line. */
    @Synchronized fun touchStrokeStart(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        val l = currentLayer() ?: return
        record()
        val base = shown(l)
        val paint = brushPaint().apply { if (l.alphaInherited && xfermode == null) xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
        stroke = Stroke(editable(l), base, paint).also { dirty(begin(it, x, y)) }
    }

    @Synchronized fun touchStrokeMove(x: Float, y: Float, pressure: Float, tiltX: Float, tiltY: Float, rotation: Float) {
        stroke?.let { dirty(strokeTo(it, x, y)) }
    }

    @Synchronized fun touchStrokeEnd() { stroke = null }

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
        var base: Bitmap? = null
        for (l in layers) {
            val b = if (l.visible) shown(l) else null
            if (!l.clipped) base = b
            if (b == null || (l.clipped && base == null)) continue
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

    /** The layer's pixels scaled to fill [target]. */
    @Synchronized fun renderLayerCanvas(index: Int, target: Bitmap): Boolean {
        val l = layers.getOrNull(index) ?: return false
        target.eraseColor(Color.TRANSPARENT)
        shown(l)?.let { Canvas(target).drawBitmap(it, null, Rect(0, 0, target.width, target.height), layerPaint.apply { alpha = 255 }) }
        return true
    }

    /** The layer's pixels fitted into [target], centred, keeping the aspect ratio. */
    @Synchronized fun renderLayerThumb(index: Int, target: Bitmap): Boolean {
        val l = layers.getOrNull(index) ?: return false
        target.eraseColor(Color.TRANSPARENT)
        val b = shown(l) ?: return true
        val s = min(target.width / b.width.toFloat(), target.height / b.height.toFloat())
        val c = Canvas(target)
        c.translate((target.width - b.width * s) / 2f, (target.height - b.height * s) / 2f)
        c.scale(s, s)
        c.drawBitmap(b, 0f, 0f, layerPaint.apply { alpha = 255 })
        return true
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
     * Fills the polygon ([xs], [ys]) on the current layer with the brush colour, grown by [expand]
     * px. [method] picks the pixels of the sampled image (the composite if [sampleMerged], else
     * the layer): 0 all, 2 transparent ones, 1 those near [specificColor], 4 all others; [tolerance]
     * is 1..100 percent. Feather, gap closing and the contour option are not applied here.
     */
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
            if (Color.alpha(m[i]) >= 128 && take) fill else 0
        }
        record()
        Canvas(editable(l)).drawBitmap(Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888), box.left.toFloat(), box.top.toFloat(), null)
        dirty(box)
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

    /** No onion skins are drawn here, so there is nothing to suppress or flush. */
    @Synchronized fun setOnionSkinSuppressed(suppressed: Boolean) {}
    @Synchronized fun flushOnionSkinCaches() {}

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
                    .put("alphaInherited", l.alphaInherited).put("group", l.group)
                    .put("animated", l.animated).put("keyframes", JSONArray(l.keys.keys.toList())))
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
                    alphaInherited = o.optBoolean("alphaInherited"), group = o.optBoolean("group"))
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
}
