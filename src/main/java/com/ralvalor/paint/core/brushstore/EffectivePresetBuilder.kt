package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import java.io.File

/**
 * Builds the effective preset bytes from an immutable snapshot plus its
 * overrides: raw key patches and the curated control projection are applied to
 * the preset XML, which is then repacked into the archive.
 */
object EffectivePresetBuilder {

    data class Result(
        val id: String,
        val file: File,
        val written: Boolean,
        val md5: String,
        val buildMs: Long,
    )

    /** The curated controls of an override set; unknown keys are logged and app-only controls skipped. */
    fun kppControls(o: BrushOverrideStore.Overrides): Map<ControlId, Any?> {
        /**
         * A linked map keeps the overrides' own order when controls are applied.
         */
        val out = linkedMapOf<ControlId, Any?>()
        for ((k, v) in o.controls) {
            val id = ControlId.fromKey(k)
            if (id == null) {
                BrushDiagnostics.log("override_unknown_key", "key" to k)
                continue
            }
            // App-only controls never reach the archive.
            if (id.klass != ControlClass.APP_ONLY) out[id] = v
        }
        return out
    }

    /**
     * Build the effective archive bytes for (snapshot, ext, overrides). Only `kpp`
     * archives are patched; any other extension, a snapshot without preset XML,
     * or an unchanged XML yields the snapshot as-is.
     */
    fun build(snapshot: ByteArray, ext: String, o: BrushOverrideStore.Overrides): ByteArray {
        val controls = kppControls(o)
        // Nothing is read unless some control or raw key survives and the extension is kpp,
        // compared case-insensitively.
        if ((controls.isNotEmpty() || o.rawKeys.isNotEmpty()) && ext.equals("kpp", true)) {
            val bristleXml = KppHelper.readPresetXml(snapshot, false)
            if (bristleXml != null) {
                var bristleOut: String = bristleXml
                for ((path, frag) in o.rawKeys) {
                    bristleOut = KppXml.set(bristleOut, path, frag)
                }
                if (controls.isNotEmpty()) {
                    // The params the controls are applied to are read from the
                    // alternate preset XML with the same raw patches applied.
                    var presetRaw = KppHelper.readPresetXml(snapshot, true) ?: bristleXml
                    // The same raw patches go onto the alternate XML, so the params read back
                    // reflect them. A snapshot without an alternate XML reuses the primary one.
                    for ((path, frag) in o.rawKeys) {
                        presetRaw = KppXml.set(presetRaw, path, frag)
                    }
                    val params: BrushParams = PresetPropertyMap.readParams(presetRaw)
                    val seeded = PresetPropertyMap.applyToParams(params, controls)
                    // Controls are applied to the params first, and those seeded params then drive
                    // the XML projection.
                    bristleOut = PresetPropertyMap.applyToXml(bristleOut, controls, seeded)
                }
                // When the patches change nothing, the original snapshot array is returned without
                // repacking.
                if (bristleOut != bristleXml) {
                    return KppHelper.replacePresetXml(snapshot, bristleOut)
                }
            }
        }
        return snapshot
    }

    /** Build for a preset id straight from its snapshot file + overrides. */
    fun buildFor(id: String): ByteArray? {
        val f = PresetSnapshotStore.snapshotFile(id) ?: return null
        return build(f.readBytes(), f.extension, BrushOverrideStore.get(id))
    }

    fun targetFile(presetDir: File, e: BrushIdentity.Entry): File =
        File(presetDir, e.name + "." + e.ext)

    /**
     * Write the effective bytes for one id into the preset directory. Skips the
     * write when the file already holds identical bytes.
     */
    fun materialize(id: String, presetDir: File): Result? {
        val e = BrushIdentity.entry(id) ?: return null
        val t0 = System.nanoTime()
        val bytes = try {
            buildFor(id)
        } catch (t: Throwable) {
            BrushDiagnostics.log("build_failed", "id" to id, "err" to t.toString()); null
        } ?: return null
        val file = targetFile(presetDir, e)
        // Comparing the length first rejects most differing files without reading them whole.
        val same = file.exists() && file.length() == bytes.size.toLong() && file.readBytes().contentEquals(bytes)
        if (!same) AtomicFiles.write(file, bytes)
        // The time covers building, comparing and writing, but not the md5.
        val ms = (System.nanoTime() - t0) / 1_000_000
        val md5 = BrushDiagnostics.md5(bytes)
        BrushDiagnostics.log("materialize", "id" to id, "name" to e.name, "written" to !same, "md5" to md5, "ms" to ms)
        return Result(id, file, !same, md5, ms)
    }

    /** Materialize every identity entry that can be built. */
    fun materializeAll(presetDir: File): List<Result> =
        BrushIdentity.all().mapNotNull { materialize(it.id, presetDir) }
}
