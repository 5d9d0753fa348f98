/*
 * Reconciles stored brush records against official brush params in one scan guarded by a done
 * flag, then finishes deferred non-ABR records when a brush is selected. runOnce walks every known
 * and recorded brush name on the IO dispatcher. It classifies each managed entry by whether its
 * provenance chain reaches an ABR import and whether an official bp exists, and backs up
 * customized records before any rewrite. Rebuilt records are buffered and written to
 * vm.brushParams afterwards. Pending and reimport name sets live in SharedPreferences: runOnce
 * adds names and repairPendingForSelect consumes them. The top-level functions layer override
 * controls, then app-only values, then metadata, then customized flags on an official base.
 */
package com.ralvalor.paint.core.brushstore

import android.content.SharedPreferences

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.BrushPresetInfo
import com.ralvalor.paint.core.BrushStoreVm
import com.ralvalor.paint.core.KppHelper
import com.ralvalor.paint.core.LegacyBrushParamsCodec
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistBrushParams
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.core.RalvalorCoreBridge

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Brush-store parity reconciliation, run once. Deterministic rules, no human
 * arbitration, applied to every managed brush record:
 *
 *  - ABR family, customized, has official bp → backup + rebuild the record from
 *    the official bp ([repairAbrRecord]), replaying override controls;
 *  - ABR family, no official bp → keep the record as is + flag `parity_reimport`;
 *  - ABR family, not customized or record missing → rewrite from the official bp;
 *  - non-ABR, customized → backup + mark `parity_repair_pending`, repaired on the
 *    next select ([repairPendingForSelect]).
 *
 * Every record is snapshotted to `files/brush_store/parity_backup/<dir>.json`
 * BEFORE being overwritten.
 */
object ParityRepair {
    /**
     * Written true at the end of every runOnce that gets past the check below, whatever the
     * per-record outcomes, so the scan never repeats.
     */
    private const val KEY_DONE = "brush_parity_v1_done"
    /**
     * Names waiting for repairPendingForSelect; runOnce merges names in and the select-time repair
     * removes them one at a time.
     */
    private const val KEY_PENDING = "brush_parity_repair_pending"
    /**
     * Only written when some ABR entry lacked an official bp; nothing in this object reads it
     * back.
     */
    private const val KEY_REIMPORT = "brush_parity_reimport"
    const val BACKUP_SUBDIR = "parity_backup"

