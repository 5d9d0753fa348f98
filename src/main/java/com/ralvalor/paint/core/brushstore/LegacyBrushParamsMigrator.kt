/*
 * Migrates legacy per-brush parameter records into the override store and preset snapshot library,
 * in one pass that `run` drives. The pass first backs up the raw legacy text and the factory
 * presets from the preset directory. It then adopts any unregistered .kpp files as imported
 * snapshots. Last, it classifies each record and writes or clears its overrides. Each record is
 * diffed against the values read back from its own .kpp snapshot. The result is a `Report` listing
 * every record's classification and the overridden control keys.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import java.io.File
import kotlin.math.abs
import org.json.JSONObject

/**
 * 一次性迁移 —— 存量 prefs 画笔记录 → 覆写存储 + 预设快照库。
 *
 * 按记录"类型"走不同规则（见 [Kind]）：
 * - K0 内置未改：不落覆写。
 * - K1 内置编辑：编辑相对**记录自身 .kpp 读回基线**的差异 → 覆写。
 * - K2 重置未编辑：不落覆写。
 * - K3 重置后编辑：重合成重置基线，用户编辑相对它 diff，改动字段叠到读回基线上 → 覆写。
 * - K4 其他已编辑记录、K6 外部创作者：相对读回基线的差异 → 覆写。
 * - K5 导入且未编辑：不落覆写。
 *
 * 备份：legacy 原文 + 目录中的内置预设复制进 storeRoot/legacy_backup/<时间戳>/，
 * 保留最近 KEEP_BACKUPS 份。
 */
object LegacyBrushParamsMigrator {

    /** 备份目录名（storeRoot/legacy_backup/<时间戳>/）。 */
    const val BACKUP_DIR = "legacy_backup"
    /**
     * Number of newest backup directories kept after rotation. With three existing directories,
     * only the two whose names sort highest survive.
     */
    const val KEEP_BACKUPS = 2

    /** 外部创作者（ABR）的作者标记。 */
    const val AUTHOR_ABR = "外部创作者 (ABR)"
    /** 内置画笔作者。 */
    const val AUTHOR_DEFAULT = "RalvalorPaint"

    /** 收编预设的来源标记。 */
    const val PROVENANCE_MIGRATED = "migrated"
    /**
     * One of the two provenance tags `adoptDiskPresets` writes into an adopted preset's metadata.
     * `isPossiblyModified` decides which one applies.
     */
    const val PROVENANCE_POSSIBLY_MODIFIED = "migrated_possibly_modified"

    /** 按容差比较的连续字段。 */
    private val LOOSE = setOf(ControlId.SIZE, ControlId.OPACITY, ControlId.FLOW)
    /** 连续字段容差。 */
    private const val LOOSE_TOL = 0.001
    /**
     * 内置预设 XMP 模板指纹：RotationValue=1 之后紧跟 RalvalorRotation 参数。
     */
    private val TEMPLATE_SIGNATURE = Regex(
        """name="RotationValue"><!\[CDATA\[1]]></param>\s*<param type="string" name="RalvalorRotation">""")

    /**
     * Per-record result. `controls` holds the override keys actually written, and is empty
     * whenever nothing was stored or stale overrides were cleared.
     */
    data class Outcome(val name: String, val kind: Kind, val controls: Set<String>)

    /**
     * 迁移报告。
     * adopted：本轮收编的盘预设 name→来源。
     * backupDir：本轮备份目录。
     */
    data class Report(
        val outcomes: List<Outcome>,
        val adopted: Map<String, String>,
        val backupDir: File?,
    ) {
        // Legacy map keys are unique, so the first match is the only one. It returns null when no
        // record has that name.
        fun kindOf(name: String): Kind? = outcomes.firstOrNull { it.name == name }?.kind
        fun controlsOf(name: String): Set<String> =
            outcomes.firstOrNull { it.name == name }?.controls ?: emptySet()
    }

