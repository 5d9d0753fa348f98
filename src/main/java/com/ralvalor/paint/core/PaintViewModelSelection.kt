package com.ralvalor.paint.core

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.ralvalor.paint.model.LassoSubMode
import java.util.UUID

// Selection and picker: the selection tools' calls. The engine keeps the selection (a mask that
// strokes stay inside); after each change the outline the canvas draws is read back from it.

internal fun PaintViewModel.updateSelectionMode(mode: Int) { selectionMode = mode; saveToolOptions() }
internal fun PaintViewModel.updateSelectionTolerance(value: Int) { selectionTolerance = value.toFloat(); saveToolOptions() }
internal fun PaintViewModel.updateSelectionCloseGap(value: Int) { selectionCloseGap = value.toFloat(); saveToolOptions() }
internal fun PaintViewModel.updateSelectionSampleLayers(value: Int) { selectionSampleLayers = value; saveToolOptions() }
internal fun PaintViewModel.updatePickerSampleLayers(value: Int) { pickerSampleLayers = value; saveToolOptions() }

/** 0 freehand, 1 polyline, 2 hybrid; points pending in another sub-mode are dropped. */
internal fun PaintViewModel.updateLassoSubMode(mode: Int) {
    lassoSubMode = mode
    cancelLassoMulti()
    saveToolOptions()
}

/** The picker takes the colour at the document point into the brush colour (transparent is skipped). */
fun PaintViewModel.pickColorAt(x: Float, y: Float) {
    val c = RalvalorCoreBridge.pickColor(x.toInt(), y.toInt(), pickerSampleLayers == 1)
    if (android.graphics.Color.alpha(c) == 0) return
    updateBrushColor(this, String.format("#%06X", c and 0xFFFFFF))
}

/** Reads the selection back from the engine: whether there is one, and its outline. */
internal fun PaintViewModel.refreshSelection() {
    val mask = RalvalorCoreBridge.selectionMask()
    hasSelection = mask != null
    selectionOutlinePath = mask?.let { selectionOutline(it) }
}

/** The edges between selected and unselected pixels, in canvas pixels about the canvas's centre. */
private fun selectionOutline(mask: Bitmap): Path {
    val w = mask.width
    val h = mask.height
    val a = IntArray(w * h).also { mask.getPixels(it, 0, w, 0, 0, w, h) }
    fun inside(x: Int, y: Int) = x in 0 until w && y in 0 until h && (a[y * w + x] ushr 24) >= 128
    val p = Path()
    val ox = w / 2f
    val oy = h / 2f
    for (y in 0..h) {
        var x = 0
        while (x < w) {
            if (inside(x, y - 1) == inside(x, y)) { x++; continue }
            val start = x
            while (x < w && inside(x, y - 1) != inside(x, y)) x++
            p.moveTo(start - ox, y - oy); p.lineTo(x - ox, y - oy)
        }
    }
    for (x in 0..w) {
        var y = 0
        while (y < h) {
            if (inside(x - 1, y) == inside(x, y)) { y++; continue }
            val start = y
            while (y < h && inside(x - 1, y) != inside(x, y)) y++
            p.moveTo(x - ox, start - oy); p.lineTo(x - ox, y - oy)
        }
    }
    return p
}

private inline fun PaintViewModel.editSelection(block: () -> Unit) {
    block()
    refreshSelection()
}

fun PaintViewModel.selectRect(a: Offset, b: Offset) = editSelection { RalvalorCoreBridge.selectRect(a.x, a.y, b.x, b.y, selectionMode) }
fun PaintViewModel.selectEllipse(a: Offset, b: Offset) = editSelection { RalvalorCoreBridge.selectEllipse(a.x, a.y, b.x, b.y, selectionMode) }
fun PaintViewModel.selectPolygon(points: List<Offset>) = editSelection {
    RalvalorCoreBridge.selectPolygon(FloatArray(points.size) { points[it].x }, FloatArray(points.size) { points[it].y }, points.size, selectionMode)
}

/** Magic wand ([contiguous]) or select similar at the document point, with the selection options. */
fun PaintViewModel.magicWandSelect(x: Float, y: Float, contiguous: Boolean) = editSelection {
    RalvalorCoreBridge.magicWandSelect(x.toInt(), y.toInt(), selectionTolerance.toInt(), selectionSampleLayers == 1, contiguous, selectionMode)
}

