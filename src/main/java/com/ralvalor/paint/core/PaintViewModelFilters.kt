package com.ralvalor.paint.core

import com.ralvalor.paint.model.AdjustmentConfig
import com.ralvalor.paint.model.AdjustmentConfigCodec

// Filters (FilterAdjustPage): a preview changes the layers' pixels in the engine, commit keeps
// them (one undo step), cancel puts the old ones back. Adjustment layers keep their settings
// instead of changed pixels.

/** Starts a filter preview on the layers at [indices]. */
fun PaintViewModel.beginFilterPreview(indices: List<Int>) {
    RalvalorCoreBridge.beginFilterPreview(indices.toIntArray())
    notifyLayerChanged(rebuildStack = false)
}

/** Ends the preview and puts back the layers' pixels from before it. */
fun PaintViewModel.cancelFilter(indices: List<Int>) {
    RalvalorCoreBridge.cancelFilter()
    notifyLayerChanged(rebuildStack = false)
}

/** Keeps the previewed pixels of [indices]; undo brings back the ones from before [filterName] ran. */
fun PaintViewModel.commitFilter(indices: List<Int>, filterName: String) {
    RalvalorCoreBridge.commitFilter()
    commitLayerChanges()
}

/** Curves: each channel through its table (256 entries each). */
fun PaintViewModel.applyCurvesLUTPreview(indices: List<Int>, r: ByteArray, g: ByteArray, b: ByteArray) {
    RalvalorCoreBridge.applyCurvesLut(indices.toIntArray(), r, g, b)
    notifyLayerChanged(rebuildStack = false)
}

/** Gradient map: [lut] holds 256 ARGB colours, picked by each pixel's luminance. */
fun PaintViewModel.applyGradientMapPreview(indices: List<Int>, lut: IntArray) {
    RalvalorCoreBridge.applyGradientMap(indices.toIntArray(), lut)
    notifyLayerChanged(rebuildStack = false)
}

/** Hue shift in degrees, saturation and brightness factors (1 keeps them). */
fun PaintViewModel.applyHsbPreview(indices: List<Int>, hue: Float, sat: Float, bright: Float) {
    RalvalorCoreBridge.applyHsb(indices.toIntArray(), hue, sat, bright)
    notifyLayerChanged(rebuildStack = false)
}

/** The adjustment layer's stored settings as JSON ("" when it has none). */
fun PaintViewModel.snapshotAdjustmentConfig(index: Int): String = RalvalorCoreBridge.layerAdjustmentConfig(index)

/** Shows the adjustment layer at [index] with these settings, not yet committed. */
fun PaintViewModel.previewAdjustmentConfig(
    index: Int, filterId: Int, p1: Double, p2: Double, p3: Double, p4: Double, lut: ByteArray? = null,
) {
    RalvalorCoreBridge.setLayerAdjustmentConfig(index, AdjustmentConfigCodec.encodeJson(AdjustmentConfig(filterId, p1, p2, p3, p4, lut)))
    notifyLayerChanged(rebuildStack = false)
}

/** Keeps the settings; [previousJson] is what the layer had when its page opened. */
fun PaintViewModel.commitAdjustmentConfig(
    index: Int, filterId: Int, p1: Double, p2: Double, p3: Double, p4: Double, lut: ByteArray?, previousJson: String,
) {
    previewAdjustmentConfig(index, filterId, p1, p2, p3, p4, lut)
    if (AdjustmentConfigCodec.encodeJson(AdjustmentConfig(filterId, p1, p2, p3, p4, lut)) != previousJson) modified = true
}

/** Puts back the adjustment layer's settings from [json]. */
fun PaintViewModel.restoreAdjustmentConfig(index: Int, json: String) {
    RalvalorCoreBridge.setLayerAdjustmentConfig(index, json)
    notifyLayerChanged(rebuildStack = false)
}
