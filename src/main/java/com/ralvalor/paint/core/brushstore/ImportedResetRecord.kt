package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

/**
 * Computes what a reset should do for an imported, duplicated or created brush,
 * based on the provenance recorded with its snapshot. Nothing is written here.
 */
object ImportedResetRecord {
    /** Exactly these provenances carry `reset`. */
    private val WHITELIST = setOf("import", "abr", "duplicate", "create", "retired")
    private const val PROVENANCE_DUPLICATE = "duplicate"
    private const val PROVENANCE_CREATE = "create"
    /** Provenances that may resolve to an official `.bp` baseline. */
    private val OFFICIAL_BP_SOURCES = setOf("abr", PROVENANCE_DUPLICATE)

    /** The provenance recorded for this preset, if any and not blank. */
    fun provenance(id: String): String? =
        PresetSnapshotStore.source(id)?.optString("provenance")?.takeIf { it.isNotBlank() }

    /**
     * What a reset should do for this brush.
     *  • no recorded provenance, or one outside the whitelist ⇒ [Action.NotApplicable].
     *  • an `abr`/`duplicate` row with an official .bp baseline ⇒ [Action.Restore] with it;
     *    an `abr` row without one ⇒ [Action.NotApplicable].
     *  • otherwise the recorded raw-preset readback baseline ⇒ [Action.Restore],
     *    or [Action.Delete] when none can be derived.
     */
    fun actionFor(id: String, legacy: BrushParams?): Action {
        // A blank provenance counts as absent.
        val provenance = provenance(id) ?: return Action.NotApplicable
        if (provenance !in WHITELIST) return Action.NotApplicable
        if (provenance in OFFICIAL_BP_SOURCES) {
            // The official baseline takes precedence over the readback baseline.
            OfficialBp.forId(id)?.let { return Action.Restore(it) }
            // An abr row has no readback fallback. A duplicate without a .bp baseline falls
            // through to readback.
            if (provenance == "abr") return Action.NotApplicable
        }
        val baseline = PresetReadback.baseline(id)
        // A null from metadataOnly means nothing can be restored, so the reset deletes the brush.
        return PresetReadback.metadataOnly(legacy, baseline)?.let(Action::Restore)
            ?: Action.Delete
    }

    /**
     * Being sealed, a when over Action can be exhaustive without an else branch.
     */
    sealed interface Action {
        data class Restore(val p: BrushParams) : Action
        object Delete : Action
        object NotApplicable : Action
    }
}