    /**
     * The classification order in `migrateRecord` decides membership: builtin first, then
     * uncustomized, then reset fingerprint, then ABR author, then everything else.
     */
    enum class Kind {
        K0_BUILTIN_PLAIN,      // 出厂内置且无改动：零覆写
        K1_BUILTIN_EDITED,     // 出厂内置 + 编辑：记录基线 diff
        K2_RESET_UNEDITED,     // 预设重置未改：作者=默认、未锁定；不落覆写
        K3_RESET_THEN_EDITED,  // 预设重置后编辑：重合成重置基线 → 用户 diff
        K4_EDITED,             // 其他已编辑的非内置记录：记录基线 diff
        K5_IMPORT_EMPTY,       // 非内置且未编辑：零覆写
        K6_ABR,                // 外部创作者：记录基线 diff
        UNMANAGED,             // 无注册条目、无 .kpp 快照或快照不可读
    }

    /**
     * 一次性迁移入口。
     * 顺序：备份 → 收编盘预设 → 逐记录覆写差异。
     */
    fun run(storeRoot: File,
            presetDir: File,
            legacy: Map<String, BrushParams>,
            legacyRaw: String?,
            timestamp: String): Report {
        // The backup is taken before any snapshot or override is written, so it captures the
        // pre-migration state.
        val backup = backup(storeRoot, presetDir, legacyRaw, timestamp)
        // Adoption runs before the per-record pass, so records are looked up after any matching
        // adopted files have been registered.
        val adopted = adoptDiskPresets(presetDir, legacy)
        val outcomes = ArrayList<Outcome>(legacy.size)
        for ((name, bp) in legacy) {
            val outcome = migrateRecord(name, bp)
            outcomes += outcome
            BrushDiagnostics.log(
                "migrate_record", "name" to name, "kind" to outcome.kind.name,
                "controls" to outcome.controls.joinToString(","))
        }
        // Counts only records that ended with a non-empty override set; cleared and unmanaged
        // records are excluded.
        val overrideCount = outcomes.count { it.controls.isNotEmpty() }
        BrushDiagnostics.log("migrate_done", "records" to legacy.size,
            "adopted" to adopted.size, "overrides" to overrideCount, "backup" to backup.name)
        return Report(outcomes, adopted, backup)
    }

    /**
     * 备份快照：legacy 原文 + 目录中的内置预设文件原样复制。
     */
    fun backup(storeRoot: File, presetDir: File, legacyRaw: String?, timestamp: String): File {
        val backupRoot = File(storeRoot, BACKUP_DIR)
        val dir = File(backupRoot, timestamp)
        // When `legacyRaw` is null, the backup still gets a `brush_params.json`, written with
        // empty content.
        dir.mkdirs()
        AtomicFiles.writeText(File(dir, "brush_params.json"), legacyRaw ?: "")
        val presetBackup = File(dir, "paintoppresets").apply { mkdirs() }
        // A null listing, for example a missing preset directory, skips copying entirely. Copies
        // overwrite, so rerunning with the same timestamp refreshes that backup.
        presetDir.listFiles()
            ?.filter { it.isFile && BrushStoreBootstrap.isFactoryPreset(it.name) }
            ?.forEach { it.copyTo(File(presetBackup, it.name), overwrite = true) }
        // 轮转：按目录名降序保留最近 KEEP_BACKUPS 份
        backupRoot.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedByDescending { it.name }
            ?.drop(KEEP_BACKUPS)
            ?.forEach { it.deleteRecursively().also { _ ->
                BrushDiagnostics.log("migrate_backup_pruned", "dir" to it.name) } }
        // The preset count is read from the backup folder after copying, not from the source
        // directory.
        BrushDiagnostics.log("migrate_backup", "dir" to dir.name,
            "presets" to (presetBackup.list()?.size ?: 0))
        return dir
    }

