package com.ralvalor.paint.core

import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.core.brushstore.BrushEngineApplier
import com.ralvalor.paint.core.brushstore.BrushIdentity
import com.ralvalor.paint.core.brushstore.BrushStoreBootstrap
import com.ralvalor.paint.core.brushstore.BrushStoreFlags
import com.ralvalor.paint.core.brushstore.LegacyBrushParamsMigrator
import com.ralvalor.paint.core.brushstore.ParityRepair
import com.ralvalor.paint.core.brushstore.OfficialUiBaseline
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Brush presets: the preset folders, the managed store's start, the preset list and selecting a
// preset (UI state first, then the engine).

private const val TOOL_BRUSH_STATES_PREF_KEY = "tool_brush_states"

/** A tool's brush: its preset and, per preset name, the size/opacity/flow it was left at. */
data class ToolBrushState(
    val presetIndex: Int = -1,
    val paramMemory: Map<String, Map<String, Double>> = emptyMap(),
)

/**
 * Runs [state] (UI state) on the main thread now, then [engineEff] (engine calls) on the core
 * thread.
 */
internal fun PaintViewModel.runCore(state: () -> Unit, engineEff: () -> Unit) {
    state()
    runCore(background = false, block = engineEff)
}

/** Keeps the brush size within the preset's size limits. */
fun PaintViewModel.checkBrushSizeLimit() {
    if (brushMinSizeLimit <= brushMaxSizeLimit) brushSize = brushSize.coerceIn(brushMinSizeLimit, brushMaxSizeLimit)
}

/** Puts what the current tool remembered for preset [name] (size, opacity, flow) over the UI state. */
internal fun applyToolParamMemoryOverlay(vm: PaintViewModel, name: String) {
    val mem = vm.toolBrushStates[vm.currentToolId]?.paramMemory?.get(name) ?: return
    mem["size"]?.let { vm.brushSize = it }
    mem["opacity"]?.let { vm.brushOpacity = it }
    mem["flow"]?.let { vm.brushFlow = it }
}

/** Saves [PaintViewModel.toolBrushStates] in the preferences. */
internal fun persistToolBrushStates(vm: PaintViewModel) {
    val root = JSONObject()
    for ((tool, st) in vm.toolBrushStates) {
        val mem = JSONObject()
        for ((name, values) in st.paramMemory) mem.put(name, JSONObject(values))
        root.put(tool, JSONObject().put("presetIndex", st.presetIndex).put("paramMemory", mem))
    }
    vm.prefs().edit().putString(TOOL_BRUSH_STATES_PREF_KEY, root.toString()).apply()
}

private fun readToolBrushStates(vm: PaintViewModel): Map<String, ToolBrushState> = runCatching {
    val root = JSONObject(vm.prefs().getString(TOOL_BRUSH_STATES_PREF_KEY, null) ?: return emptyMap())
    root.keys().asSequence().associateWith { tool ->
        val o = root.getJSONObject(tool)
        val mem = o.optJSONObject("paramMemory") ?: JSONObject()
        ToolBrushState(o.optInt("presetIndex", -1), mem.keys().asSequence().associateWith { name ->
            val v = mem.getJSONObject(name)
            v.keys().asSequence().associateWith { v.getDouble(it) }
        })
    }
}.getOrDefault(emptyMap())

/**
 * The preset's sensor XML per option id becomes the dynamic options of its stored record, unless
 * the user customized the dynamics.
 */
internal fun applySensorXmlToDynamicOptions(
    vm: PaintViewModel, sensorXml: Map<String, String>, parsed: KppHelper.KppParsedAttributes,
) {
    val name = vm.brushPresets.getOrNull(vm.brushPresetIndex)?.name ?: return
    val rec = vm.brushParams[name] ?: return
    if (rec.dynamicsCustomized || rec.dynamicOptions == sensorXml) return
    vm.brushParams[name] = rec.copy(dynamicOptions = sensorXml)
}

/** The engine stand-in has no tip outlines: the cursor draws its plain circle. */
internal fun fetchBrushOutlinePolygons(vm: PaintViewModel) {
    vm.mainHandler.post { vm.brushOutlinePolygons = null }
}

