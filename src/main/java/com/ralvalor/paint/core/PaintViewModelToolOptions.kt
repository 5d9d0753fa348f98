package com.ralvalor.paint.core

import com.ralvalor.paint.model.ShapeFillMode
import org.json.JSONObject

// The tool panels' options (fill, enclose fill, gradient, the shape tool's style), kept in the app's preferences so the
// tools start as they were left.

private const val TOOL_OPTIONS_PREF_KEY = "toolOptions"

/** Saves the tool options the panels set. */
fun saveToolOptions(vm: PaintViewModel) {
    val o = JSONObject()
        .put("fillTolerance", vm.fillTolerance).put("fillSampleLayers", vm.fillSampleLayers)
        .put("fillExpand", vm.fillExpand).put("fillFeather", vm.fillFeather).put("fillCloseGap", vm.fillCloseGap)
        .put("encloseFillTolerance", vm.encloseFillTolerance).put("encloseFillSampleLayers", vm.encloseFillSampleLayers)
        .put("encloseFillExpand", vm.encloseFillExpand).put("encloseFillFeather", vm.encloseFillFeather)
        .put("encloseFillCloseGap", vm.encloseFillCloseGap)
        .put("gradientRepeat", vm.gradientRepeat).put("gradientReverse", vm.gradientReverse)
    vm.prefs().edit().putString(TOOL_OPTIONS_PREF_KEY, o.toString()).apply()
}

/** Reads back what [saveToolOptions] saved. */
internal fun PaintViewModel.syncToolOptions() {
    // The shape tool's style (updateShapeFillMode and the like, PaintViewModelShapes.kt).
    val p = prefs()
    shapeState.fillMode = ShapeFillMode.entries.firstOrNull { it.id == p.getInt("shape.fillMode", -1) } ?: shapeState.fillMode
    shapeState.keepAspect = p.getBoolean("shape.keepAspect", shapeState.keepAspect)
    shapeState.strokeWidth = p.getFloat("shape.strokeWidth", shapeState.strokeWidth)
    val o = prefs().getString(TOOL_OPTIONS_PREF_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
    fillTolerance = o.optInt("fillTolerance", fillTolerance)
    fillSampleLayers = o.optInt("fillSampleLayers", fillSampleLayers)
    fillExpand = o.optInt("fillExpand", fillExpand)
    fillFeather = o.optInt("fillFeather", fillFeather)
    fillCloseGap = o.optInt("fillCloseGap", fillCloseGap)
    encloseFillTolerance = o.optInt("encloseFillTolerance", encloseFillTolerance)
    encloseFillSampleLayers = o.optInt("encloseFillSampleLayers", encloseFillSampleLayers)
    encloseFillExpand = o.optInt("encloseFillExpand", encloseFillExpand)
    encloseFillFeather = o.optInt("encloseFillFeather", encloseFillFeather)
    encloseFillCloseGap = o.optInt("encloseFillCloseGap", encloseFillCloseGap)
    gradientRepeat = o.optInt("gradientRepeat", gradientRepeat)
    gradientReverse = o.optBoolean("gradientReverse", gradientReverse)
}
