/*
 * Keeps the user's settings and the view model's state in step. Each update function sets its
 * property and then stores one key through put, which picks the typed editor call from the value's
 * runtime type. syncSettingsFromPrefs reads every key back, mostly with the current value as the
 * default. The pressure curve is always written as a pair of keys, the preset name and its encoded
 * points. The reference-image store is measured and cleared off the main thread, with a flag that
 * keeps two clears from running at once.
 */
package com.ralvalor.paint.core

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.core.stylus.StylusAudioType
import com.ralvalor.paint.core.stylus.StylusDriver
import com.ralvalor.paint.model.CanvasEditAction
import com.ralvalor.paint.model.RenderScheduleMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Settings live in prefs() under the name of the view-model property they set (the names
// BackupPreferenceKeys lists); each update writes the state and stores it.

private fun PaintViewModel.put(key: String, value: Any) {
    val e = prefs().edit()
    // A Double is not matched here and would be stored as a string, so callers that hold Doubles
    // convert them to Float first (see updateStrokeSmoothnessDistanceMin). getFloat could not read
    // a string back.
    when (value) {
        is Boolean -> e.putBoolean(key, value)
        is Int -> e.putInt(key, value)
        is Float -> e.putFloat(key, value)
        else -> e.putString(key, value.toString())
    }
    e.apply()
}

/**
 * Each point becomes "x,y" and the points are joined with ';'. For example [(0,0), (1,1)] gives
 * "0.0,0.0;1.0,1.0".
 */
private fun encodePoints(points: List<Offset>) = points.joinToString(";") { "${it.x},${it.y}" }

/**
 * A null text gives null. Malformed pairs are dropped, and fewer than two surviving points also
 * gives null, so the caller keeps its current curve. For example "0.0,0.0;bad;1.0,1.0" still
 * yields two points.
 */
private fun decodePoints(text: String?): List<Offset>? = text?.split(';')?.mapNotNull { p ->
    val xy = p.split(',')
    // If either coordinate fails to parse, the whole pair is dropped rather than defaulted.
    if (xy.size == 2) Offset(xy[0].toFloatOrNull() ?: return@mapNotNull null, xy[1].toFloatOrNull() ?: return@mapNotNull null) else null
}?.takeIf { it.size >= 2 }

/** Reads every setting back from prefs() into the view model's state. */
fun PaintViewModel.syncSettingsFromPrefs() {
    val p = prefs()
    // A missing key returns the current value, which leaves the state as it is. The null from
    // getString falls back the same way.
    accentColorHex = p.getString("accentColorHex", accentColorHex) ?: accentColorHex
    monetEnabled = p.getBoolean("monetEnabled", monetEnabled)
    canvasBgColorHex = p.getString("canvasBgColorHex", canvasBgColorHex) ?: canvasBgColorHex
    promptSaveOnExit = p.getBoolean("promptSaveOnExit", promptSaveOnExit)
    autoSaveEnabled = p.getBoolean("autoSaveEnabled", autoSaveEnabled)
    autoSaveIntervalMinutes = p.getInt("autoSaveIntervalMinutes", autoSaveIntervalMinutes)
    autoSaveMaxSnapshots = p.getInt("autoSaveMaxSnapshots", autoSaveMaxSnapshots)
    autoSaveToastEnabled = p.getBoolean("autoSaveToastEnabled", autoSaveToastEnabled)
    renderScheduleMode = RenderScheduleMode.fromId(p.getString("renderScheduleMode", renderScheduleMode.id))
    maxUndoSteps = p.getInt("maxUndoSteps", maxUndoSteps)
    penOnlyMode = p.getBoolean("penOnlyMode", penOnlyMode)
    penModeSingleFingerPanEnabled = p.getBoolean("penModeSingleFingerPanEnabled", penModeSingleFingerPanEnabled)
    // The key name differs from the property name; it must match the key written by
    // updateStylusPredictionMaster.
    stylusPredictionMasterEnabled = p.getBoolean("stylusStrokePredictionEnabled", stylusPredictionMasterEnabled)
    brushCursorMode = p.getInt("brushCursorMode", brushCursorMode)
    eraserCursorMode = p.getInt("eraserCursorMode", eraserCursorMode)
    cursorStyleMode = p.getInt("cursorStyleMode", cursorStyleMode)
    cursorOutlineReflectsActualSize = p.getBoolean("cursorOutlineReflectsActualSize", cursorOutlineReflectsActualSize)
    stylusAudioEnabled = p.getBoolean("stylusAudioEnabled", stylusAudioEnabled)
    // The type is stored by ordinal, so reordering StylusAudioType changes what stored numbers
    // mean. An ordinal out of range falls back to PENCIL.
    stylusAudioType = StylusAudioType.entries.getOrNull(p.getInt("stylusAudioType", stylusAudioType.ordinal)) ?: StylusAudioType.PENCIL
    stylusAudioVolume = p.getFloat("stylusAudioVolume", stylusAudioVolume)
    pressureCurvePreset = p.getString("pressureCurvePreset", pressureCurvePreset) ?: pressureCurvePreset
    // The points are replaced only when at least two of them decode.
    decodePoints(p.getString("pressureControlPoints", null))?.let { pressureControlPoints = it }
    pinnedTools = decodePinnedTools(p.getString("pinnedTools", null))
    toolbarSqueezedWarningDismissed = p.getBoolean("toolbarSqueezedWarningDismissed", toolbarSqueezedWarningDismissed)
    // Unlike most reads here, a missing key gives the defaults rather than the current value.
    // pinnedTools, gestureConfig and the author profile are likewise rebuilt rather than kept.
    canvasEditMenuActions = p.getString("canvasEditMenuActions", null)?.let { CanvasEditAction.decode(it) } ?: CanvasEditAction.defaults
    gestureConfig = readGestureConfig(p.getString("gestureConfig", null))
    strokeSmoothingType = p.getInt("strokeSmoothingType", strokeSmoothingType)
    strokeStabilizer = p.getFloat("strokeStabilizer", strokeStabilizer)
    // The value is stored as a Float and held as a Double, so it returns with Float precision.
    strokeSmoothnessDistanceMin = p.getFloat("strokeSmoothnessDistanceMin", strokeSmoothnessDistanceMin.toFloat()).toDouble()
    loadShortcuts()
    authorProfile = AuthorProfile(p.getString("authorName", "") ?: "", p.getString("authorNickname", "") ?: "", p.getString("authorCopyright", "") ?: "")
    syncQuickShapeSettings()
    loadToolOptions()
}

fun PaintViewModel.updateAuthorProfile(profile: AuthorProfile) {
    authorProfile = profile
    // All three author keys go in one apply, and syncSettingsFromPrefs reads them back with
    // empty-string defaults.
    prefs().edit().putString("authorName", profile.name).putString("authorNickname", profile.nickname)
        .putString("authorCopyright", profile.copyright).apply()
}

/** Saves the theme settings the theme page sets directly on the view model. */
fun PaintViewModel.saveConfig() {
    // These are the same three keys that updateAccentColor, updateMonetEnabled and
    // updateCanvasBgColor write one at a time.
    prefs().edit().putString("accentColorHex", accentColorHex).putBoolean("monetEnabled", monetEnabled)
        .putString("canvasBgColorHex", canvasBgColorHex).apply()
}

/** Redraws the whole canvas, e.g. after the canvas background changed. */
fun PaintViewModel.forceReRender() = scheduleRender(full = true)

fun PaintViewModel.updateAccentColor(hex: String) { accentColorHex = hex; put("accentColorHex", hex) }
fun PaintViewModel.updateMonetEnabled(enabled: Boolean) { monetEnabled = enabled; put("monetEnabled", enabled) }
/**
 * The background is part of what the render produces, so the whole canvas is rendered again, not
 * just the changed region.
 */
fun PaintViewModel.updateCanvasBgColor(hex: String) { canvasBgColorHex = hex; put("canvasBgColorHex", hex); forceReRender() }
fun PaintViewModel.updatePromptSaveOnExit(v: Boolean) { promptSaveOnExit = v; put("promptSaveOnExit", v) }
fun PaintViewModel.updateAutoSaveEnabled(v: Boolean) { autoSaveEnabled = v; put("autoSaveEnabled", v) }
fun PaintViewModel.updateAutoSaveIntervalMinutes(v: Int) { autoSaveIntervalMinutes = v; put("autoSaveIntervalMinutes", v) }
fun PaintViewModel.updateAutoSaveToastEnabled(v: Boolean) { autoSaveToastEnabled = v; put("autoSaveToastEnabled", v) }

/** The history keeps its own limit (AutoSaveHistoryManager reads it from its settings file). */
fun PaintViewModel.updateAutoSaveMaxSnapshots(v: Int) {
    autoSaveMaxSnapshots = v
    put("autoSaveMaxSnapshots", v)
    // The limit is also written to the history's own store. The two stores stay in step only
    // through this function.
    appContext.getSharedPreferences(AutoSaveHistoryManager.PREFS, Context.MODE_PRIVATE).edit()
        .putInt(AutoSaveHistoryManager.KEY_MAX, v).apply()
}

fun PaintViewModel.updateRenderScheduleMode(mode: RenderScheduleMode) { renderScheduleMode = mode; put("renderScheduleMode", mode.id) }
fun PaintViewModel.updateMaxUndoSteps(v: Int) { maxUndoSteps = v; put("maxUndoSteps", v) }
fun PaintViewModel.updatePenOnlyMode(v: Boolean) { penOnlyMode = v; put("penOnlyMode", v) }
fun PaintViewModel.updatePenModeSingleFingerPan(v: Boolean) { penModeSingleFingerPanEnabled = v; put("penModeSingleFingerPanEnabled", v) }
fun PaintViewModel.updateStylusPredictionMaster(v: Boolean) { stylusPredictionMasterEnabled = v; put("stylusStrokePredictionEnabled", v) }
fun PaintViewModel.updateBrushCursorMode(v: Int) { brushCursorMode = v; put("brushCursorMode", v) }
fun PaintViewModel.updateEraserCursorMode(v: Int) { eraserCursorMode = v; put("eraserCursorMode", v) }
fun PaintViewModel.updateCursorStyleMode(v: Int) { cursorStyleMode = v; put("cursorStyleMode", v) }
fun PaintViewModel.updateCursorOutlineReflectsActualSize(v: Boolean) { cursorOutlineReflectsActualSize = v; put("cursorOutlineReflectsActualSize", v) }
fun PaintViewModel.updateStylusAudioEnabled(v: Boolean) { stylusAudioEnabled = v; put("stylusAudioEnabled", v) }
fun PaintViewModel.updateStylusAudioType(v: StylusAudioType) { stylusAudioType = v; put("stylusAudioType", v.ordinal) }
/**
 * The value is clamped before it is stored, so prefs hold the clamped value; for example, 1.4 is
 * stored as 1.0.
 */
fun PaintViewModel.updateStylusAudioVolume(v: Float) { stylusAudioVolume = v.coerceIn(0f, 1f); put("stylusAudioVolume", stylusAudioVolume) }

/** Picks a named curve; "CUSTOM" keeps the current points. */
fun PaintViewModel.updatePressureCurvePreset(preset: String) {
    pressureCurvePreset = preset
    // For any name without preset points, including "CUSTOM", the current points stay as they are.
    pressureCurvePresetPoints(preset)?.let { pressureControlPoints = it }
    // The name and the points are written together so a reload always pairs them.
    prefs().edit().putString("pressureCurvePreset", preset)
        .putString("pressureControlPoints", encodePoints(pressureControlPoints)).apply()
}

/** Points edited by hand make the curve custom. */
fun PaintViewModel.updateCustomPressureCurve(points: List<Offset>) {
    // The points are kept in ascending x; for example, points with x = 0.7 and 0.2 are stored 0.2
    // first.
    pressureControlPoints = points.sortedBy { it.x }
    pressureCurvePreset = "CUSTOM"
    prefs().edit().putString("pressureCurvePreset", "CUSTOM")
        .putString("pressureControlPoints", encodePoints(pressureControlPoints)).apply()
}

/** The control points of the named pressure curves. */
fun pressureCurvePresetPoints(preset: String): List<Offset>? = when (preset) {
    "LINEAR" -> listOf(Offset(0f, 0f), Offset(1f, 1f))
    "SOFT" -> listOf(Offset(0f, 0f), Offset(0.35f, 0.6f), Offset(1f, 1f))
    "HARD" -> listOf(Offset(0f, 0f), Offset(0.6f, 0.35f), Offset(1f, 1f))
    "SCURVE" -> listOf(Offset(0f, 0f), Offset(0.3f, 0.15f), Offset(0.7f, 0.85f), Offset(1f, 1f))
    else -> null
}

private fun PaintViewModel.referenceCacheDir() = File(appContext.filesDir, "ref_images")

/** Measures the reference image store on disk into referenceCacheBytes. */
fun PaintViewModel.refreshReferenceCacheSize() {
    // The walk runs on IO, and the result is assigned back on the scope's main dispatcher.
    viewModelScope.launch {
        referenceCacheBytes = withContext(Dispatchers.IO) {
            referenceCacheDir().walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
    }
}

/** Deletes the stored reference images, then measures again. */
fun PaintViewModel.clearReferenceCache() {
    // The flag ignores a second call while a clear is running. It is reset before the store is
    // measured again.
    if (referenceCacheClearing) return
    referenceCacheClearing = true
    viewModelScope.launch {
        // If the folder is missing, listFiles gives null and nothing is deleted.
        withContext(Dispatchers.IO) { referenceCacheDir().listFiles()?.forEach { it.deleteRecursively() } }
        referenceCacheClearing = false
        refreshReferenceCacheSize()
    }
}

/** Palettes as the backup stores them: "userPalettes", a JSON array of {id, name, colors}. */
fun PaintViewModel.reloadPalettesFromPrefs() {
    // Unparseable JSON returns early and leaves allPalettes unchanged. A missing key parses "[]"
    // and gives an empty list.
    val arr = try { JSONArray(prefs().getString("userPalettes", "[]")) } catch (_: Exception) { return }
    allPalettes = List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        // A palette without colours gets an empty list, and a missing id or name becomes an empty
        // string.
        val c = o.optJSONArray("colors") ?: JSONArray()
        PaintViewModel.ColorPaletteItem(o.optString("id"), o.optString("name"), List(c.length()) { c.getString(it) })
    }
}

/** The one stylus driver of the view model, made on first use. */
fun PaintViewModel.getOrCreateStylusDriver(context: Context): StylusDriver =
    stylusDriver ?: StylusDriver(context.applicationContext).also { stylusDriver = it }

fun PaintViewModel.updateStrokeSmoothingType(v: Int) { strokeSmoothingType = v; put("strokeSmoothingType", v) }
/**
 * The value is clamped to 0..1 before it is stored.
 */
fun PaintViewModel.updateStrokeStabilizer(v: Float) { strokeStabilizer = v.coerceIn(0f, 1f); put("strokeStabilizer", strokeStabilizer) }
/**
 * The value is converted to Float so the getFloat in syncSettingsFromPrefs can read it.
 */
fun PaintViewModel.updateStrokeSmoothnessDistanceMin(v: Double) { strokeSmoothnessDistanceMin = v; put("strokeSmoothnessDistanceMin", v.toFloat()) }