    /** 一次性扫描。已跑过则跳过。 */
    suspend fun runOnce(vm: PaintViewModel) {
        val prefs = vm.prefs()
        if (prefs.getBoolean(KEY_DONE, false)) return
        var changed = 0
        var pending = 0
        var noBp = 0
        val pendingNew = mutableSetOf<String>()
        val reimportNew = mutableSetOf<String>()
        // Rebuilt records are collected here and assigned to vm.brushParams only after withContext
        // returns.
        val updates = mutableMapOf<String, BrushParams>()
        withContext(Dispatchers.IO) {
            val backupDir = File(File(vm.appContext.filesDir, "brush_store"), BACKUP_SUBDIR)
            // The union is deduplicated and sorted so processing and log order are stable, e.g.
            // identities [b, a] plus records {a, c} give a, b, c; names without a managed entry
            // are skipped.
            for (name in (BrushIdentity.all().map { it.name } + vm.brushParams.keys).toSet().sorted()) {
                val entry = BrushStoreBootstrap.managedEntry(name) ?: continue
                val rec = vm.brushParams[name]
                val snap = OfficialBp.forId(entry.id)
                when {
                    // Non-ABR entries are handled first and never consult snap, so a missing
                    // official bp only flags ABR entries.
                    !isAbrFamily(entry.id) -> {
                        // Non-ABR customized → backup + pending for select-time fix.
                        if (rec != null && rec.isCustomized) {
                            backupRecord(backupDir, entry.id, name, rec)
                            pendingNew += name
                            pending++
                            BrushDiagnostics.log("parity_repair", "name" to name, "id" to entry.id,
                                "kind" to "nonabr_pending")
                        }
                    }
                    snap == null -> {
                        // ABR 官方 bp 缺失：没有权威基底，不能重建；记诊断并标记重导入，记录保持原样。
                        reimportNew += name
                        noBp++
                        BrushDiagnostics.log("parity_no_bp", "name" to name)
                    }
                    // Backup precedes the rebuild; backupRecord keeps any existing backup file, so
                    // an earlier snapshot is never replaced.
                    rec != null && rec.isCustomized -> {
                        // 先备份原始记录，再用官方 bp 重建。
                        backupRecord(backupDir, entry.id, name, rec)
                        val fixed = repairAbrRecord(
                            bp = snap,
                            rec = rec,
                            controls = controlsOf(entry.id, name),
                            appBaseline = PresetReadback.baseline(entry.id),
                        )
                        updates[name] = fixed
                        changed++
                        BrushDiagnostics.log("parity_repair", "name" to name,
                            "id" to entry.id, "kind" to "abr_edited")
                    }
                    else -> {
                        // ABR 家族但未定制 / 记录缺失：用官方 bp 重写一份基线记录。
                        val kind = if (rec == null) "missing" else "metadata"
                        // With rec null keepParityMetadata returns snap unchanged; otherwise only
                        // rec's four metadata values survive and the customized flags come from
                        // snap.
                        updates[name] = repairAbrRecord(
                            bp = snap, rec = rec, controls = emptyMap(), appBaseline = BrushParams(),
                        )
                        changed++
                        BrushDiagnostics.log("parity_repair", "name" to name, "id" to entry.id,
                            "kind" to kind)
                    }
                }
            }
        }
        // Persisting is skipped when no record was rebuilt.
        if (updates.isNotEmpty()) {
            for ((n, b) in updates) vm.brushParams[n] = b
            vm.persistBrushParams()
        }
        // The stored sets are merged with new names, not replaced; the inner apply is Kotlin's
        // scope function on the Editor, and the final apply() commits the edit asynchronously.
        prefs.edit().putStringSet(KEY_PENDING, addToSet(prefs, KEY_PENDING, pendingNew))
            .apply { if (reimportNew.isNotEmpty()) putStringSet(KEY_REIMPORT, addToSet(prefs, KEY_REIMPORT, reimportNew)) }
            .putBoolean(KEY_DONE, true).apply()
        BrushDiagnostics.log("parity_repair_done", "repaired" to changed, "pending" to pending,
            "no_bp" to noBp)
    }