/** The preset folder (paintoppresets) and the tip folder (brushes), with the bundled files copied in. */
internal fun copyBundledBrushAssets(vm: PaintViewModel): Pair<File, File> {
    val dirs = File(vm.appContext.filesDir, "paintoppresets") to File(vm.appContext.filesDir, "brushes")
    for ((asset, dir) in listOf("paintoppresets" to dirs.first, "brushes" to dirs.second)) {
        dir.mkdirs()
        for (name in vm.appContext.assets.list(asset) ?: emptyArray()) {
            val f = File(dir, name)
            if (!f.exists()) vm.appContext.assets.open("$asset/$name").use { i -> f.outputStream().use { i.copyTo(it) } }
        }
    }
    return dirs
}

/**
 * Reads the stored [BrushParams] records into [PaintViewModel.brushParams]; where one preset has
 * several records, the last one stands and the list is saved again without the others.
 */
internal fun migrateDuplicatedPresetParams(vm: PaintViewModel, presetDir: File) {
    val raw = vm.prefs().getString(BRUSH_PARAMS_PREF_KEY, null) ?: return
    val records = runCatching { JSONArray(raw) }.getOrNull() ?: return
    val read = LinkedHashMap<String, BrushParams>()
    for (i in 0 until records.length()) {
        val o = records.optJSONObject(i) ?: continue
        runCatching { read[o.getString("n")] = LegacyBrushParamsCodec.decode(o) }
    }
    vm.brushParams.putAll(read)
    if (read.size < records.length()) vm.persistBrushParams()
}

/** Starts the managed preset store over [presetDir]; the legacy records are migrated once. */
internal fun bootstrapBrushStore(vm: PaintViewModel, presetDir: File) {
    val ctx = vm.appContext
    val stamp = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let { "${it.versionName}:${it.lastUpdateTime}" }
    }.getOrDefault("")
    BrushStoreBootstrap.run(
        filesDir = ctx.filesDir,
        presetDir = presetDir,
        enabled = BrushStoreFlags.isEnabled(ctx),
        installStamp = stamp,
        readAssets = {
            (ctx.assets.list("paintoppresets") ?: emptyArray()).associateWith { name ->
                ctx.assets.open("paintoppresets/$name").use { it.readBytes() }
            }
        },
        migrate = {
            if (BrushStoreFlags.needsMigration(ctx)) {
                LegacyBrushParamsMigrator.run(
                    BrushStoreBootstrap.storeRoot(ctx.filesDir), presetDir, HashMap(vm.brushParams),
                    vm.prefs().getString(BRUSH_PARAMS_PREF_KEY, null), System.currentTimeMillis().toString(),
                )
                BrushStoreFlags.setMigratedSchema(ctx, BrushStoreFlags.CURRENT_SCHEMA)
            }
            true
        },
    )
}

/**
 * Loads the brush presets: the folders and the store are set up off the main thread, then the
 * presets in the preset folder (.kpp and .myb, by name) become [PaintViewModel.brushPresets] and
 * the last used one is selected.
 */
fun PaintViewModel.loadBrushPresets() {
    viewModelScope.launch {
        val list = withContext(Dispatchers.IO) {
            val dir = LoadBrushPresetsDirsBody(this@loadBrushPresets).invoke().first
            val files = dir.listFiles { f -> BrushStoreBootstrap.isFactoryPreset(f.name) }.orEmpty()
                .sortedBy { it.name.lowercase() }
            files.mapIndexed { i, f ->
                val name = f.name.substringBeforeLast('.')
                val builtIn = BrushIdentity.entryForName(name)?.kind == BrushIdentity.Kind.BUILTIN
                BrushPresetInfo(i, name, if (f.name.endsWith(".kpp", true)) f.readBytes() else ByteArray(0), isBuiltIn = builtIn)
            }
        }
        toolBrushStates = readToolBrushStates(this@loadBrushPresets)
        restoreBrushUiState()
        brushPresets = applyBrushLibrary(list)
        if (list.isNotEmpty()) {
            selectBrushPreset(prefs().getInt("last_brush_preset_index", 0).takeIf { it in list.indices } ?: 0)
        }
    }
}

/**
 * Selects preset [index] for the current tool: its parameters become the UI state and the engine
 * loads it with the colour and, for a preset the store does not manage, the size, opacity and flow.
 */
