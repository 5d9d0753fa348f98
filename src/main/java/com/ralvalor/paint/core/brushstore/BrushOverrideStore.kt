package com.ralvalor.paint.core.brushstore

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-stable-id override table — user control changes as a delta over the preset —
 * persisted as ONE file, `overrides.json`, under the store root.
 *
 * On load, a file that cannot be read or parsed is preserved as `overrides.json.corrupt.<ms>`
 * and a diagnostic is logged. There is no attempt to reconstruct.
 *
 * All mutation is in-memory plus a synchronous rewrite of the single file through [AtomicFiles].
 * One lock serialises map access and persistence, so the file always reflects a whole map.
 */
object BrushOverrideStore {
    /**
     * Written with every save. open does not read or check it.
     */
    const val SCHEMA = 2
    const val FILE_NAME = "overrides.json"

    /**
     * One override row.
     *
     * @param controls control key → value.
     * @param dirty keys marked as modified.
     * @param rawKeys raw key captures, stored as strings.
     */
    data class Overrides(
        val controls: Map<String, Any> = emptyMap(),
        val dirty: Set<String> = emptySet(),
        val rawKeys: Map<String, String> = emptyMap(),
    ) {
        /**
         * Dirty keys are not counted here. That lets replace keep a row that holds only dirty
         * marks.
         */
        fun isEmpty(): Boolean = controls.isEmpty() && rawKeys.isEmpty()
    }

    private val lock = Any()
    private val map = LinkedHashMap<String, Overrides>()
    private var root: File? = null

    /**
     * Load (or start empty). A file that fails to load is copied to
     * `overrides.json.corrupt.<ms>`; rows read before the failure stay in the map.
     */
    fun open(storeRoot: File) {
        synchronized(lock) {
            root = storeRoot
            map.clear()
            val file = File(storeRoot, FILE_NAME)
            // A missing file is not an error: the map stays empty and no corrupt copy is made.
            if (!file.exists()) return
            try {
                val json = JSONObject(file.readText())
                // A file without a "presets" object loads as empty and is not treated as corrupt.
                val presets = json.optJSONObject("presets") ?: return
                val it = presets.keys()
                while (it.hasNext()) {
                    val id = it.next()
                    map[id] = fromJson(presets.getJSONObject(id))
                }
            } catch (t: Throwable) {
                val kept = File(storeRoot, "$FILE_NAME.corrupt.${System.currentTimeMillis()}")
                // The millisecond suffix can repeat within one millisecond, so an older copy with
                // the same name is replaced.
                file.copyTo(kept, overwrite = true)
                BrushDiagnostics.log("overridesLoadFailed", "err" to t.javaClass.simpleName, "kept" to kept.name)
            }
        }
    }

    /**
     * An unknown id yields an empty row, never null.
     */
    fun get(id: String): Overrides = synchronized(lock) { map[id] } ?: Overrides()

    /** Stable ids with any override state. */
    fun ids(): Set<String> = synchronized(lock) { map.keys.toSet() }

    /**
     * Replace (or clear) one id's row and persist. Control values are normalised (numbers → Double,
     * booleans verbatim, everything else → String).
     */
    fun replace(id: String, o: Overrides) = synchronized(lock) {
        // The row is dropped only when controls, rawKeys and dirty are all empty.
        if (o.isEmpty() && o.dirty.isEmpty()) map.remove(id)
        else map[id] = o.copy(controls = o.controls.mapValues { (_, v) -> normalize(v) })
        persistLocked()
    }

    fun clear(id: String) = synchronized(lock) {
        if (map.remove(id) != null) persistLocked()
    }

    /**
     * Copy one id's row to another id and persist; no-op when the source has no row.
     */
    fun copy(fromId: String, toId: String): Unit = synchronized(lock) {
        val src = map[fromId] ?: return
        map[toId] = src
        persistLocked()
    }

    // ---- JSON (de)serialisation ----

    fun toJson(o: Overrides): JSONObject {
        val controls = JSONObject()
        // Keys are sorted, so the same map always serialises to the same text.
        for ((k, v) in o.controls.toSortedMap()) controls.put(k, v)
        val rawKeys = JSONObject()
        for ((k, v) in o.rawKeys.toSortedMap()) rawKeys.put(k, v)
        return JSONObject()
            .put("controls", controls)
            .put("dirty", JSONArray(o.dirty.sorted()))
            .put("rawKeys", rawKeys)
    }

    fun fromJson(j: JSONObject): Overrides {
        val controls = LinkedHashMap<String, Any>()
        j.optJSONObject("controls")?.let { c ->
            c.keys().forEach { k -> controls[k] = normalize(c.get(k)) }
        }
        val dirty = LinkedHashSet<String>()
        j.optJSONArray("dirty")?.let { d -> for (i in 0 until d.length()) dirty.add(d.getString(i)) }
        val rawKeys = LinkedHashMap<String, String>()
        // Raw values are stringified, so a stored number 5 reads back as "5".
        j.optJSONObject("rawKeys")?.let { r -> r.keys().forEach { k -> rawKeys[k] = r.get(k).toString() } }
        return Overrides(controls, dirty, rawKeys)
    }

    /**
     * Int 3 becomes 3.0, so a value matches itself after a JSON round trip. JSONObject.NULL
     * becomes the string "null".
     */
    fun normalize(v: Any?): Any = when (v) {
        is Boolean -> v
        is Number -> v.toDouble()
        else -> v.toString()
    }

    private fun persistLocked() {
        // Before open there is no root. Changes then live only in memory and are never written.
        val r = root ?: return
        val presets = JSONObject()
        map.forEach { (id, o) -> presets.put(id, toJson(o)) }
        AtomicFiles.writeText(
            File(r, FILE_NAME),
            JSONObject().put("schema", SCHEMA).put("presets", presets).toString(1)
        )
    }
}
