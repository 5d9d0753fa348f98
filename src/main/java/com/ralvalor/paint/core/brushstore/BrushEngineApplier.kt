package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.RalvalorCoreBridge
import kotlin.math.abs

/**
 * Brush engine activation and override merging.
 *
 * [selectAndApply] selects a brush on the engine and re-applies the non-preset state over it
 * in one step. Native calls go through [EngineFacade]; [NativeEngine] is the production
 * implementation backed by [RalvalorCoreBridge].
 */
object BrushEngineApplier {

    /** The part of [RalvalorCoreBridge] the apply sequence touches. */
    interface EngineFacade {
        fun loadBrushPreset(index: Int): Boolean
        fun setPresetIsEraser(isEraser: Boolean)
        fun setBrushCompositeOp(op: String)
        fun setBrushColor(color: String)
        fun setBrushSecondaryColor(color: String)
        fun setBrushSize(v: Double)
        fun setBrushOpacity(v: Double)
        fun setBrushFlow(v: Double)
        fun setBrushAngle(deg: Double)
    }

    /** Production: delegates 1:1 to [RalvalorCoreBridge]. */
    object NativeEngine : EngineFacade {
        override fun loadBrushPreset(index: Int) = RalvalorCoreBridge.loadBrushPreset(index)
        override fun setPresetIsEraser(isEraser: Boolean) = RalvalorCoreBridge.setPresetIsEraser(isEraser)
        override fun setBrushCompositeOp(op: String) = RalvalorCoreBridge.setBrushCompositeOp(op)
        override fun setBrushColor(color: String) = RalvalorCoreBridge.setBrushColor(color)
        override fun setBrushSecondaryColor(color: String) = RalvalorCoreBridge.setBrushSecondaryColor(color)
        override fun setBrushSize(v: Double) = RalvalorCoreBridge.setBrushSize(v)
        override fun setBrushOpacity(v: Double) = RalvalorCoreBridge.setBrushOpacity(v)
        override fun setBrushFlow(v: Double) = RalvalorCoreBridge.setBrushFlow(v)
        override fun setBrushAngle(deg: Double) = RalvalorCoreBridge.setBrushAngle(deg)
    }

    /**
     * The non-preset state pushed on every (re)select. [compositeOverride] is applied only
     * when not null; the live opacity/flow/angle are applied only when non-null and finite,
     * and [size] only when non-null, finite and positive, so a non-finite value never reaches
     * the engine.
     */
    data class NonPresetState(
        val isEraser: Boolean,
        val color: String,
        val secondaryColor: String,
        val compositeOverride: String? = null,
        val size: Double? = null,
        val opacity: Double? = null,
        val flow: Double? = null,
        val angleDeg: Double? = null,
    )

    /**
     * Activate the brush at [index] on the engine and re-apply [st] over it.
     * Returns false when the engine rejects the index. [id] tags the diagnostics line only.
     */
    fun selectAndApply(engine: EngineFacade, index: Int, st: NonPresetState, id: String? = null): Boolean {
        val t0 = System.nanoTime()
        /**
         * On rejection nothing from the state is pushed and the previous brush's state is left as
         * is.
         */
        if (!engine.loadBrushPreset(index)) {
            BrushDiagnostics.log("apply_load_failed", "index" to index, "id" to id)
            return false
        }
        /**
         * Runs only after a successful load, so these values sit over the preset's own.
         */
        applyAfterLoad(engine, st)
        /**
         * Elapsed time is truncated to whole milliseconds, so 1.9 ms logs as 1.
         */
        BrushDiagnostics.log(
            "apply", "index" to index, "id" to id,
            "ms" to ((System.nanoTime() - t0) / 1_000_000),
        )
        return true
    }