fun PaintViewModel.selectBrushPreset(index: Int) {
    val preset = brushPresets.getOrNull(index) ?: return
    ParityRepair.repairPendingForSelect(this, index, preset)
    BrushStoreVm.prepareSelect(this, preset)
    brushPresetIndex = index
    noteRecentBrush(preset.name)
    val st = toolBrushStates[currentToolId] ?: ToolBrushState()
    toolBrushStates = toolBrushStates + (currentToolId to st.copy(presetIndex = index))
    persistToolBrushStates(this)
    if (BrushStoreVm.select(this, index, preset)) return
    // Unmanaged: the stored record, else the untouched preset from the engine's defaults and the
    // preset file.
    val parsed = KppHelper.parseKppFile(File(File(appContext.filesDir, "paintoppresets"), "${preset.name}.kpp"))
    val erase = currentToolId == "eraser" || BrushStoreVm.isEraserPreset(preset)
    val p = brushParams[preset.name] ?: OfficialUiBaseline.nonCustomized(
        RalvalorCoreBridge.brushPresetDefaults(index), parsed, null, preset.isBuiltIn,
        if (erase) "erase" else RalvalorCoreBridge.brushPresetCompositeOp(index),
        RalvalorCoreBridge.brushPresetTipFilename(index), RalvalorCoreBridge.brushPresetPaintOpId(index),
    )
    runCore(state = {
        BrushStoreVm.applyToUi(this, p, parsed, preset.isBuiltIn, if (erase) "erase" else p.compositeOp.ifBlank { "normal" })
        applyToolParamMemoryOverlay(this, preset.name)
        checkBrushSizeLimit()
    }, engineEff = {
        val state = BrushEngineApplier.NonPresetState(
            erase, brushColor, brushSecondaryColor, if (erase) "erase" else null,
            brushSize, brushOpacity, brushFlow, BrushEngineApplier.liveAngle(p),
        )
        if (BrushEngineApplier.selectAndApply(BrushEngineApplier.NativeEngine, index, state)) {
            Breadcrumbs.record("Brush", "Load preset [$index]: ${preset.name}")
            prefs().edit().putInt("last_brush_preset_index", index).apply()
        }
        fetchBrushOutlinePolygons(this)
    })
}

// ── Brush panel and quick brush window state ──

internal const val BRUSH_PANEL_PREF_KEY = "brush_panel_state"
internal const val QUICK_BRUSH_PREF_KEY = "quick_brush_state"

/** Shows brush panel category [cat] (null: the panel's default). */
@JvmName("updateBrushPanelCategoryOf")
fun updateBrushPanelCategory(vm: PaintViewModel, cat: String?) = vm.updateBrushPanelCategory(cat)

fun PaintViewModel.updateBrushPanelCategory(cat: String?) {
    brushPanelSelectedCategory = cat
    persistBrushPanelState()
}

/** Reads back what persistBrushPanelState and persistQuickBrushState saved. */
private fun PaintViewModel.restoreBrushUiState() {
    prefs().getString(BRUSH_PANEL_PREF_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { o ->
        brushPanelGridView = o.optBoolean("grid")
        brushPanelSelectedCategory = o.optString("category").ifEmpty { null }
        brushPanelDetailIndex = o.optInt("detail", -1).takeIf { it >= 0 }
        brushCategoryScrollIndex = o.optInt("catIndex")
        brushCategoryScrollOffset = o.optInt("catOffset")
        val scroll = o.optJSONObject("scroll") ?: JSONObject()
        categoryPresetScroll = scroll.keys().asSequence().associateWith {
            scroll.getJSONArray(it).let { a -> a.getInt(0) to a.getInt(1) }
        }
    }
    prefs().getString(QUICK_BRUSH_PREF_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { o ->
        quickBrushWindowOpen = o.optBoolean("open")
        quickBrushWindowX = o.optDouble("x", -1.0).toFloat()
        quickBrushWindowY = o.optDouble("y", -1.0).toFloat()
        quickBrushWindowWidth = o.optDouble("w", 0.0).toFloat()
        quickBrushWindowHeight = o.optDouble("h", 0.0).toFloat()
        fun names(key: String) = o.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        setQuickBrushOrder(names("order"))
        favoriteBrushNames = names("favorites").toSet()
    }
}

/** Switches to tool [id]; a brush tool takes back the preset it had. */
fun PaintViewModel.applyTool(id: String) {
    currentToolId = id
    toolBrushStates[id]?.let { selectBrushPreset(it.presetIndex) }
}
