/*
 * Keeps managed brush presets in step across PaintViewModel UI fields, a pending-edit session, an
 * override store and the native engine. Selecting a preset first flushes pending edits, then reads
 * the effective preset file back (building it if it is missing), copies the values into the UI and
 * hands them to the engine. Saving stages edits at once and writes them to disk after a short
 * debounce, while the Studio, restore and reset paths flush or discard edits synchronously.
 * Singleton state is the shared debounce job and the per-id UI baseline map. A preset that has no
 * managed entry makes each entry point return false or null, so callers take their older path.
 */
package com.ralvalor.paint.core

import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.core.brushstore.BrushDiagnostics
import com.ralvalor.paint.core.brushstore.BrushEditSession
import com.ralvalor.paint.core.brushstore.BrushEngineApplier
import com.ralvalor.paint.core.brushstore.BrushIdentity
import com.ralvalor.paint.core.brushstore.BrushOverrideStore
import com.ralvalor.paint.core.brushstore.BrushStoreBootstrap
import com.ralvalor.paint.core.brushstore.EffectivePresetBuilder
import com.ralvalor.paint.core.brushstore.ImportedResetRecord
import com.ralvalor.paint.core.brushstore.PresetReadback
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object BrushStoreVm {
    /** 延迟落盘任务；新的保存会取消尚未执行的旧任务。 */
    private var persistJob: Job? = null

    /**
     * A null preset fails every test and yields false, and a name is matched case-insensitively.
     */
    fun isEraserPreset(p: BrushPresetInfo?): Boolean =
        p?.group == "橡皮擦"
            || p?.name?.startsWith("a)_Eraser", ignoreCase = true) == true
            || p?.name?.contains("Eraser", ignoreCase = true) == true

    /**
     * Every public entry point below returns early when this is null.
     */
    private fun presetDir(): File? = BrushStoreBootstrap.presetDir

    /** 读回预设的生效参数；生效文件不存在时先 materialize。 */
    fun readback(vm: PaintViewModel, e: BrushIdentity.Entry): Pair<BrushParams, File>? {
        // Materialize is tried only once, and the second exists check catches the case where it
        // still produced no file. The file is returned together with the params so that select can
        // parse KPP attributes from the same bytes.
        val dir = presetDir() ?: return null
        val effective = EffectivePresetBuilder.targetFile(dir, e)
        if (!effective.exists()) EffectivePresetBuilder.materialize(e.id, dir)
        if (!effective.exists()) return null
        val rb = PresetReadback.fromEffectiveBytes(
            effective.readBytes(), e.ext, PresetReadback.appBase(vm.brushParams[e.name]))
        return rb to effective
    }

    /**
     * select passes null size, opacity and flow, while restoreOnRenderThread passes explicit
     * values. The composite override is set only for erasers, and the angle comes from the
     * effective params.
     */
    private fun nonPresetState(
        vm: PaintViewModel, isEraser: Boolean,
        size: Double?, opacity: Double?, flow: Double?, eff: BrushParams,
    ) = BrushEngineApplier.NonPresetState(
        isEraser = isEraser,
        color = vm.brushColor,
        secondaryColor = vm.brushSecondaryColor,
        compositeOverride = if (isEraser) "erase" else null,
        size = size,
        opacity = opacity,
        flow = flow,
        angleDeg = BrushEngineApplier.liveAngle(eff),
    )

    /**
     * 选中一个笔刷预设（V2 主路径）。
     * @return true 表示已完全交给 V2 处理；false 表示不该走 V2
     *         （如非托管预设），调用方继续走原有分支。
     */
    fun select(vm: PaintViewModel, index: Int, preset: BrushPresetInfo?): Boolean {
        // Any false return here happens before anything is flushed or applied, so the caller can
        // safely fall back to its own branch.
        if (preset == null) return false
        val e = BrushStoreBootstrap.managedEntry(preset.name) ?: return false
        val dir = presetDir() ?: return false
        // 先落盘所有待写回，再读回生效预设。
        BrushEditSession.flushAll(dir)
        val (p, effectiveFile) = readback(vm, e) ?: return false
        val parsed = KppHelper.parseKppFile(effectiveFile)
        // The erase mode follows either the active tool or the preset. For example, a normal
        // preset chosen while the tool id is "eraser" still erases.
        val forceErase = vm.currentToolId == "eraser" || isEraserPreset(preset)
        val state = nonPresetState(vm, forceErase, null, null, null, p)
        // A blank composite op becomes "normal", and erasers always get "erase" whatever the
        // preset stores.
        val compOpRes = if (forceErase) "erase" else p.compositeOp.ifBlank { "normal" }
        BrushDiagnostics.log("select", "id" to e.id, "index" to index, "eraser" to forceErase)
        // The size limit check comes after applyToUi and the tool memory overlay, so it checks the
        // size they leave behind.
        vm.runCore(state = {
            applyToUi(vm, p, parsed, preset.isBuiltIn, compOpRes)
            applyToolParamMemoryOverlay(vm, preset.name)
            vm.checkBrushSizeLimit()
        }, engineEff = {
            // 引擎加载成功才记录断点并保存索引；描边轮廓总是重新获取。
            if (BrushEngineApplier.selectAndApply(
                    BrushEngineApplier.NativeEngine, index, state, e.id)) {
                Breadcrumbs.record("Brush", "Load preset [$index]: ${preset.name} (v2)")
                // A preferences failure is swallowed so that the outline fetch after it still
                // runs.
                try { vm.prefs().edit().putInt("last_brush_preset_index", index).apply() } catch (_: Exception) {}
            }
            fetchBrushOutlinePolygons(vm)
        })
        // True means V2 took over the selection, even if the engine load inside engineEff fails.
        return true
    }

    /**
     * Builds key/value pairs for diagnostics. When no stored params exist, the defaults -1, false,
     * 0 and "-" are used, and origIdx is added only when a value is passed (prepareRestore passes
     * one, prepareSelect passes null).
     */
    private fun selectEvidence(
        vm: PaintViewModel, name: String, presetIdx: Int, origIdx: Int?,
    ): List<Pair<String, Any?>> {
        val p = vm.brushParams[name]
        val st = vm.toolBrushStates[vm.currentToolId]
        return buildList {
            add("name" to name)
            add("presetIdx" to presetIdx)
            add("vmIdx" to vm.brushPresetIndex)
            add("toolIdx" to (st?.presetIndex ?: -1))
            add("rec" to (p != null))
            add("cust" to (p?.isCustomized ?: false))
            add("dc" to (p?.dynamicsCustomized ?: false))
            add("dyn" to (p?.dynamicOptions?.size ?: 0))
            add("tip" to (p?.tipAsset ?: "-"))
            if (origIdx != null) add("origIdx" to origIdx)
        }
    }

    /** 选择前置（v2_prepare_select）：先落盘所有待写回，再记录证据。 */
    fun prepareSelect(vm: PaintViewModel, preset: BrushPresetInfo?) {
        if (preset == null) return
        if (BrushStoreBootstrap.managedEntry(preset.name) == null) return
        val dir = presetDir() ?: return
        // Unlike prepareRestore, this flushes pending edits for every preset, not just the chosen
        // one.
        BrushEditSession.flushAll(dir)
        BrushDiagnostics.log("v2_prepare_select",
            *selectEvidence(vm, preset.name, preset.index, null).toTypedArray())
    }

    /** 恢复前置（v2_prepare_restore）：flush 当前笔刷并记录证据。 */
    fun prepareRestore(vm: PaintViewModel, preset: BrushPresetInfo?) {
        if (preset == null) return
        val e = BrushStoreBootstrap.managedEntry(preset.name) ?: return
        val dir = presetDir() ?: return
        // Only this preset's pending edits are written here.
        BrushEditSession.flush(e.id, dir)
        BrushDiagnostics.log("v2_prepare_restore",
            *selectEvidence(vm, preset.name, preset.index, vm.activeStrokeOriginalPresetIndex).toTypedArray())
    }

    /** UI 状态基线（预设 id -> BrushParams）。 */
    private val uiBaseline = HashMap<String, BrushParams>()

    /** 读取某 id 的 UI 基线。 */
    internal fun uiBaselineOf(id: String): BrushParams? = uiBaseline[id]

    /** 设置某 id 的 UI 基线。 */
    internal fun setUiBaseline(id: String, p: BrushParams) { uiBaseline[id] = p }

    /**
     * 捕获某笔刷预设的纯 UI 状态基线，记为预设 id 命名空间值。
     */
    fun captureUiBaseline(vm: PaintViewModel, name: String?) {
        // Blank names and unmanaged presets leave the baseline map unchanged.
        if (name.isNullOrBlank()) return
        val e = BrushStoreBootstrap.managedEntry(name) ?: return
        val stored = vm.brushParams[name]
        val p = vm.brushPresets.firstOrNull { it.name == name }
        // The baseline is keyed by preset id rather than name and is built from live VM values.
        // Each customization flag defaults to false when the preset has no stored params.
        uiBaseline[e.id] = currentBrushParamsFromVm(
            vm, name,
            stored?.dynamicsCustomized == true, stored?.smudgeCustomized == true,
            stored?.spacingCustomized == true, stored, isEraserPreset(p),
        )
        BrushDiagnostics.log("v2_capture_ui_baseline", "name" to name)
    }

    /** 从 BrushParams 应用到 UI 状态。 */
    fun applyToUi(vm: PaintViewModel, s: BrushParams, parsed: KppHelper.KppParsedAttributes, isBuiltIn: Boolean, compOp: String) {
        // Copies fields one-for-one, except that the composite op comes from the caller so eraser
        // forcing wins over the stored value.
        vm.brushSize = s.size
        vm.brushOpacity = s.opacity
        vm.brushFlow = s.flow
        vm.brushSpacing = s.spacing
        vm.brushAngle = s.angle
        vm.brushScatter = s.scatter
        vm.brushFade = s.fade
        vm.brushSoftness = s.softness
        vm.brushRatio = s.ratio
        vm.brushSharpness = s.sharpness
        vm.brushRotation = s.rotation
        vm.brushCompositeOp = compOp
        vm.brushAntiAliasing = s.antiAliasing
        vm.brushTipShape = s.tipShape
        vm.brushRandomFlipX = s.randomFlipX
        vm.brushRandomFlipY = s.randomFlipY
        vm.brushFollowDirection = s.followDirection
        vm.brushStreamline = s.streamline
        vm.brushTaper = s.taper
        vm.brushTextureEnabled = s.textureEnabled
        vm.brushTextureScale = s.textureScale
        vm.brushTextureStrength = s.textureStrength
        vm.brushTextureMode = s.textureMode
        vm.brushTexturePattern = s.texturePattern
        vm.brushHueJitter = s.hueJitter
        vm.brushSatJitter = s.satJitter
        vm.brushValJitter = s.valJitter
        vm.brushSecondaryMix = s.secondaryMix
        vm.brushPressureColorMix = s.pressureColorMix
        vm.brushPressureEnabled = s.pressureEnabled
        vm.brushPressureSize = s.pressureSize
        vm.brushPressureOpacity = s.pressureOpacity
        vm.brushPressureFlow = s.pressureFlow
        vm.brushSpeedSize = s.speedSize
        vm.brushPressureCurve = s.pressureCurve
        vm.brushMinSizeLimit = s.minSizeLimit
        vm.brushMaxSizeLimit = s.maxSizeLimit
        vm.brushTipAsset = s.tipAsset
        vm.brushPaintOpId = s.paintOpId
        vm.brushAirbrush = s.airbrush
        vm.brushAirbrushRate = s.airbrushRate
        vm.brushSmudgeRate = s.smudgeRate
        vm.brushSmudgeLength = s.smudgeLength
        vm.brushSpikes = s.spikes
        vm.brushJitterAngle = s.jitterAngle
        vm.brushJitterSize = s.jitterSize
        vm.brushMaskingEnabled = s.maskingEnabled
        vm.brushMaskingCompositeOp = s.maskingCompositeOp
        vm.brushMaskingSizeRatio = s.maskingSizeRatio
        vm.brushMaskingSpacing = s.maskingSpacing
        vm.brushMaskingTipAsset = s.maskingTipAsset
        vm.brushMaskingTipShape = s.maskingTipShape
        vm.brushMaskingFade = s.maskingFade
        vm.brushMaskingSoftness = s.maskingSoftness
        vm.brushRotationSensor = s.rotationSensor
        vm.brushScatterSensor = s.scatterSensor
        vm.brushSizeSensor = s.sizeSensor
        vm.brushOpacitySensor = s.opacitySensor
        vm.brushFlowSensor = s.flowSensor
        // Built-in presets always show author "Krita" and stay locked, whatever the params say.
        vm.brushAuthor = if (isBuiltIn) "Krita" else s.author
        vm.brushIsAuthorLocked = if (isBuiltIn) true else s.isAuthorLocked
        vm.brushDescription = s.description
        vm.brushVersion = s.version
        vm.brushColorRate = s.colorRate
        vm.brushSmudgeMode = s.smudgeMode
        // Sensor XML from the parsed file is applied after all scalar fields have been copied.
        applySensorXmlToDynamicOptions(vm, parsed.sensorXml, parsed)
    }

    fun onSavedPersist(vm: PaintViewModel, name: String, p: BrushParams) {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return
        val dir = presetDir() ?: return
        // The edit is staged in the session right away, so cancelling the delayed job below does
        // not drop it; it only postpones the disk write.
        BrushEditSession.stage(e.id, p, PresetReadback.appBase(p))
        // Saves less than 120 ms apart collapse into one flush. The job is shared across presets,
        // so saving preset B within 120 ms of preset A cancels A's flush, and A's staged edits
        // stay pending until a later flush such as flushAll in select.
        persistJob?.cancel()
        persistJob = vm.viewModelScope.launch(Dispatchers.Default) {
            delay(120)
            // A null commit means there was nothing to write.
            val commit = BrushEditSession.flush(e.id, dir) ?: return@launch
            // A reload requirement is only logged here and does not trigger a reload.
            if (commit.needsReload) {
                BrushDiagnostics.log(
                    "v2_persist_needs_reload",
                    "name" to name,
                    "keys" to commit.changedKeys.joinToString(","),
                )
            }
        }
    }

    /** 取消延迟落盘任务并立即 flush。 */
    fun flushNow(name: String) {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return
        val dir = presetDir() ?: return
        // Cancelling first stops the debounced job from running after this synchronous flush,
        // which runs on the caller's thread.
        persistJob?.cancel()
        persistJob = null
        BrushEditSession.flush(e.id, dir)
    }

    /** 在渲染线程上重放预设。 */
    fun restoreOnRenderThread(
        vm: PaintViewModel, preset: BrushPresetInfo?, index: Int,
        isEraserTool: Boolean, size: Double, opacity: Double, flow: Double,
    ): Boolean {
        if (preset == null) return false
        val e = BrushStoreBootstrap.managedEntry(preset.name) ?: return false
        // Unlike select, this neither flushes pending edits nor touches UI fields. It returns true
        // whether or not selectAndApply succeeds.
        val (p, _) = readback(vm, e) ?: return false
        val forceErase = isEraserTool || isEraserPreset(preset)
        BrushEngineApplier.selectAndApply(
            BrushEngineApplier.NativeEngine, index,
            nonPresetState(vm, forceErase, size, opacity, flow, p), e.id,
        )
        return true
    }

    /** Studio 取消快照：先 flush 以捕获当前 overrides。 */
    fun captureStudio(name: String): BrushOverrideStore.Overrides? {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return null
        // If the preset directory is missing, the flush is skipped and the snapshot reflects only
        // what the store already holds.
        presetDir()?.let { BrushEditSession.flush(e.id, it) }
        return BrushOverrideStore.get(e.id)
    }

    fun studioChanged(name: String, initial: BrushOverrideStore.Overrides): Boolean {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return false
        // Flushing only when something is pending keeps the comparison current without an extra
        // write. Any difference from the snapshot counts as a change.
        if (BrushEditSession.hasPending(e.id)) presetDir()?.let { BrushEditSession.flush(e.id, it) }
        return BrushOverrideStore.get(e.id) != initial
    }

    /** Studio 取消回滚：清 pending，store 回到取消快照，强制重合成。 */
    fun revertStudio(name: String, initial: BrushOverrideStore.Overrides): Boolean {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return false
        val dir = presetDir() ?: return false
        pendingKppReloadJob?.cancel()
        // pending 清除 / store 回写 / 重合成在同一锁临界区内。
        BrushEditSession.locked {
            BrushEditSession.discard(e.id)
            BrushOverrideStore.replace(e.id, initial)
            // Rebuilds the effective preset file from the restored overrides, inside the lock, so
            // no flush can slip in between.
            EffectivePresetBuilder.materialize(e.id, dir)
        }
        BrushDiagnostics.log("studio_revert", "id" to e.id, "controls" to initial.controls.size)
        return true
    }

    /** 恢复出厂：重置会话与覆盖，并按导入预设的重置记录处理 brushParams。
     *  @return true 表示已处理。 */
    fun reset(vm: PaintViewModel, name: String): Boolean {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return false
        val dir = presetDir() ?: return false
        pendingKppReloadJob?.cancel()
        // Both jobs are cancelled before the reset so that a delayed flush cannot write old
        // overrides back afterwards.
        persistJob?.cancel()
        // A null result means the session could not reset this id, and nothing else is changed.
        if (BrushEditSession.reset(e.id, dir) == null) return false
        // Removing the baseline means the next captureUiBaseline call rebuilds it from scratch.
        uiBaseline.remove(e.id)
        // 按重置记录决定删除或恢复该预设的 brushParams。
        val action = ImportedResetRecord.actionFor(e.id, vm.brushParams[name])
        when (action) {
            is ImportedResetRecord.Action.Delete -> {
                vm.brushParams.remove(name)
                BrushDiagnostics.log("reset_record", "name" to name, "id" to e.id, "action" to "delete")
            }
            is ImportedResetRecord.Action.Restore -> {
                vm.brushParams[name] = action.p
                BrushDiagnostics.log(
                    "reset_record", "name" to name, "id" to e.id, "action" to "restore",
                    "dc" to action.p.dynamicsCustomized, "dyn" to action.p.dynamicOptions.size,
                )
            }
            is ImportedResetRecord.Action.NotApplicable -> {
                BrushDiagnostics.log("reset_record", "name" to name, "id" to e.id, "action" to "not_applicable")
                // This returns false after the session and overrides have already been reset, but
                // before brushParams, tool memory or preferences are touched.
                return false
            }
        }
        // Brush params are saved before tool states, and both only after the reset record has been
        // applied.
        vm.persistBrushParams()
        // 逐工具清掉记录的此预设参数。
        vm.toolBrushStates = vm.toolBrushStates.mapValues { (_, st) ->
            st.copy(paramMemory = st.paramMemory - name)
        }
        persistToolBrushStates(vm)
        return true
    }

    /** - null：非托管预设；
     *  - App 参数相对基线有改动、store 有 overrides 或有待写回时为 true。 */
    fun isModified(vm: PaintViewModel, name: String): Boolean? {
        val e = BrushStoreBootstrap.managedEntry(name) ?: return null
        // The three checks short-circuit in order. For example, with unchanged app params but one
        // control override in the store, the result is true and the pending check is never
        // reached.
        return PresetReadback.appOnlyModified(vm.brushParams[name], PresetReadback.baseline(e.id))
            || BrushOverrideStore.get(e.id).controls.isNotEmpty()
            || BrushEditSession.hasPending(e.id)
    }
}