/** A lasso drag: freehand selects what it encloses; polyline adds its end point, hybrid its points, to the pending lasso. */
fun PaintViewModel.addLassoPoints(points: List<Offset>) {
    if (lassoSubMode == LassoSubMode.FREEHAND) return selectPolygon(points)
    val add = if (lassoSubMode == LassoSubMode.POLYLINE) listOf(points.last()) else points
    lassoMultiPoints = lassoMultiPoints + add
    lassoSegmentCounts = lassoSegmentCounts + add.size
}

internal fun PaintViewModel.finishLassoMulti() {
    selectPolygon(lassoMultiPoints)
    cancelLassoMulti()
}

/** Takes back the last point (polyline) or the last drawn segment. */
internal fun PaintViewModel.undoLassoPoint() {
    val n = lassoSegmentCounts.lastOrNull() ?: return
    lassoMultiPoints = lassoMultiPoints.dropLast(n)
    lassoSegmentCounts = lassoSegmentCounts.dropLast(1)
}

internal fun PaintViewModel.cancelLassoMulti() {
    lassoMultiPoints = emptyList()
    lassoSegmentCounts = emptyList()
}

internal fun PaintViewModel.invertSelectionAction() = editSelection { RalvalorCoreBridge.invertSelection() }
internal fun PaintViewModel.clearSelectionAction() = editSelection { RalvalorCoreBridge.clearSelection() }
internal fun PaintViewModel.featherSelection(radius: Int) = editSelection { RalvalorCoreBridge.featherSelection(radius) }
internal fun PaintViewModel.expandSelection(radius: Int) = editSelection { RalvalorCoreBridge.growSelection(radius) }
internal fun PaintViewModel.contractSelection(radius: Int) = editSelection { RalvalorCoreBridge.growSelection(-radius) }
internal fun PaintViewModel.smoothSelection(radius: Int) = editSelection { RalvalorCoreBridge.smoothSelection(radius) }

/** The transform tool keeps no selection of its own here, so there is none to drop. */
internal fun PaintViewModel.discardTransientTransformSelection() {}

/** The selected pixels of the current layer go to a new layer ([toNewLayer]) or back onto it; [cut] takes them off first. */
internal fun PaintViewModel.copyOrCutSelection(cut: Boolean, toNewLayer: Boolean) {
    if (!RalvalorCoreBridge.copySelectionToLayer(cut, toNewLayer)) return
    notifyLayerChanged(rebuildStack = true)
}

// ── Stored selections ──

/** Stores the selection under the next free name; its row shows the mask as a thumbnail. */
internal fun PaintViewModel.saveStoredSelectionAction() {
    val name = "Selection ${savedSelections.size + 1}"
    if (!RalvalorCoreBridge.storeSelection(name)) return
    savedSelections = savedSelections + SavedSelectionUiItem(UUID.randomUUID().toString(), name, RalvalorCoreBridge.selectionMask()?.let { thumbOf(it) })
}

private fun thumbOf(mask: Bitmap): Bitmap {
    val s = 64f / maxOf(mask.width, mask.height)
    return Bitmap.createScaledBitmap(mask, maxOf(1, (mask.width * s).toInt()), maxOf(1, (mask.height * s).toInt()), true)
}

/** Puts the stored selection at [index] together with the selection: 0 replace, 1 add, 2 subtract, 3 intersect. */
internal fun loadStoredSelectionAction(vm: PaintViewModel, index: Int, mode: Int) =
    vm.editSelection { RalvalorCoreBridge.loadStoredSelection(index, mode) }

/** The stored selection at [index] becomes the current selection, keeping its name. */
internal fun updateStoredSelectionAction(vm: PaintViewModel, index: Int) {
    if (!RalvalorCoreBridge.overwriteStoredSelection(index)) return
    val thumb = RalvalorCoreBridge.savedSelectionMask(index)?.let { thumbOf(it) }
    vm.savedSelections = vm.savedSelections.mapIndexed { i, it -> if (i == index) it.copy(thumbnail = thumb) else it }
}

internal fun renameStoredSelectionAction(vm: PaintViewModel, index: Int, name: String) {
    RalvalorCoreBridge.renameStoredSelection(index, name)
    vm.savedSelections = vm.savedSelections.mapIndexed { i, it -> if (i == index) it.copy(name = name) else it }
}

internal fun deleteStoredSelectionAction(vm: PaintViewModel, index: Int) {
    RalvalorCoreBridge.deleteStoredSelection(index)
    vm.savedSelections = vm.savedSelections.filterIndexed { i, _ -> i != index }
}
