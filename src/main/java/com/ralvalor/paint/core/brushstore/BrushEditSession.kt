package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.BrushStoreVm
import com.ralvalor.paint.core.KppHelper
import java.io.File

/**
 * Bridges a per-brush editor session to the persisted sidecar. The editor stages
 * the full edited [BrushParams] ([stage]); [flush] commits a brush's staged
 * snapshot, [flushAll] commits the whole queue at once. [discard] drops a staged
 * snapshot without writing.
 *
 * On commit ([flush]/[commit]) it:
 *  1. derives a per-slider [BrushOverrideStore.Overrides] from the edited params
 *     via [BrushEngineApplier.mergeEdit] and replaces the sidecar when anything
 *     changed;
 *  2. computes the changed slider keys (vs. the prior overrides) and whether any
 *     of them needs a rebuild; and
 *  3. re-materializes the disk preset.
 */
object BrushEditSession {

    private val lock = Any()
    /**
     * Insertion-ordered, so flushAll commits brushes in first-staged order; re-staging an id
     * replaces its pair but keeps its position.
     */
    private val pending = LinkedHashMap<String, Pair<BrushParams, BrushParams>>()

    data class Commit(
        val id: String,
        val changedKeys: Set<String>,
        val needsReload: Boolean,
        val result: EffectivePresetBuilder.Result?,
    )

    /** Stage (last-write-wins) the full edited [edited] for [id]; no disk write. */
    fun stage(id: String, edited: BrushParams, appBase: BrushParams) =
        synchronized(lock) { pending[id] = edited to appBase }

    fun hasPending(id: String): Boolean = synchronized(lock) { pending.containsKey(id) }

    /** Drop [id]'s staged edit without committing. */
    fun discard(id: String) { synchronized(lock) { pending.remove(id) } }

    /** Commit [id]'s staged edit (if any), then clear it. null when nothing pending. */
    fun flush(id: String, presetDir: File): Commit? = synchronized(lock) {
        // The entry is removed before committing, so a commit that throws does not leave the edit
        // staged.
        val staged = pending.remove(id)
        if (staged == null) null else commitLocked(id, staged.first, staged.second, presetDir)
    }

    /** Flush the staged edit for every pending brush in one pass (clears the whole queue).
     *  Empty when nothing pending. */
    fun flushAll(presetDir: File): List<Commit> = synchronized(lock) {
        // Keys are copied first because entries are removed while iterating.
        val ids = pending.keys.toList()
        ids.mapNotNull { id -> pending.remove(id)?.let { commitLocked(id, it.first, it.second, presetDir) } }
    }

    /** Commit a specific [edited] (dropping any staged entry). */
    fun commit(id: String, edited: BrushParams, appBase: BrushParams, presetDir: File): Commit =
        synchronized(lock) { pending.remove(id); commitLocked(id, edited, appBase, presetDir) }

    private fun commitLocked(
        id: String,
        edited: BrushParams,
        appBase: BrushParams,
        presetDir: File,
    ): Commit {
        val snapshot = PresetSnapshotStore.read(id)
        val entry = BrushIdentity.entry(id)
        if (snapshot == null || entry == null || !entry.ext.equals("kpp", ignoreCase = true)) {
            // Only kpp presets with a snapshot can be overridden; anything else is a no-op.
            BrushDiagnostics.log(
                "commit_skipped", "id" to id, "reason" to if (snapshot == null) "no_snapshot" else "not_kpp"
            )
            // Skipped commits leave the sidecar, disk preset and UI baseline untouched. The reason
            // reads not_kpp also when the identity entry is missing.
            return Commit(id, emptySet(), false, null)
        }

        val parentXml = KppHelper.readPresetXml(snapshot, true)
        val effective = EffectivePresetBuilder.targetFile(presetDir, entry)
        // Diff against the disk preset when it exists, else against the snapshot.
        val baseline = if (effective.exists())
            // An unreadable disk preset also falls back to the snapshot XML.
            KppHelper.readPresetXml(effective.readBytes(), true) ?: parentXml
        else parentXml
        val prior = BrushOverrideStore.get(id)
        val next = BrushEngineApplier.mergeEdit(
            parentXml, baseline, prior, edited, appBase, BrushStoreVm.uiBaselineOf(id)
        )
        val changed = changedKeys(prior.controls, next.controls)
        // No slider value moved → leave the sidecar untouched; otherwise replace it.
        if (changed.isNotEmpty()) {
            BrushOverrideStore.replace(id, next)
        }
        // Runs even when nothing changed, so every commit re-materializes the disk preset.
        val result = EffectivePresetBuilder.materialize(id, presetDir)
        // Only changed keys that resolve to a REBUILD control request a reload; unknown keys never
        // do.
        val needsReload = changed.any { ControlId.fromKey(it)?.klass == ControlClass.REBUILD }
        BrushDiagnostics.log(
            "commit", "id" to id, "changed" to changed.joinToString(","), "reload" to needsReload
        )
        // Record this commit as the UI baseline for the next edit.
        BrushStoreVm.setUiBaseline(id, edited)
        return Commit(id, changed, needsReload, result)
    }

    /** Keys whose [ControlId]-normalized value differs between [a] and [b].
     *  Unknown keys fall back to raw inequality. */
    fun changedKeys(a: Map<String, Any>, b: Map<String, Any>): Set<String> =
        (a.keys + b.keys).filter { k ->
            val c = ControlId.fromKey(k)
            // A key present on one side only is compared against null.
            if (c != null) !PresetPropertyMap.same(c, a[k], b[k]) else a[k] != b[k]
        }.toSet()

    /** Run [block] under the session lock. */
    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    /** Reset [id] to the pristine preset: clear its overrides while keeping raw keys,
     *  re-materialize the disk file, and drop any staged edit so a pending tune can't
     *  commit after the reset. */
    fun reset(id: String, presetDir: File): EffectivePresetBuilder.Result? = synchronized(lock) {
        pending.remove(id)
        val kept = BrushOverrideStore.get(id).rawKeys
        // With no raw keys left the whole entry is cleared instead of storing empty overrides.
        if (kept.isEmpty()) BrushOverrideStore.clear(id)
        else BrushOverrideStore.replace(id, BrushOverrideStore.Overrides(rawKeys = kept))
        val result = EffectivePresetBuilder.materialize(id, presetDir)
        BrushDiagnostics.log("reset", "id" to id, "md5" to result?.md5)
        result
    }

    /** Drop all staged edits without committing. */
    fun resetForTest() = synchronized(lock) { pending.clear() }
}
