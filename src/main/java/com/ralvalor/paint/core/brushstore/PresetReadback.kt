package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Read-back derived from the preset file, never hand-editable.
 * App-only controls use a built-in pristine baseline (plus the optional
 * `appBaseline` object of an imported snapshot's `source.json`). Brush
 * controls never come from that baseline.
 */
object PresetReadback {

    /**
     * Pristine app base for imported/loose files: all registry defaults except
     * App-only keys carried from [legacy]. Legacy brush keys are NOT applied.
     */
    fun appBase(legacy: BrushParams?): BrushParams {
        // Starts from registry defaults, so brush controls always keep their defaults whatever
        // [legacy] holds.
        val base = BrushParams()
        if (legacy == null) return base
        var p = base
        // Copies App-only controls only, metadata included. Brush controls are never taken from
        // [legacy].
        ControlId.entries.filter { it.klass == ControlClass.APP_ONLY }.forEach { id ->
            val spec = PresetPropertyMap.spec(id)
            // Unlike baselineFromJson, this does not skip bad values: a null from set throws
            // NullPointerException here.
            p = spec.set(p, spec.get(legacy))!!
        }
        return p
    }

    /** Metadata ids (author, author lock, description, version). */
    private val METADATA = setOf(
        ControlId.AUTHOR, ControlId.AUTHOR_LOCKED, ControlId.DESCRIPTION, ControlId.VERSION
    )

    /**
     * True if [legacy] differs from [base] on any App-only, non-metadata
     * control. Pure — no disk.
     */
    fun appOnlyModified(legacy: BrushParams?, base: BrushParams = BrushParams()): Boolean {
        if (legacy == null) return false
        for (id in ControlId.entries) {
            // Metadata differences (author, description and so on) never count as modifications.
            if (id.klass != ControlClass.APP_ONLY || id in METADATA) continue
            val spec = PresetPropertyMap.spec(id)
            if (!PresetPropertyMap.same(id, spec.get(legacy), spec.get(base))) return true
        }
        return false
    }

    /**
     * Overlays the metadata controls of [legacy] that differ from pristine
     * defaults onto [base]. Returns null when neither [base] nor any metadata
     * differs from pristine.
     */
    fun metadataOnly(
        legacy: BrushParams?,
        base: BrushParams = BrushParams(),
    ): BrushParams? {
        // With no legacy this returns [base] only when it differs from pristine, otherwise null.
        // It relies on BrushParams value equality.
        if (legacy == null) return base.takeIf { it != BrushParams() }
        val pristine = BrushParams()
        var overlay: BrushParams = base
        // A non-pristine [base] is enough for a non-null result, even when no metadata differs.
        var hit = base != pristine
        for (id in METADATA) {
            val spec = PresetPropertyMap.spec(id)
            val v = spec.get(legacy)
            // Compared against pristine, not [base]: a legacy value equal to the default leaves
            // [base]'s own value in place.
            if (!PresetPropertyMap.same(id, v, spec.get(pristine))) {
                hit = true
                overlay = spec.set(overlay, v)!!
            }
        }
        return if (hit) overlay else null
    }

    /** In-process cache of per-id baselines. */
    private val baselineCache = ConcurrentHashMap<String, BrushParams>()

    /**
     * Cached until clearBaselineCache. Ids without a source, or without an `appBaseline` object,
     * cache pristine defaults. Under contention getOrPut may compute more than once, but it stores
     * only one value.
     */
    fun baseline(id: String): BrushParams = baselineCache.getOrPut(id) {
        val fromSource = PresetSnapshotStore.source(id)
            ?.optJSONObject("appBaseline")
        baselineFromJson(fromSource)
    }

    /**
     * Apply JSON overlay for App-only, non-metadata keys only; brush keys
     * present in the object are ignored, as are values that fail to apply.
     */
    fun baselineFromJson(j: JSONObject?): BrushParams {
        var p = BrushParams()
        if (j == null) return p
        val keys = j.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Exact key match only. Unknown, brush and metadata keys are skipped.
            val id = ControlId.entries.find {
                it.key == k && it.klass == ControlClass.APP_ONLY && it !in METADATA
            } ?: continue
            // The `!!` throws inside runCatching, so a wrong-typed or rejected value is skipped
            // and the earlier p is kept.
            p = runCatching { PresetPropertyMap.spec(id).set(p, j.get(k))!! }.getOrNull() ?: continue
        }
        return p
    }

    /**
     * Serialize the App-only, non-metadata portion of a BrushParams that differs
     * from pristine defaults. Only boolean, number and string values are written.
     */
    fun baselineJson(p: BrushParams): JSONObject {
        val pristine = BrushParams()
        val o = JSONObject()
        for (id in ControlId.entries) {
            if (id.klass != ControlClass.APP_ONLY || id in METADATA) continue
            val spec = PresetPropertyMap.spec(id)
            val v = spec.get(p)
            // Other kinds, including null, are never written. This keeps the object readable by
            // baselineFromJson.
            if (v !is Boolean && v !is Number && v !is String) continue
            // Only values that differ from the default are written. baselineFromJson then rebuilds
            // the rest from defaults.
            if (PresetPropertyMap.same(id, v, spec.get(pristine))) continue
            o.put(id.key, v)
        }
        return o
    }

    /** Drop the cached baseline for [id], or all of them when [id] is null. */
    fun clearBaselineCache(id: String? = null) {
        if (id == null) baselineCache.clear() else baselineCache.remove(id)
    }

    /** Build read-back from a preset XML string, on top of [appBase] App-only seed. */
    fun fromXml(xml: String?, appBase: BrushParams = BrushParams()): BrushParams {
        val r = PresetPropertyMap.readParams(xml, appBase)
        // Keeps the first 50 fields and forces the four flags that follow to true.
        return r.copy(
            r.component1(), r.component2(), r.component3(), r.component4(), r.component5(),
            r.component6(), r.component7(), r.component8(), r.component9(), r.component10(),
            r.component11(), r.component12(), r.component13(), r.component14(), r.component15(),
            r.component16(), r.component17(), r.component18(), r.component19(), r.component20(),
            r.component21(), r.component22(), r.component23(), r.component24(), r.component25(),
            r.component26(), r.component27(), r.component28(), r.component29(), r.component30(),
            r.component31(), r.component32(), r.component33(), r.component34(), r.component35(),
            r.component36(), r.component37(), r.component38(), r.component39(), r.component40(),
            r.component41(), r.component42(), r.component43(), r.component44(), r.component45(),
            r.component46(), r.component47(), r.component48(), r.component49(), r.component50(),
            true, true, true, true,
        )
    }

    /** Build read-back from effective bytes; only `kpp` files carry preset XML. */
    fun fromEffectiveBytes(bytes: ByteArray, ext: String = "kpp", appBase: BrushParams = BrushParams()): BrushParams {
        // The extension match ignores case. Any other extension reads as fromXml(null, appBase).
        val xml = if (ext.equals("kpp", true)) KppHelper.readPresetXml(bytes, true) else null
        return fromXml(xml, appBase)
    }

    /** Control values read from the preset XML in [bytes]; empty when there is none. */
    fun controlValues(bytes: ByteArray): Map<ControlId, Any?> {
        // Without XML the result is an empty map, not default values.
        val xml = KppHelper.readPresetXml(bytes, true) ?: return emptyMap()
        return PresetPropertyMap.readValues(xml)
    }
}