    /**
     * 可疑判据：
     * - 不含 RalvalorRotation → 不可疑；
     * - author=AUTHOR_ABR → 不可疑；
     * - 否则模板指纹不符 = 可疑。
     */
    fun isPossiblyModified(xml: String?, legacyAuthor: String? = null): Boolean {
        // Null XML is never suspicious. The author check applies only once the rotation marker is
        // present, and only the signature regex can yield true.
        if (xml == null) return false
        // 无 RalvalorRotation → 不视作可疑
        if ("name=\"ReverieRotation\"" !in xml) return false
        // 外部创作者 → 非 modified
        if (legacyAuthor == AUTHOR_ABR) return false
        // 无模板指纹 → modified
        return !TEMPLATE_SIGNATURE.containsMatchIn(xml)
    }

    /**
     * 盘预设收编：目录里未被 identity 管的 .kpp → 快照入库 + 注册为导入件，
     * `@meta`{provenance, pack="", file, md5(原始字节)}。
     * provenance 判据 = `isPossiblyModified(xml, legacy[name].author)`。
     */
    fun adoptDiskPresets(presetDir: File, legacy: Map<String, BrushParams> = emptyMap()): Map<String, String> {
        // Name-to-provenance in insertion order; an unlistable directory returns this empty map.
        val map = LinkedHashMap<String, String>()
        val files = presetDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".kpp", true) }
            ?: return map
        // Files are processed in name order, so imported ids are assigned deterministically. The
        // `.kpp` extension is matched case-insensitively.
        for (f in files.sortedBy { it.name }) {
            val name = f.nameWithoutExtension
            // Files whose base name already has an identity entry are left alone, whether builtin
            // or previously imported.
            if (BrushIdentity.entryForName(name) != null) continue
            val bytes = f.readBytes()
            val xml = KppHelper.readPresetXml(bytes, zipped = true)
            // Unreadable presets are logged and skipped, so they get neither a snapshot nor a
            // registration.
            if (xml == null) {
                BrushDiagnostics.log("migrate_adopt_skipped", "name" to name, "reason" to "unreadable")
                continue
            }
            // The legacy record's author is passed along, so a record authored by the ABR marker
            // keeps the plain migrated tag.
            val provenance = if (isPossiblyModified(xml, legacy[name]?.author))
                PROVENANCE_POSSIBLY_MODIFIED else PROVENANCE_MIGRATED
            val id = BrushIdentity.newImportedId()
            val meta = JSONObject()
                .put("provenance", provenance)
                .put("pack", "")          // 目录未知
                .put("file", f.name)
                .put("md5", BrushDiagnostics.md5(bytes))
            // The snapshot is stored before the identity entry is registered. The md5 in the
            // metadata covers the raw zipped bytes, not the extracted XML.
            PresetSnapshotStore.putImported(id, "kpp", bytes, meta)
            BrushIdentity.register(BrushIdentity.Entry(id, name, "kpp", BrushIdentity.Kind.IMPORTED))
            map[name] = provenance
            BrushDiagnostics.log("migrate_adopt", "name" to name, "id" to id, "provenance" to provenance)
        }
        return map
    }

    /**
     * 重置指纹：作者为 AUTHOR_DEFAULT 且作者未锁定。
     */
    fun isResetFingerprint(bp: BrushParams): Boolean =
        bp.author == AUTHOR_DEFAULT && !bp.isAuthorLocked

    /** 单记录迁移 → Outcome（覆写 + 标签；无覆写时清除该条目覆写）。 */
    fun migrateRecord(name: String, bp: BrushParams): Outcome {
        // Three cases yield UNMANAGED with no store changes: no identity entry, no snapshot bytes
        // or a non-kpp extension, or unreadable snapshot XML.
        val entry = BrushIdentity.entryForName(name)
            ?: return Outcome(name, Kind.UNMANAGED, emptySet())
        val bytes = PresetSnapshotStore.read(entry.id)
        if (bytes == null || !entry.ext.equals("kpp", true)) {
            // 无快照或非 .kpp：无法 diff
            return Outcome(name, Kind.UNMANAGED, emptySet())
        }
        val snapXml = KppHelper.readPresetXml(bytes, zipped = true)
            ?: return Outcome(name, Kind.UNMANAGED, emptySet())
        // The same app-side base feeds both the snapshot readback and the final `mergeEdit`, so
        // they agree on app-only values.
        val appBase = PresetReadback.appBase(bp)
        // 基线 = 记录 .kpp 快照的读回值
        val base = PresetReadback.fromXml(snapXml, appBase)
        val builtin = entry.kind == BrushIdentity.Kind.BUILTIN
        val kind: Kind
        val view: BrushParams?
        when {
            // Builtin is tested first, so builtin records never reach the reset or ABR branches.
            // Among the others, only customized records can become K2, K3, K4 or K6.
            builtin && !bp.isCustomized -> { kind = Kind.K0_BUILTIN_PLAIN; view = null }
            builtin -> {
                kind = Kind.K1_BUILTIN_EDITED; view = legacyView(bp, base)
            }
            !bp.isCustomized -> { kind = Kind.K5_IMPORT_EMPTY; view = null }
            // Reaching this branch implies `isCustomized`, an author equal to AUTHOR_DEFAULT and
            // an unlocked author.
            isResetFingerprint(bp) -> {
                // 与重合成的重置值比较；只把确有改动的字段叠到读回基线上
                val reset = legacyView(synthesizeResetParams(snapXml, bp.tipAsset), base)
                val edited = legacyView(bp, base)
                var changed = false
                var merged = base
                // Edits are measured against the synthesized reset values rather than the
                // snapshot, but applied onto the snapshot readback. Fields that differ only
                // because the reset synthesis differs from the readback therefore stay untouched.
                for (id in comparable(snapXml)) {
                    val spec = PresetPropertyMap.spec(id)
                    if (!sameLoose(id, spec.get(edited), spec.get(reset))) {
                        merged = spec.set(merged, spec.get(edited))
                        changed = true
                    }
                }
                kind = if (changed) Kind.K3_RESET_THEN_EDITED else Kind.K2_RESET_UNEDITED
                // A reset record with no field differing from the reset values counts as unedited
                // and produces no view, so its overrides are cleared below.
                view = if (changed) PresetPropertyMap.deriveFields(merged) else null
            }
            bp.author == AUTHOR_ABR -> {
                kind = Kind.K6_ABR; view = legacyView(bp, base)
            }
            else -> {
                kind = Kind.K4_EDITED; view = legacyView(bp, base)
            }
        }
        if (view == null) {
            // Clearing here removes overrides left from any earlier run, even for kinds that never
            // store one.
            BrushOverrideStore.clear(entry.id)   // 无覆写：清除陈旧覆写
            return Outcome(name, kind, emptySet())
        }
        // 可比控件逐个查差异，差异字段叠到基线上，再一次性合并成覆写
        var merged = base
        // For K3 the view already equals the base outside the changed fields, so this pass
        // re-selects exactly those fields.
        for (id in comparable(snapXml)) {
            val spec = PresetPropertyMap.spec(id)
            if (!sameLoose(id, spec.get(view), spec.get(base))) {
                merged = spec.set(merged, spec.get(view))
            }
        }
        // The merged parameters are folded into a fresh, empty override set relative to the
        // snapshot XML, used as both sides.
        val overrides = BrushEngineApplier.mergeEdit(
            snapXml, snapXml, BrushOverrideStore.Overrides(), PresetPropertyMap.deriveFields(merged), appBase)
        // An empty result clears rather than stores, so a record whose edits all fell within
        // tolerance ends with no overrides.
        if (overrides.isEmpty()) BrushOverrideStore.clear(entry.id)
        else BrushOverrideStore.replace(entry.id, overrides)
        return Outcome(name, kind, overrides.controls.keys)
    }

    /** XMP 可读可比且非 App-only 的控件。 */
    private fun comparable(xml: String): List<ControlId> {
        // Applicability is judged in the context of the record's own snapshot XML, so the control
        // list can differ per preset.
        val ctx = PresetContext.of(xml)
        return ControlId.entries.filter { id ->
            id.klass != ControlClass.APP_ONLY && PresetPropertyMap.spec(id).applicable(ctx)
        }
    }

    /** 比较层：连续字段（SIZE/OPACITY/FLOW）容忍量化噪声，其余走 PresetPropertyMap.same。 */
    private fun sameLoose(id: ControlId, a: Any?, b: Any?): Boolean {
        // Size 0.5004 against 0.5 differs by 0.0004, which is within 0.001, so they count as
        // equal. Opacity 0.502 against 0.5 differs by 0.002, which counts as changed. Non-numeric
        // values fall through to the map's own comparison.
        return if (id in LOOSE && a is Number && b is Number)
            abs(a.toDouble() - b.toDouble()) <= LOOSE_TOL
        else PresetPropertyMap.same(id, a, b)
    }

    /**
     * legacy 记录 → 迁移视图：未定制的间距/动态取快照值，空白或默认的
     * tipAsset / paintOpId("defaultpaintop") / compositeOp("erase") 取快照值；
     * colorRate 与 smudgeRate 不一致时记诊断。
     */
    fun legacyView(bp: BrushParams, snapP: BrushParams): BrushParams {
        // This only logs the mismatch; `smudgeRate` is kept from the record below.
        if (abs(bp.colorRate - bp.smudgeRate) > 1e-6) {
            BrushDiagnostics.log("migrate_color_rate", "colorRate" to bp.colorRate, "smudgeRate" to bp.smudgeRate)
        }
        // Record dynamics are combined onto the snapshot's only when both customized and
        // non-empty; otherwise the snapshot's set is used unchanged.
        val dynamicOptions = if (bp.dynamicsCustomized && bp.dynamicOptions.isNotEmpty())
            snapP.dynamicOptions + bp.dynamicOptions else snapP.dynamicOptions
        val spacing = if (bp.spacingCustomized) bp.spacing else snapP.spacing
        // Customized scatter is clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        val scatter = if (bp.dynamicsCustomized) bp.scatter.coerceIn(0.0, 1.0) else snapP.scatter
        val tip = bp.tipAsset.ifBlank { snapP.tipAsset }
        // The values "defaultpaintop" and "erase" are treated like blanks and replaced by the
        // snapshot's value.
        val paintOp = if (bp.paintOpId.isNotBlank() && bp.paintOpId != "defaultpaintop")
            bp.paintOpId else snapP.paintOpId
        val compositeOp = if (bp.compositeOp.isNotBlank() && bp.compositeOp != "erase")
            bp.compositeOp else snapP.compositeOp
        return PresetPropertyMap.deriveFields(bp.copy(
            dynamicOptions = dynamicOptions, spacing = spacing, scatter = scatter,
            compositeOp = compositeOp, tipAsset = tip, paintOpId = paintOp,
            smudgeRate = bp.smudgeRate))
    }

    /**
     * 由快照 XML 重合成预设重置后的参数：.kpp 属性优先，其次快照读回值；
     * 尺寸非正时取 20.0，传感器开启。
     */
    fun synthesizeResetParams(snapXml: String, legacyTip: String): BrushParams {
        // Attribute values parsed from the .kpp take precedence. Readback values from the XML with
        // no app base fill the gaps.
        val attributes = KppHelper.parseKppAttributes(snapXml)
        val tpl = PresetReadback.fromXml(snapXml)
        // If the attribute size is absent and the readback size is 0, the size becomes 20.0.
        // Spacing is clamped, so 3.0 becomes 2.5 and 0.0 becomes 0.01. Fade and softness default
        // to 1.0 when missing.
        return BrushParams(
            size = (attributes.paintOpSize ?: tpl.size).takeIf { it > 0 } ?: 20.0,
            opacity = tpl.opacity.coerceIn(0.0, 1.0),
            flow = tpl.flow.coerceIn(0.0, 1.0),
            spacing = tpl.spacing.coerceIn(0.01, 2.5),
            angle = tpl.angle,
            fade = attributes.fade ?: 1.0,
            softness = attributes.softness ?: 1.0,
            ratio = attributes.ratio ?: tpl.ratio,
            tipAsset = attributes.tipAsset ?: legacyTip,
            pressureEnabled = true,
            dynamicsCustomized = attributes.sensorXml.isNotEmpty())
    }
}
