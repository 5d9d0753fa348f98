package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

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
    controls: Map<ControlId, Any>,
    appBaseline: BrushParams,
): BrushParams {
    // A customized record overrides the ABR values: its app-only controls, metadata and customized
    // flags are layered over bp after controls.
    if (rec != null && rec.isCustomized) {
        // Order matters: controls first, then differing app-only values from rec, then metadata,
        // with copy last so the flags override anything the specs set.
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
    // With rec null, bp comes back unchanged; an uncustomized rec contributes only its metadata.
    return keepParityMetadata(bp, rec)
}

/** Repairs a non-ABR record: [controls] applied on top of [baseline], then [rec]'s app-only values,
 *  metadata and customized flags carried over. */
fun repairNonAbrRecord(
    baseline: BrushParams,
    rec: BrushParams,
    controls: Map<ControlId, Any>,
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
    for (id in ControlId.entries) {
        // Metadata is skipped here because keepParityMetadata copies it unconditionally
        // afterwards.
        if (id.klass != ControlClass.APP_ONLY || id in PARITY_METADATA_IDS) continue
        val spec = PresetPropertyMap.spec(id)
        val value = spec.get(rec)
        // A recorded value equal to appBaseline is skipped, so the value set from controls
        // survives.
        if (!PresetPropertyMap.same(id, value, spec.get(appBaseline))) {
            out = spec.set(out, value)
        }
    }
    return out
}

private fun keepParityMetadata(target: BrushParams, rec: BrushParams?): BrushParams {
    if (rec == null) return target
    var out = target
    for (id in PARITY_METADATA_IDS) {
        val spec = PresetPropertyMap.spec(id)
        out = spec.set(out, spec.get(rec))
    }
    return out
}
