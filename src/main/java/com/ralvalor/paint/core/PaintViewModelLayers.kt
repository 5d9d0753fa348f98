package com.ralvalor.paint.core

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

// Layers: the layer panels' calls. Each goes to the engine, then the layer list is read back
// (syncLayersFromNative) and the canvas redrawn.

/** After the engine's layers changed: the list is read again, the canvas redrawn, the document marked changed. */
fun PaintViewModel.commitLayerChanges() {
    modified = true
    syncLayersFromNative()
    layerRevision++
    scheduleRender(true)
}

/** A layer's pixels or (with [rebuildStack] or [structureChanged]) the layer list changed. */
internal fun PaintViewModel.notifyLayerChanged(rebuildStack: Boolean = true, structureChanged: Boolean = false) {
    if (rebuildStack || structureChanged) syncLayersFromNative()
    modified = true
    layerRevision++
    scheduleRender(true)
}

/** Adds an empty layer above the current one; it becomes current. */
fun PaintViewModel.addLayer() {
    RalvalorCoreBridge.addLayer("Layer ${layers.size}")
    commitLayerChanges()
}

/** Adds a layer group above the current layer; it becomes current. */
fun PaintViewModel.addGroupLayer() {
    RalvalorCoreBridge.addGroupLayer("Group ${layers.count { it.isGroup } + 1}")
    commitLayerChanges()
}

/** Removes the layer at [index] (the engine keeps the last one). */
fun removeLayer(vm: PaintViewModel, index: Int) {
    RalvalorCoreBridge.removeLayer(index)
    vm.selectedLayerIndices = emptySet()
    vm.commitLayerChanges()
}

/** Empties the layer at [index]. */
fun clearLayer(vm: PaintViewModel, index: Int) {
    RalvalorCoreBridge.clearLayer(index)
    vm.commitLayerChanges()
}

/** Puts a copy of the layer at [index] above it; the copy becomes current. */
fun copyLayer(vm: PaintViewModel, index: Int) {
    RalvalorCoreBridge.duplicateLayer(index)
    vm.commitLayerChanges()
}

/** Merges the layer at [index] into the one below it. */
fun mergeDown(vm: PaintViewModel, index: Int) {
    if (!RalvalorCoreBridge.mergeDown(index)) return
    vm.selectedLayerIndices = emptySet()
    vm.commitLayerChanges()
}

/** Moves the layer at [index] to just above the layer at [target]. */
fun PaintViewModel.moveLayerAbove(index: Int, target: Int) {
    if (RalvalorCoreBridge.moveLayerAbove(index, target)) commitLayerChanges()
}

/** Makes the layer at [index] the one strokes go to. */
fun setCurrentLayer(vm: PaintViewModel, index: Int) {
    RalvalorCoreBridge.setCurrentLayer(index)
    vm.currentLayerIndex = RalvalorCoreBridge.currentLayerIndex()
}

@JvmName("setCurrentLayerOf")
fun PaintViewModel.setCurrentLayer(index: Int) = setCurrentLayer(this, index)

fun PaintViewModel.selectLayer(index: Int) = setCurrentLayer(this, index)

fun toggleLayerVisible(vm: PaintViewModel, index: Int) {
    val layer = vm.layers.getOrNull(index) ?: return
    RalvalorCoreBridge.setLayerVisible(index, !layer.visible)
    vm.commitLayerChanges()
}

@JvmName("toggleLayerVisibleOf")
fun PaintViewModel.toggleLayerVisible(index: Int) = toggleLayerVisible(this, index)

fun PaintViewModel.setLayerClipped(index: Int, clipped: Boolean) {
    RalvalorCoreBridge.setLayerClipped(index, clipped)
    commitLayerChanges()
}

/** Alpha lock: the layer keeps its own transparency. */
fun PaintViewModel.setLayerAlphaInherited(index: Int, on: Boolean) {
    RalvalorCoreBridge.setLayerAlphaInherited(index, on)
    commitLayerChanges()
}

/** Empties the multiple selection of layer rows. */
fun PaintViewModel.clearLayerSelection() {
    selectedLayerIndices = emptySet()
}

/** Adds the layer at [index] to the multiple selection, or takes it out. */
fun PaintViewModel.toggleLayerSelection(index: Int) {
    selectedLayerIndices = if (index in selectedLayerIndices) selectedLayerIndices - index else selectedLayerIndices + index
}

/** Groups fold by name (see QuickLayerWindow's collectLayers). */
fun PaintViewModel.toggleGroupCollapsed(name: String) {
    collapsedGroupNames = if (name in collapsedGroupNames) collapsedGroupNames - name else collapsedGroupNames + name
}

/** Keeps the quick layer window's place, size and state for the next start. */
fun PaintViewModel.persistQuickLayerState() {
    prefs().edit()
        .putBoolean("quick_layer_open", quickLayerWindowOpen)
        .putBoolean("quick_layer_collapsed", quickLayerCollapsed)
        .putFloat("quick_layer_x", quickLayerWindowX)
        .putFloat("quick_layer_y", quickLayerWindowY)
        .apply()
}

/** Project and layer id to (stamp, thumbnail); a stamp of the layer revision and stroke count marks it current. */
private val layerThumbs = HashMap<String, Pair<Long, Bitmap>>()

/** A thumbnail of the layer at [index] (at most 96 px a side), drawn again once the layers changed. */
fun PaintViewModel.thumbFor(index: Int, name: String): Bitmap? {
    val layer = layers.getOrNull(index) ?: return null
    val stamp = layerRevision.toLong() shl 32 or totalStrokes.toLong()
    val key = "$currentProjectPath#${layer.id}"
    layerThumbs[key]?.let { (s, b) -> if (s == stamp) return b }
    val scale = 96f / max(1, max(docWidth, docHeight))
    val bmp = Bitmap.createBitmap(max(1, (docWidth * scale).roundToInt()), max(1, (docHeight * scale).roundToInt()), Bitmap.Config.ARGB_8888)
    if (!RalvalorCoreBridge.renderLayerThumb(index, bmp)) return null
    layerThumbs[key] = stamp to bmp
    return bmp
}

@JvmName("thumbForVm")
fun thumbFor(vm: PaintViewModel, index: Int, name: String): Bitmap? = vm.thumbFor(index, name)