    /**
     * 选笔时修复 nonAbr pending 记录：以选笔引擎的预设默认值与入库 .kpp 解析结果
     * 重建 nonCustomized 基线，再叠加 override 控件与读回基线。无论成败都从
     * pending 集合移除，失败时记诊断。
     */
    fun repairPendingForSelect(vm: PaintViewModel, index: Int, preset: BrushPresetInfo?) {
        // A null preset or a name not in the pending set leaves everything untouched.
        if (preset == null) return
        val prefs = vm.prefs()
        val pending = prefs.getStringSet(KEY_PENDING, null) ?: return
        if (preset.name !in pending) return
        // An unmanaged name returns here before the removal below, so it stays in the pending set.
        val entry = BrushStoreBootstrap.managedEntry(preset.name) ?: return
        val result = runCatching {
            val rec = vm.brushParams[preset.name]
                ?: error("record_missing")
            val defaults = RalvalorCoreBridge.brushPresetDefaults(index)
            val kpp = File(File(vm.appContext.filesDir, "paintoppresets"), "${preset.name}.kpp")
            // Without a stored .kpp file an empty parsed-attributes object feeds the baseline.
            val att = if (kpp.exists()) KppHelper.parseKppFile(kpp) else KppHelper.KppParsedAttributes()
            val prev = vm.brushParams[preset.name]
            val isEraserPreset = BrushStoreVm.isEraserPreset(preset)
            // Composite op becomes "erase" when the current tool is the eraser or the preset
            // itself is an eraser.
            val compositeOp = if (vm.currentToolId != "eraser" && !isEraserPreset)
                RalvalorCoreBridge.brushPresetCompositeOp(index) else "erase"
            // A negative index falls back to an empty tip and the "paintbrush" paint op.
            val tip = if (index >= 0) RalvalorCoreBridge.brushPresetTipFilename(index) else ""
            val paintOp = if (index >= 0) RalvalorCoreBridge.brushPresetPaintOpId(index) else "paintbrush"
            val nonCust = OfficialUiBaseline.nonCustomized(
                defaults, att, prev, preset.isBuiltIn, compositeOp, tip, paintOp,
            )
            vm.brushParams[preset.name] = repairNonAbrRecord(
                nonCust, rec, controlsOf(entry.id, preset.name), PresetReadback.baseline(entry.id),
            )
            // If persisting throws, the in-memory record is already replaced, yet the failure is
            // still logged below.
            vm.persistBrushParams()
        }
        // 无论成败都从 pending 移除；失败记诊断。
        removeFromSet(prefs, KEY_PENDING, preset.name)
        val e = result.exceptionOrNull()
        if (e == null) {
            BrushDiagnostics.log("parity_repair", "name" to preset.name, "id" to entry.id, "kind" to "nonabr_fixed")
        } else {
            BrushDiagnostics.log("parity_repair_failed", "name" to preset.name,
                "err" to e.javaClass.simpleName, "msg" to (e.message ?: ""))
        }
    }

    /**
     * 沿 provenance 链（duplicate → from）追溯，最多 11 跳，判断条目是否源自 ABR 导入。
     * 出现环、断链或其他 provenance 时返回 false。
     */
    internal fun isAbrFamily(id: String): Boolean {
        // Example: X is a duplicate from Y and Y has provenance "abr", so the second iteration
        // returns true; chains longer than eleven hops return false.
        var cur = id
        val seen = HashSet<String>()
        repeat(11) {
            // The seen set stops cycles longer than the self-reference checked below.
            if (!seen.add(cur)) return false
            val src = PresetSnapshotStore.source(cur) ?: return false
            val prov = src.optString("provenance", "")
            if (prov == "abr") return true
            if (prov != "duplicate") return false
            val from = src.optString("from", "")
            if (from.isEmpty() || from == cur) return false
            cur = from
        }
        return false
    }

    /** 读 override 落盘控件：未知 key → 丢弃 + 诊断。 */
    internal fun controlsOf(entryId: String, name: String): Map<ControlId, Any?> {
        val controls = BrushOverrideStore.get(entryId).controls
        if (controls.isEmpty()) return emptyMap()
        // A linked map keeps the stored key order.
        val out = linkedMapOf<ControlId, Any?>()
        controls.forEach { (k, v) ->
            val id = ControlId.fromKey(k)
            if (id == null) {
                BrushDiagnostics.log("parity_unknown_control", "name" to name, "id" to entryId, "key" to k)
            } else out[id] = v
        }
        return out
    }

    /** 把原始记录落 `parity_backup/<dir>.json`（已存在则不覆盖）。 */
    internal fun backupRecord(backupDir: File, entryId: String, name: String, rec: BrushParams) {
        // Failures are logged and swallowed so one bad backup never stops the scan; the return
        // inside this inline lambda exits backupRecord itself.
        runCatching {
            val f = File(backupDir, "${BrushIdentity.dirNameFor(entryId)}.json")
            // An existing backup wins, so the earliest snapshot of a record is the one kept.
            if (f.exists()) return
            AtomicFiles.writeText(f, LegacyBrushParamsCodec.encode(name, rec).toString(1))
            BrushDiagnostics.log("parity_backup", "name" to name, "id" to entryId)
        }.onFailure {
            BrushDiagnostics.log("parity_backup_failed", "name" to name, "id" to entryId,
                "err" to it.javaClass.simpleName)
        }
    }

