package com.ralvalor.paint.core.brushstore

import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * UI name -> stable preset id -> on-disk folder. Display names stay unique human labels,
 * but a folder is keyed by its id and never by the name.
 *
 * ids: `builtin:<assetName>` (bundled) or `imp:<uuid>` (user import). Separate prefixes
 * can never collide with each other. Every registered entry is persisted to
 * `identity.json` under the store root.
 *
 * Lookups ([idForName]/[names]) come from an in-memory cache loaded by [open].
 * All state is guarded by one lock.
 */
object BrushIdentity {
    const val BUILTIN_PREFIX = "builtin:"
    const val IMPORTED_PREFIX = "imp:"
    const val FILE_NAME = "identity.json"

    enum class Kind { BUILTIN, IMPORTED }

    data class Entry(
        val id: String,
        val name: String,
        val ext: String,
        val kind: Kind,
        /** Pack the entry came from, or "" when there is none. */
        val pack: String = "",
    )

    private val lock = Any()
    private var root: File? = null
    private val byId = LinkedHashMap<String, Entry>()
    private val byName = HashMap<String, String>() // name -> id

    fun builtinId(name: String) = BUILTIN_PREFIX + name
    fun newImportedId(): String = IMPORTED_PREFIX + UUID.randomUUID().toString()
    fun isBuiltin(id: String) = id.startsWith(BUILTIN_PREFIX)
    fun isImported(id: String) = id.startsWith(IMPORTED_PREFIX)

    /** On-disk folder for a record id: ids carry ':' which is path-hostile on some volumes. */
    fun dirNameFor(id: String): String = id.replace(':', '_').replace('/', '_').replace('\\', '_')

    /**
     * A display name unique within [taken] (case-insensitive), suffixed on collision
     * (`Brush`, then `Brush (pack)`, then `Brush (pack) 2`, ...). The tag is the pack
     * name without its extension, or `import` when that is blank.
     */
    fun uniqueDisplayName(base: String, pack: String, taken: Set<String>): String {
        fun lower(s: String) = s.lowercase(Locale.ROOT)
        val takenLc = taken.mapTo(HashSet()) { lower(it) }
        if (lower(base) !in takenLc) return base
        // "Ink" with pack "Summer.zip" and {"ink", "Ink (Summer)"} taken gives "Ink (Summer) 2"; a
        // pack with no dot is used whole.
        val tag = pack.substringBeforeLast('.').ifBlank { "import" }
        val first = "$base ($tag)"
        if (lower(first) !in takenLc) return first
        var n = 2
        // This ends because taken is finite, so some n is always free.
        while (true) {
            val c = "$first $n"
            if (lower(c) !in takenLc) return c
            n++
        }
    }

    /**
     * Point the index at [storeRoot] and load its persisted entries, replacing whatever
     * was cached. A missing or unreadable file leaves the index empty.
     */
    fun open(storeRoot: File) {
        synchronized(lock) {
            root = storeRoot
            byId.clear(); byName.clear()
            val f = File(storeRoot, FILE_NAME)
            if (!f.exists()) return@synchronized
            // A parse error mid-loop keeps the entries already read and logs only the exception's
            // class name.
            runCatching {
                val obj = JSONObject(f.readText())
                // A file with no "presets" object loads as an empty index without logging
                // anything.
                val presets = obj.optJSONObject("presets") ?: return@runCatching
                val it = presets.keys()
                while (it.hasNext()) {
                    val id = it.next()
                    val p = presets.getJSONObject(id)
                    val e = Entry(
                        id = id,
                        name = p.getString("name"),
                        ext = p.optString("ext", "kpp"),
                        kind = if (isBuiltin(id)) Kind.BUILTIN else Kind.IMPORTED,
                        pack = p.optString("pack", ""),
                    )
                    byId[id] = e
                    // If two ids in the file share a name, the later one owns it here, while byId
                    // keeps both.
                    byName[e.name] = id
                }
            }.onFailure {
                BrushDiagnostics.log("identityLoadFailed", "err" to it.javaClass.simpleName)
            }
        }
    }

    fun isOpen(): Boolean = root != null

    // ---- lookups (in-memory, no IO) --------------------------------------------------

    fun idForName(name: String): String? = synchronized(lock) { byName[name] }
    fun entry(id: String): Entry? = synchronized(lock) { byId[id] }
    fun entryForName(name: String): Entry? = synchronized(lock) { byName[name]?.let(byId::get) }
    fun all(): List<Entry> = synchronized(lock) { byId.values.toList() }
    /** Every display name in use. */
    fun names(): Set<String> = synchronized(lock) { byName.keys.toSet() }

    // ---- mutation (every change is persisted) ----------------------------------------

    fun register(entry: Entry) = synchronized(lock) {
        // A name moving to a different id (or a rename) must not leave a stale reverse-index
        // row behind, and a name re-pointed at a new id must not strand the old mapping.
        byId[entry.id]?.let { byName.remove(it.name) }
        // A name already held by a different id evicts that whole entry, so each name maps to
        // exactly one id and each id to exactly one name.
        byName[entry.name]?.takeIf { it != entry.id }?.let { byId.remove(it) }
        byId[entry.id] = entry
        byName[entry.name] = entry.id
        persistLocked()
    }

    /** Batch register with a single index write. */
    fun registerAll(entries: Collection<Entry>) {
        // An empty batch returns before taking the lock, so no write happens.
        if (entries.isEmpty()) return
        synchronized(lock) {
            for (entry in entries) {
                byId[entry.id]?.let { byName.remove(it.name) }
                // Later entries in the batch win: a name repeated in the batch ends up pointing at
                // the last entry that carries it.
                byName[entry.name]?.takeIf { it != entry.id }?.let { byId.remove(it) }
                byId[entry.id] = entry
                byName[entry.name] = entry.id
            }
            persistLocked()
        }
    }

    /**
     * Rename changes only the display name; the record id is untouched. Refuses a name
     * held by ANOTHER entry.
     */
    fun rename(id: String, newName: String): Boolean = synchronized(lock) {
        val e = byId[id] ?: return false
        val occupier = byName[newName]
        // Renaming an entry to its current name passes this check and still rewrites the file.
        if (occupier != null && occupier != id) return false
        byName.remove(e.name)
        byId[id] = e.copy(name = newName)
        byName[newName] = id
        persistLocked()
        true
    }

    fun remove(id: String) = synchronized(lock) {
        val e = byId.remove(id) ?: return@synchronized
        byName.remove(e.name)
        persistLocked()
    }

    private fun persistLocked() {
        // Before open is called there is no root, so changes stay in memory only and nothing is
        // written.
        val dir = root ?: return
        val presets = JSONObject()
        for (e in byId.values) {
            presets.put(
                e.id,
                JSONObject().put("name", e.name).put("ext", e.ext)
                    .also { if (e.pack.isNotEmpty()) it.put("pack", e.pack) },
            )
        }
        val f = File(dir, FILE_NAME)
        AtomicFiles.writeText(
            f,
            JSONObject().put("schema", 2).put("presets", presets).toString(1),
        )
    }
}