    /**
     * The re-apply half alone (no selection push): pushes the non-preset state over
     * whatever brush is currently loaded.
     */
    fun applyAfterLoad(engine: EngineFacade, st: NonPresetState) {
        // The eraser flag goes first; the composite op is pushed only when an override exists.
        engine.setPresetIsEraser(st.isEraser)
        st.compositeOverride?.let(engine::setBrushCompositeOp)
        engine.setBrushColor(st.color)
        engine.setBrushSecondaryColor(st.secondaryColor)
        // Only a finite positive size is applied.
        st.size?.takeIf { it.isFinite() && it > 0.0 }?.let(engine::setBrushSize)
        // Opacity and flow are clamped rather than dropped, so 1.4 becomes 1.0 and -0.2 becomes
        // 0.0.
        st.opacity?.takeIf { it.isFinite() }?.let { engine.setBrushOpacity(it.coerceIn(0.0, 1.0)) }
        st.flow?.takeIf { it.isFinite() }?.let { engine.setBrushFlow(it.coerceIn(0.0, 1.0)) }
        st.angleDeg?.takeIf { it.isFinite() }?.let(engine::setBrushAngle)
    }

    /**
     * The live angle: `angle + rotation`, normalized to [0, 360). Returns null when there's
     * no rotation.
     */
    fun liveAngle(eff: BrushParams): Double? {
        // A rotation under 1e-9 counts as none, so callers leave the angle unset.
        if (abs(eff.rotation) < 1e-9) return null
        // Kotlin's % keeps the dividend's sign, so angle 30 with rotation -90 gives -60, shifted
        // to 300; 370 gives 10.
        val total = (eff.angle + eff.rotation) % 360.0
        return if (total < 0.0) total + 360.0 else total
    }

    /**
     * Diff [edited] against [uiBaseline] (defaulting to the base read from [effectiveXml] over
     * [appBase]) and merge the changes onto [current]. A changed control whose value equals
     * the one read from [snapshotXml] is removed from the override map; any other change is
     * stored normalized and marked dirty. App-only controls are never merged, and a curve
     * control is skipped when the base has no curve and the edited curve is disabled.
     */
    fun mergeEdit(snapshotXml: String?, effectiveXml: String?, current: BrushOverrideStore.Overrides,
                  edited: BrushParams, appBase: BrushParams = BrushParams(),
                  uiBaseline: BrushParams? = null): BrushOverrideStore.Overrides {
        // Without effective XML the diff is read in the MyPaint context.
        val ctx = effectiveXml?.let { PresetContext.of(it) } ?: PresetContext.MYPAINT
        val base = PresetReadback.fromXml(effectiveXml, appBase)
        val snapshot = PresetReadback.fromXml(snapshotXml, appBase)
        // An explicit UI baseline wins, so edits are measured against what the UI showed, not the
        // effective preset.
        val baseline = uiBaseline ?: base
        val rawDiff = PresetPropertyMap.diff(baseline, edited, ctx)
        val diff = rawDiff.filterNot { (id, value) ->
            when {
                // App-only keys never become overrides.
                id.klass == ControlClass.APP_ONLY ->
                    true
                id.curveOption != null -> {
                    val fromEffective = PresetPropertyMap.spec(id).get(base) as String
                    val eff = CurveValue.parse(value as String)
                    // Returning true drops the entry; the cast throws if this spec's value is not
                    // a String.
                    fromEffective.isBlank() && eff != null && !eff.enabled // true = skip
                }
                else -> false
            }
        }
        // No effective change returns the same instance untouched, with no diagnostics line.
        if (diff.isEmpty()) return current
        val controls = current.controls.toMutableMap()
        val dirty = current.dirty.toMutableSet()
        for ((id, value) in diff) {
            // An edit back to the snapshot value clears both the override and its dirty mark, so
            // it stops counting as a change.
            if (PresetPropertyMap.same(id, PresetPropertyMap.spec(id).get(snapshot), value)) {
                controls.remove(id.key); dirty.remove(id.key)
            } else {
                controls[id.key] = BrushOverrideStore.normalize(value); dirty.add(id.key)
            }
        }
        BrushDiagnostics.log("override_merge", "changed" to diff.keys.joinToString(",") { it.key },
            "total" to controls.size)
        return current.copy(controls = controls, dirty = dirty)
    }
}
