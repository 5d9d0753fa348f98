/*
 * Holds the enclose-fill tool options and runs the fill. Each setter clamps or stores its value
 * and then persists all options with saveToolOptions. encloseAndFill uses those stored options as
 * parameter defaults. It records the call when recording is on, splits the points into coordinate
 * arrays, and in runCore sets the brush color and fill pattern on the bridge before it fills. It
 * then notifies a layer change without a stack rebuild.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.R
import com.ralvalor.paint.model.EncloseFillRegionMode

internal fun PaintViewModel.updateEncloseFillCloseGap(value: Int) {
    // Values outside 0..32 are clamped; for example, 40 is stored as 32.
    encloseFillCloseGap = value.coerceIn(0, 32)
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillTolerance(value: Int) {
    encloseFillTolerance = value.coerceIn(1, 100)
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillSampleLayers(value: Int) {
    // This is a 0/1 flag, and encloseAndFill treats 1 as sampleMerged = true.
    encloseFillSampleLayers = value.coerceIn(0, 1)
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillExpand(value: Int) {
    // The range allows shrinking: -20 becomes -16, and 50 becomes 32.
    encloseFillExpand = value.coerceIn(-16, 32)
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillFeather(value: Int) {
    encloseFillFeather = value.coerceIn(0, 32)
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillRegionMode(mode: EncloseFillRegionMode) {
    encloseFillRegionMode = mode
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillSpecificColor(color: Int) {
    encloseFillSpecificColor = color
    saveToolOptions()
}

internal fun PaintViewModel.updateEncloseFillIncludeContour(include: Boolean) {
    encloseFillIncludeContour = include
    saveToolOptions()
}

internal fun PaintViewModel.encloseAndFill(
    points: List<Pair<Int, Int>>,
    tolerance: Int = encloseFillTolerance,
    sampleMerged: Boolean = encloseFillSampleLayers == 1,
    expand: Int = encloseFillExpand,
    feather: Int = encloseFillFeather,
    closeGap: Int = encloseFillCloseGap,
    regionMode: EncloseFillRegionMode = encloseFillRegionMode,
    specificColor: Int = encloseFillSpecificColor,
    includeContour: Boolean = encloseFillIncludeContour
) {
    // Fewer than three points cannot enclose an area, so the call does nothing.
    if (points.size < 3) return
    // A hidden current layer is rejected before recording, so no recorder entry is made for a fill
    // that never runs.
    if (isLayerEffectivelyHidden(currentLayerIndex)) {
        showActionToast(R.string.canvas_toast_layer_hidden, R.drawable.ic_eye_off)
        return
    }
    if (recorder.recording) {
        recorder.encloseFill(
            points, tolerance, sampleMerged, expand, feather, closeGap,
            regionMode.methodValue, specificColor, includeContour
        )
    }
    // For points (1,2), (3,4) and (5,6), this gives xs [1,3,5] and ys [2,4,6].
    val xs = IntArray(points.size) { points[it].first }
    val ys = IntArray(points.size) { points[it].second }
    val methodValue = regionMode.methodValue
    // The color and pattern are read here, outside the core block, and captured as values for it.
    val color = brushColor
    val pattern = fillPattern?.png
    runCore(false) {
        // The bridge's encloseAndFill takes neither the color nor the pattern, so both must be set
        // on the bridge before the fill.
        RalvalorCoreBridge.setBrushColor(color)
        RalvalorCoreBridge.setFillPattern(pattern)
        RalvalorCoreBridge.encloseAndFill(
            xs, ys, points.size, tolerance, sampleMerged,
            expand, feather, closeGap, methodValue, specificColor, includeContour
        )
        RalvalorCoreBridge.flushOnionSkinCaches()
    }
    // This is called directly after runCore, not in a completion lambda as editCanvasClipboard
    // does.
    notifyLayerChanged(rebuildStack = false)
}
