package com.ralvalor.paint.core

import androidx.compose.ui.graphics.Color
import com.ralvalor.paint.model.EncloseFillRegionMode
import com.ralvalor.paint.model.GradientRepeat
import org.json.JSONObject

// Tool options: the fill, enclose-fill, gradient, selection and picker options, kept in the
// preferences (saveToolOptions on each change, loadToolOptions at start), and the gradient's
// commit and cancel.

private const val TOOL_OPTIONS_PREF_KEY = "toolOptions"

fun PaintViewModel.saveToolOptions() {
    val o = JSONObject()
        .put("fillTolerance", fillTolerance).put("fillSampleLayers", fillSampleLayers).put("fillExpand", fillExpand)
        .put("fillFeather", fillFeather).put("fillCloseGap", fillCloseGap)
        .put("encloseFillCloseGap", encloseFillCloseGap).put("encloseFillTolerance", encloseFillTolerance)
        .put("encloseFillSampleLayers", encloseFillSampleLayers).put("encloseFillExpand", encloseFillExpand)
        .put("encloseFillFeather", encloseFillFeather).put("encloseFillRegionMode", encloseFillRegionMode.name)
        .put("encloseFillSpecificColor", encloseFillSpecificColor).put("encloseFillIncludeContour", encloseFillIncludeContour)
        .put("gradientRepeat", gradientRepeat).put("gradientReverse", gradientReverse)
        .put("selectionMode", selectionMode).put("selectionTolerance", selectionTolerance.toDouble())
        .put("selectionCloseGap", selectionCloseGap.toDouble()).put("selectionSampleLayers", selectionSampleLayers)
        .put("pickerSampleLayers", pickerSampleLayers).put("lassoSubMode", lassoSubMode)
    prefs().edit().putString(TOOL_OPTIONS_PREF_KEY, o.toString()).apply()
}

internal fun PaintViewModel.loadToolOptions() {
    val o = runCatching { JSONObject(prefs().getString(TOOL_OPTIONS_PREF_KEY, null) ?: return) }.getOrNull() ?: return
    fillTolerance = o.optInt("fillTolerance", fillTolerance)
    fillSampleLayers = o.optInt("fillSampleLayers", fillSampleLayers)
    fillExpand = o.optInt("fillExpand", fillExpand)
    fillFeather = o.optInt("fillFeather", fillFeather)
    fillCloseGap = o.optInt("fillCloseGap", fillCloseGap)
    encloseFillCloseGap = o.optInt("encloseFillCloseGap", encloseFillCloseGap)
    encloseFillTolerance = o.optInt("encloseFillTolerance", encloseFillTolerance)
    encloseFillSampleLayers = o.optInt("encloseFillSampleLayers", encloseFillSampleLayers)
    encloseFillExpand = o.optInt("encloseFillExpand", encloseFillExpand)
    encloseFillFeather = o.optInt("encloseFillFeather", encloseFillFeather)
    encloseFillRegionMode = EncloseFillRegionMode.entries.find { it.name == o.optString("encloseFillRegionMode") } ?: encloseFillRegionMode
    encloseFillSpecificColor = o.optInt("encloseFillSpecificColor", encloseFillSpecificColor)
    encloseFillIncludeContour = o.optBoolean("encloseFillIncludeContour", encloseFillIncludeContour)
    gradientRepeat = o.optInt("gradientRepeat", gradientRepeat)
    gradientReverse = o.optBoolean("gradientReverse", gradientReverse)
    selectionMode = o.optInt("selectionMode", selectionMode)
    selectionTolerance = o.optDouble("selectionTolerance", selectionTolerance.toDouble()).toFloat()
    selectionCloseGap = o.optDouble("selectionCloseGap", selectionCloseGap.toDouble()).toFloat()
    selectionSampleLayers = o.optInt("selectionSampleLayers", selectionSampleLayers)
    pickerSampleLayers = o.optInt("pickerSampleLayers", pickerSampleLayers)
    lassoSubMode = o.optInt("lassoSubMode", lassoSubMode)
}

/** A hidden layer takes no edits. */
internal fun PaintViewModel.isLayerEffectivelyHidden(index: Int): Boolean = layers.getOrNull(index)?.visible == false

fun updateFillTolerance(vm: PaintViewModel, value: Int) { vm.fillTolerance = value; vm.saveToolOptions() }
fun updateFillSampleLayers(vm: PaintViewModel, value: Int) { vm.fillSampleLayers = value; vm.saveToolOptions() }
fun updateFillExpand(vm: PaintViewModel, value: Int) { vm.fillExpand = value; vm.saveToolOptions() }
fun updateFillFeather(vm: PaintViewModel, value: Int) { vm.fillFeather = value; vm.saveToolOptions() }
fun updateFillCloseGap(vm: PaintViewModel, value: Int) { vm.fillCloseGap = value; vm.saveToolOptions() }

fun updateGradientRepeat(vm: PaintViewModel, value: Int) {
    vm.gradientRepeat = value
    vm.gradientState.repeat = GradientRepeat.entries.find { it.id == value } ?: GradientRepeat.NONE
    vm.saveToolOptions()
}

fun updateGradientReverse(vm: PaintViewModel, value: Boolean) {
    vm.gradientReverse = value
    vm.gradientState.reverse = value
    vm.saveToolOptions()
}

/** Draws the gradient in progress onto the current layer with its stops, type, repeat and opacity. */
fun commitActiveGradient(vm: PaintViewModel) {
    val g = vm.gradientState
    if (!g.active) return
    val fg = runCatching { Color(android.graphics.Color.parseColor(vm.brushColor)) }.getOrDefault(Color.Black)
    val bg = runCatching { Color(android.graphics.Color.parseColor(vm.brushSecondaryColor)) }.getOrDefault(Color.White)
    val stops = g.getEffectiveStops(fg, bg).let { if (g.reverse) it.map { s -> s.copy(position = 1f - s.position) }.reversed() else it }
    RalvalorCoreBridge.fillGradient(
        g.p1.x, g.p1.y, g.p2.x, g.p2.y,
        IntArray(stops.size) { stops[it].colorArgb }, FloatArray(stops.size) { stops[it].position },
        g.type.id, g.repeat.id, g.opacity,
    )
    g.clear()
    vm.notifyLayerChanged(rebuildStack = false)
}

fun cancelActiveGradient(vm: PaintViewModel) = vm.gradientState.clear()