    /**
     * orEmpty guards a null stored set; plus builds a new set, so the instance returned by
     * getStringSet is not modified.
     */
    private fun addToSet(prefs: SharedPreferences, key: String, add: Set<String>): Set<String> =
        prefs.getStringSet(key, emptySet()).orEmpty() + add

    private fun removeFromSet(prefs: SharedPreferences, key: String, value: String) {
        val cur = prefs.getStringSet(key, null) ?: return
        if (value !in cur) return
        // minus builds a new set rather than editing the stored instance.
        prefs.edit().putStringSet(key, cur - value).apply()
    }
}

/** Metadata controls copied verbatim from the recorded params. */
private val PARITY_METADATA_IDS: Set<ControlId> =
    setOf(ControlId.AUTHOR, ControlId.AUTHOR_LOCKED, ControlId.DESCRIPTION, ControlId.VERSION)

/**
 * Repairs an ABR-derived record. A customized [rec] gets [controls] applied on top of [bp], its
 * app-only values and metadata carried over, and the customized flags merged; otherwise only the
 * metadata of [rec] (if any) is kept.
 */
fun repairAbrRecord(
    bp: BrushParams,
    rec: BrushParams?,
    controls: Map<ControlId, Any?>,
    appBaseline: BrushParams,
): BrushParams {
    // Steps run in order and later ones win: controls over bp, then rec's differing app-only
    // values, then rec's metadata, then the flags.
    if (rec != null && rec.isCustomized) {
        return keepParityMetadata(
            applyParityAppOnlyCopy(PresetPropertyMap.applyToParams(bp, controls), rec, appBaseline),
            rec,
        ).copy(
            isCustomized = true,
            // Dynamics stay customized when either side was customized.
            dynamicsCustomized = bp.dynamicsCustomized || rec.dynamicsCustomized,
            smudgeCustomized = rec.smudgeCustomized,
            spacingCustomized = rec.spacingCustomized,
        )
    }
    // Non-customized or missing records take bp wholesale, including bp's customized flags,
    // keeping only rec's metadata when rec exists.
    return keepParityMetadata(bp, rec)
}

/** Repairs a non-ABR record: [controls] applied on top of [baseline], then [rec]'s app-only values,
 *  metadata and customized flags carried over. */
fun repairNonAbrRecord(
    baseline: BrushParams,
    rec: BrushParams,
    controls: Map<ControlId, Any?>,
    appBaseline: BrushParams,
): BrushParams =
    keepParityMetadata(
        applyParityAppOnlyCopy(PresetPropertyMap.applyToParams(baseline, controls), rec, appBaseline),
        rec,
    ).copy(
        isCustomized = true,
        dynamicsCustomized = rec.dynamicsCustomized,
        smudgeCustomized = rec.smudgeCustomized,
        spacingCustomized = rec.spacingCustomized,
    )

/** Copies every non-metadata APP_ONLY control whose recorded value differs from [appBaseline]. */
private fun applyParityAppOnlyCopy(fixed: BrushParams, rec: BrushParams, appBaseline: BrushParams): BrushParams {
    var out = fixed
    // Example: if rec's value for an app-only control equals the same control's value in
    // appBaseline, the value from controls or the base stays; if it differs, rec's value
    // overwrites it.
    for (id in ControlId.entries) {
        if (id.klass != ControlClass.APP_ONLY || id in PARITY_METADATA_IDS) continue
        val spec = PresetPropertyMap.spec(id)
        val value = spec.get(rec)
        if (!PresetPropertyMap.same(id, value, spec.get(appBaseline))) {
            out = spec.set(out, value)
        }
    }
    return out
}

private fun keepParityMetadata(target: BrushParams, rec: BrushParams?): BrushParams {
    if (rec == null) return target
    var out = target
    // All four metadata values are copied unconditionally, including empty or default ones,
    // overriding whatever the base or controls set.
    for (id in PARITY_METADATA_IDS) {
        val spec = PresetPropertyMap.spec(id)
        out = spec.set(out, spec.get(rec))
    }
    return out
}
