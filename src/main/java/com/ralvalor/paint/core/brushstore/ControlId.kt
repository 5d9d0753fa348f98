/*
 * Maps each brush control to the string key its setting is stored under and to a ControlClass,
 * with an optional group name and, for curve controls, the curve option name. The companion object
 * indexes every entry by key once, so a stored key can be turned back into its control through
 * fromKey.
 */
package com.ralvalor.paint.core.brushstore

/**
 * Control ids with their setting keys. Curve controls use keys with a "curve." prefix.
 */
enum class ControlId(
    val key: String,
    val klass: ControlClass,
    /** Group the control belongs to (e.g. "masking"); null when ungrouped. */
    val group: String? = null,
    /** Curve option name ("Size","Opacity",…); null for non-curve controls. */
    val curveOption: String? = null,
) {
    // ── Live ────────────────────────────────────────────────────────────
    SIZE("size", ControlClass.LIVE),
    OPACITY("opacity", ControlClass.LIVE),
    FLOW("flow", ControlClass.LIVE),
    ANGLE("angle", ControlClass.LIVE),
    ROTATION("rotation", ControlClass.LIVE),

    // ── Rebuild ─────────────────────────────────────────────────────────
    PAINTOP_ID("", ControlClass.REBUILD),
    /**
     * Rebuild entries keep the same constructor shape as the live ones and add a group or
     * curveOption only where needed.
     */
    TIP_ASSET("tipAsset", ControlClass.REBUILD),
    /**
     * Each curve entry's key is "curve." followed by its curveOption, for example CURVE_SIZE has
     * key "curve.Size" and option "Size"; plain entries such as SPACING use a separate key
     * ("spacing") from their curve counterpart ("curve.Spacing").
     */
    CURVE_SIZE("curve.Size", ControlClass.REBUILD, curveOption = "Size"),
    CURVE_OPACITY("curve.Opacity", ControlClass.REBUILD, curveOption = "Opacity"),
    CURVE_FLOW("curve.Flow", ControlClass.REBUILD, curveOption = "Flow"),
    CURVE_ROTATION("curve.Rotation", ControlClass.REBUILD, curveOption = "Rotation"),
    CURVE_SCATTER("curve.Scatter", ControlClass.REBUILD, curveOption = "Scatter"),
    CURVE_SOFTNESS("curve.Softness", ControlClass.REBUILD, curveOption = "Softness"),
    CURVE_SPACING("curve.Spacing", ControlClass.REBUILD, curveOption = "Spacing"),
    CURVE_SMUDGE_RATE("curve.SmudgeRate", ControlClass.REBUILD, curveOption = "SmudgeRate"),
    CURVE_COLOR_RATE("curve.ColorRate", ControlClass.REBUILD, curveOption = "ColorRate"),
    SPACING("spacing", ControlClass.REBUILD),
    SCATTER("scatter", ControlClass.REBUILD),
    SOFTNESS("softness", ControlClass.REBUILD),
    SHARPNESS("sharpness", ControlClass.REBUILD),
    RATIO("ratio", ControlClass.REBUILD),
    FADE("fade", ControlClass.REBUILD),
    TIP_SHAPE("tipShape", ControlClass.REBUILD),
    SPIKES("spikes", ControlClass.REBUILD),
    ANTI_ALIASING("antiAliasing", ControlClass.REBUILD),
    COMPOSITE_OP("compositeOp", ControlClass.REBUILD),
    RANDOM_FLIP_X("randomFlipX", ControlClass.REBUILD),
    RANDOM_FLIP_Y("randomFlipY", ControlClass.REBUILD),
    FOLLOW_DIRECTION("followDirection", ControlClass.REBUILD),
    JITTER_ANGLE("jitterAngle", ControlClass.REBUILD),
    JITTER_SIZE("jitterSize", ControlClass.REBUILD),
    TEXTURE_ENABLED("textureEnabled", ControlClass.REBUILD),
    TEXTURE_SCALE("textureScale", ControlClass.REBUILD),
    TEXTURE_STRENGTH("textureStrength", ControlClass.REBUILD),
    TEXTURE_MODE("textureMode", ControlClass.REBUILD),
    TEXTURE_PATTERN("texturePattern", ControlClass.REBUILD),
    HUE_JITTER("hueJitter", ControlClass.REBUILD),
    SAT_JITTER("satJitter", ControlClass.REBUILD),
    VAL_JITTER("valJitter", ControlClass.REBUILD),
    /**
     * The stored key need not match the enum name: MIX is stored as "secondaryMix" and
     * MIX_PRESSURE as "pressureColorMix", and lookups go by key.
     */
    MIX("secondaryMix", ControlClass.REBUILD),
    MIX_PRESSURE("pressureColorMix", ControlClass.REBUILD),
    COLOR_RATE("colorRate", ControlClass.REBUILD),
    SMUDGE_LENGTH("smudgeLength", ControlClass.REBUILD),
    SMUDGE_MODE("smudgeMode", ControlClass.REBUILD),
    AIRBRUSH("airbrush", ControlClass.REBUILD),
    AIRBRUSH_RATE("airbrushRate", ControlClass.REBUILD),
    /**
     * Membership in the "masking" group comes from the group argument, not from the "masking" key
     * prefix.
     */
    MASKING_ENABLED("maskingEnabled", ControlClass.REBUILD, group = "masking"),
    MASKING_COMPOSITE_OP("maskingCompositeOp", ControlClass.REBUILD, group = "masking"),
    MASKING_SIZE_RATIO("maskingSizeRatio", ControlClass.REBUILD, group = "masking"),
    MASKING_SPACING("maskingSpacing", ControlClass.REBUILD, group = "masking"),
    MASKING_TIP_ASSET("maskingTipAsset", ControlClass.REBUILD, group = "masking"),
    MASKING_TIP_SHAPE("maskingTipShape", ControlClass.REBUILD, group = "masking"),
    MASKING_FADE("maskingFade", ControlClass.REBUILD, group = "masking"),

    // ── App-only ────────────────────────────────────────────────────────
    MASKING_SOFTNESS("maskingSoftness", ControlClass.APP_ONLY),
    STREAMLINE("streamline", ControlClass.APP_ONLY),
    TAPER("taper", ControlClass.APP_ONLY),
    SPEED_SIZE("speedSize", ControlClass.APP_ONLY),
    MIN_SIZE_LIMIT("minSizeLimit", ControlClass.APP_ONLY),
    MAX_SIZE_LIMIT("maxSizeLimit", ControlClass.APP_ONLY),
    PRESSURE_ENABLED("pressureEnabled", ControlClass.APP_ONLY),
    PRESSURE_CURVE("pressureCurve", ControlClass.APP_ONLY),
    AUTHOR("author", ControlClass.APP_ONLY),
    /**
     * The key here is "isAuthorLocked", not "authorLocked".
     */
    AUTHOR_LOCKED("isAuthorLocked", ControlClass.APP_ONLY),
    DESCRIPTION("description", ControlClass.APP_ONLY),
    VERSION("version", ControlClass.APP_ONLY);

    companion object {
        /**
         * Built from all entries at class initialization; associateBy keeps the last entry if two
         * shared a key, and every key shown here is distinct.
         */
        private val byKey: Map<String, ControlId> = entries.associateBy { it.key }
        /**
         * Exact, case-sensitive match: "size" returns SIZE, while "Size" or any unlisted key
         * returns null.
         */
        fun fromKey(key: String): ControlId? = byKey[key]
    }
}
