/*
 * Compares two factory preset snapshot versions by per-file md5 and brings stored brush state in
 * line with the result. onFactoryChanged builds a manifest for each version directory and diffs
 * them. It then logs added presets, trims the overrides of changed presets through upgradeChanged,
 * and turns removed presets into imported entries through retire. Overrides live in
 * BrushOverrideStore and identities in BrushIdentity, and both are keyed by ids built from the
 * filename without its extension. logDrift separately reports untouched factory presets whose
 * bytes on disk differ from the snapshot.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.KppHelper
import java.io.File
import org.json.JSONObject

/**
 * Handles factory preset pack changes: diffs asset md5s, trims overrides of changed presets
 * and retires removed presets as imported entries.
 */
object BuiltinSnapshotMigrator {
    const val RETIRED_PACK = "已下线"
    const val PROVENANCE_RETIRED = "retired"

    data class Diff(val added: Set<String>, val changed: Set<String>, val removed: Set<String>)

    /** filename -> md5 for a snapshot dir, factory presets only. */
    fun manifest(dir: File): Map<String, String> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && BrushStoreBootstrap.isFactoryPreset(it.name) }
            .associate { it.name to BrushDiagnostics.md5(it.readBytes()) }

    /**
     * Keys only in new are added, keys only in old are removed, and keys in both with different
     * md5 are changed; e.g. old {a:1, b:2} and new {b:3, c:4} give added {c}, changed {b}, removed
     * {a}.
     */
    fun diff(old: Map<String, String>, new: Map<String, String>): Diff = Diff(
        added = new.keys - old.keys,
        changed = new.keys.filterTo(HashSet()) { it in old.keys && old[it] != new[it] },
        removed = old.keys - new.keys,
    )

    /** Non-factory files are skipped. */
    fun onFactoryChanged(oldVersion: String, newVersion: String): Diff {
        val oldDir = PresetSnapshotStore.factoryDir(oldVersion)
        val newDir = PresetSnapshotStore.factoryDir(newVersion)
        val d = diff(manifest(oldDir), manifest(newDir))
        // Iterating in sorted order keeps the processing and log order deterministic across runs.
        d.added.sorted().forEach { name ->
            BrushDiagnostics.log("upgrade_added", "file" to name)
        }
        d.changed.sorted().forEach { name ->
            upgradeChanged(name, File(oldDir, name), File(newDir, name))
        }
        d.removed.sorted().forEach { name ->
            retire(name, File(oldDir, name))
        }
        BrushDiagnostics.log("upgrade", "from" to oldVersion, "to" to newVersion,
            "added" to d.added.size, "changed" to d.changed.size, "removed" to d.removed.size)
        return d
    }

    /**
     * Returns null for non-.kpp files (the extension is matched case-insensitively) and when the
     * preset XML can't be read, so two such files compare equal and their overrides are kept.
     */
    private fun paintOp(f: File): String? =
        if (f.name.endsWith(".kpp", true))
            KppHelper.readPresetXml(f.readBytes(), true)?.let { KppXml.paintOpId(it) }
        else null

    private fun upgradeChanged(fn: String, oldFile: File, newFile: File) {
        val name = fn.substringBeforeLast('.')
        val id = BrushIdentity.builtinId(name)
        val ov = BrushOverrideStore.get(id)
        // There is nothing to trim when the preset has no overrides.
        if (ov.isEmpty()) {
            BrushDiagnostics.log("upgrade_changed", "name" to name, "overrides" to 0)
            return
        }
        // Paintop changed: only LIVE controls still apply, so the rest and all raw keys are dropped.
        val oldOp = paintOp(oldFile)
        val newOp = paintOp(newFile)
        if (oldOp != newOp) {
            val liveKeys = ControlId.entries.filter { it.klass == ControlClass.LIVE }.mapTo(HashSet()) { it.key }
            // Any override control whose key is not a LIVE control key is dropped, together with
            // its dirty mark.
            val drop = ov.controls.keys.filter { it !in liveKeys }.toSet()
            val cleaned = ov.copy(
                controls = ov.controls.filterKeys { it !in drop },
                dirty = ov.dirty - drop,
                rawKeys = emptyMap(),
            )
            // Raw keys are cleared whenever the paintop changes, but the drop is logged only when
            // something was actually removed.
            if (drop.isNotEmpty() || ov.rawKeys.isNotEmpty()) {
                BrushDiagnostics.log("upgrade_override_dropped", "name" to name,
                    "from" to oldOp, "to" to newOp, "keys" to drop.sorted().joinToString(","),
                    "rawKeys" to ov.rawKeys.size)
            }
            BrushOverrideStore.replace(id, cleaned)
            BrushDiagnostics.log("upgrade_changed", "name" to name,
                "overrides" to cleaned.controls.size, "policy" to "new_snapshot_keep_overrides")
            return
        }
        // Same paintop: all overrides are kept.
        BrushDiagnostics.log("upgrade_changed", "name" to name,
            "overrides" to ov.controls.size, "policy" to "new_snapshot_keep_overrides")
    }

    private fun retire(fn: String, oldFile: File) {
        val name = fn.substringBeforeLast('.')
        val ext = fn.substringAfterLast('.').lowercase()
        val oldId = BrushIdentity.builtinId(name)
        // Presets with no identity entry, or whose old snapshot file is gone, are left alone.
        BrushIdentity.entry(oldId) ?: return
        if (!oldFile.isFile) return
        val bytes = oldFile.readBytes()
        // The old bytes are saved under a fresh imported id with provenance metadata. Overrides
        // are copied to that id before the old id's overrides and identity are removed, so they
        // survive the move.
        val newId = BrushIdentity.newImportedId()
        PresetSnapshotStore.putImported(newId, ext, bytes, JSONObject()
            .put("provenance", PROVENANCE_RETIRED).put("pack", RETIRED_PACK)
            .put("file", fn).put("from", oldId).put("md5", BrushDiagnostics.md5(bytes)))
        BrushOverrideStore.copy(oldId, newId)
        BrushOverrideStore.clear(oldId)
        BrushIdentity.remove(oldId)
        BrushIdentity.register(BrushIdentity.Entry(newId, name, ext, BrushIdentity.Kind.IMPORTED, RETIRED_PACK))
        BrushDiagnostics.log("upgrade_retired", "name" to name, "id" to newId)
    }

    /** Logs factory presets whose bytes on disk differ from the snapshot asset. */
    fun logDrift(presetDir: File, version: String) {
        val assetDir = PresetSnapshotStore.factoryDir(version)
        (assetDir.listFiles() ?: return).forEach { a ->
            if (!BrushStoreBootstrap.isFactoryPreset(a.name)) return@forEach
            // Presets missing from presetDir are skipped.
            val local = File(presetDir, a.name).takeIf { it.isFile } ?: return@forEach
            // Presets with overrides are expected to differ; only untouched ones count as drift.
            if (!BrushOverrideStore.get(BrushIdentity.builtinId(a.name.substringBeforeLast('.'))).isEmpty()) return@forEach
            val diskMd5 = BrushDiagnostics.md5(local.readBytes())
            val assetMd5 = BrushDiagnostics.md5(a.readBytes())
            if (diskMd5 != assetMd5) {
                BrushDiagnostics.log("drift", "name" to a.nameWithoutExtension, "diskMd5" to diskMd5, "assetMd5" to assetMd5)
            }
        }
    }
}
