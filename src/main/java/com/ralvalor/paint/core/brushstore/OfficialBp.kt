package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.AbrPresetConverter
import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import java.io.File
import org.json.JSONObject

/**
 * OfficialBp resolver for typed brush parameters.
 *
 * The typed [BrushParams] for an engine preset id are resolved from, in order:
 *
 *  1. **Level 1** — the `officialBp` sub-object of the preset's source entry.
 *  2. **Level 2** — an `official_bp.json` sidecar in the preset's imported directory.
 *  3. **Level 2.5** — a runtime conversion of the persisted raw `abrParams`, cached as the sidecar.
 *  4. **Duplicate fallback** — for a `provenance == "duplicate"` id, resolve the parent (`from`)
 *     the same way.
 *
 * A failure at any level falls through to the next; a total miss returns null. Duplicate chains are
 * bounded by [MAX_DUPLICATE_DEPTH] to guard against cycles.
 */
object OfficialBp {

    private const val SIDECAR_NAME = "official_bp.json"

    /** Guard against a pathological duplicate cycle. */
    private const val MAX_DUPLICATE_DEPTH = 10

    /**
     * Resolve the [BrushParams] for [id], or null if no level has a definition.
     */
    fun forId(id: String): BrushParams? = resolve(id, depth = 0)

    private fun resolve(presetId: String, depth: Int): BrushParams? {
        // A null source skips Level 1 and Level 2.5, but the sidecar is still checked.
        val source = PresetSnapshotStore.source(presetId)

        // Level 1: officialBp sub-object.
        source?.optJSONObject("officialBp")?.let { json ->
            runCatching { OfficialBpJson.fromJson(json) }
                .onSuccess { return it }
                .onFailure { BrushDiagnostics.log("official_bp_level1_failed", "id" to presetId, "err" to it.javaClass.simpleName) }
        }

        // Level 2: imported sidecar next to the snapshot.
        val sidecar = File(PresetSnapshotStore.importedDir(presetId), SIDECAR_NAME)
        if (sidecar.exists()) {
            runCatching { OfficialBpJson.fromJson(JSONObject(sidecar.readText())) }
                .onSuccess { return it }
                .onFailure { BrushDiagnostics.log("official_bp_level2_failed", "id" to presetId, "err" to it.javaClass.simpleName) }
        }

        // Level 2.5: convert the persisted raw `abrParams` at runtime and cache the result as the sidecar.
        if (source != null && source.has("abrParams")) {
            convertFromAbrParams(presetId, source)?.let { return it }
        }

        // Duplicate fallback: ONLY for a provenance=="duplicate" entry — resolve the parent identically,
        // recursing through any further duplicate hops.
        if (source?.optString("provenance", "") == "duplicate") {
            val from = source.optString("from", "")
            // An empty or self-referencing `from` ends here. Longer cycles are caught by the depth
            // limit.
            if (from.isEmpty() || from == presetId) return null
            // `forId` starts at depth 0, so at most 10 parent hops are followed. The parent is
            // tried only after the duplicate's own levels all miss.
            if (depth + 1 > MAX_DUPLICATE_DEPTH) {
                BrushDiagnostics.log("official_bp_duplicate_chain_too_deep", "id" to presetId, "from" to from)
                return null
            }
            return resolve(from, depth + 1)
        }
        return null
    }

    /** Convert the persisted raw `abrParams` and write the sidecar. For a dual brush, the dual tip's
     *  uuid is mapped to the masking tip asset parsed from the preset's snapshot. */
    private fun convertFromAbrParams(presetId: String, source: JSONObject): BrushParams? = runCatching {
        val p = source.getJSONObject("abrParams")
        val decoded = AbrParamsDecoder.decode(p)
        val snapshot = PresetSnapshotStore.snapshotFile(presetId)?.let { KppHelper.parseKppFile(it) }
        // Without a snapshot the tip uuid is empty.
        val tipUuid = snapshot?.tipAsset.orEmpty()
        val tipUuidToKppTip = mutableMapOf<String, String>()
        if (decoded.dualBrush != null) {
            val maskTip = snapshot?.maskingTipAsset.orEmpty()
            val tu = decoded.dualBrush.tipUuid.orEmpty()
            // A null dual tip uuid is mapped under the key "".
            tipUuidToKppTip[tu] = maskTip
            BrushDiagnostics.log("official_bp_dual_map", "id" to presetId, "tipUuid" to tu, "maskingTipAsset" to maskTip)
        }
        val identity = BrushIdentity.entry(presetId)
        // This non-local return exits `convertFromAbrParams` directly and bypasses the `getOrElse`
        // log.
        if (identity == null) { BrushDiagnostics.log("official_bp_no_entry", "id" to presetId); return null }
        val converted = AbrPresetConverter.convert(
            decoded, identity.name, null,
            tipUuid, tipUuidToKppTip,
            source.optString("pack"),
        )
        val sidecar = File(PresetSnapshotStore.importedDir(presetId), SIDECAR_NAME)
        // An existing sidecar is never overwritten. One that fails to parse at Level 2 stays in
        // place, so every call converts again.
        if (!sidecar.exists()) {
            AtomicFiles.writeText(sidecar, OfficialBpJson.toJson(converted.bp).toString())
            sidecar.setReadOnly()
        }
        converted.bp
    }.getOrElse {
        BrushDiagnostics.log("official_bp_convert_failed", "id" to presetId, "err" to it.javaClass.simpleName, "msg" to (it.message ?: ""))
        null
    }
}
