/*
 * Translates texture mode values between the int code stored for a brush, its name and a native
 * blend argument. A code is the position of a name in NAMES, so each private constant must equal
 * that name's position. toInt parses loose input, nameOf turns a code back into a name, and
 * nativeArg chains toInt into NATIVE_ARG.
 */
package com.ralvalor.paint.core.brushstore

/** The single source of truth for texture blend/mode values. */
object TextureModes {
    private const val MULTIPLY = 0
    private const val SUBTRACT = 1
    private const val DARKEN = 4
    private const val OVERLAY = 5
    private const val COLOR_DODGE = 6
    private const val COLOR_BURN = 7
    private const val HARD_MIX_PHOTOSHOP = 10
    private const val HARD_MIX_SOFTER_PHOTOSHOP = 11

    /**
     * Order is the contract: moving or inserting an entry changes every code and breaks the
     * constants above, e.g. "darken" must stay at index 4.
     */
    val NAMES: List<String> = listOf(
        "multiply",
        "subtract",
        "lightness",
        "gradient",
        "darken",
        "overlay",
        "color_dodge",
        "color_burn",
        "linear_dodge",
        "linear_burn",
        "hard_mix_photoshop",
        "hard_mix_softer_photoshop",
        "height",
        "linear_height",
        "height_photoshop",
        "linear_height_photoshop",
    )

    private val LEGACY_ALIASES = mapOf(
        "screen" to MULTIPLY,  // legacy "screen" maps to multiply
        "dodge" to COLOR_DODGE,
        "burn" to COLOR_BURN,
        "hard_light" to HARD_MIX_PHOTOSHOP,
        "soft_light" to HARD_MIX_SOFTER_PHOTOSHOP,
    )

    /** Lenient name/number/legacy alias -> int; aliases are logged, unknown -> 0. */
    fun toInt(name: String?): Int {
        // Null and blank input both become the empty string, which matches no step and ends at the
        // multiply fallback without logging.
        val key = name?.trim()?.lowercase() ?: ""
        NAMES.indexOf(key).takeIf { it >= 0 }?.let { return it }
        // Numeric strings are accepted only inside 0..15, so "7" yields 7 (color_burn) while "16"
        // or "-1" fall through to the alias and default steps.
        key.toIntOrNull()?.takeIf { it in NAMES.indices }?.let { return it }
        LEGACY_ALIASES[key]?.let { code ->
            BrushDiagnostics.log("texture_mode_alias", "from" to key, "to" to code)
            return code
        }
        return MULTIPLY
    }

    /**
     * An out-of-range code such as 16 or -1 gives "multiply" instead of throwing.
     */
    fun nameOf(code: Int): String = NAMES.getOrElse(code) { NAMES[MULTIPLY] }

    /** Native blend arg for the mapped blend codes, null for all other modes. */
    fun nativeArg(name: String?): String? = NATIVE_ARG[toInt(name)]

    /**
     * Only eight of the sixteen codes have an entry, e.g. "linear_burn" becomes 9, which has no
     * key, so the result is null, while legacy "dodge" becomes 6 and then "dodge".
     */
    private val NATIVE_ARG = mapOf(
        MULTIPLY to "multiply",
        SUBTRACT to "subtract",
        DARKEN to "darken",
        OVERLAY to "overlay",
        COLOR_DODGE to "dodge",
        COLOR_BURN to "burn",
        HARD_MIX_PHOTOSHOP to "hard_light",
        HARD_MIX_SOFTER_PHOTOSHOP to "soft_light",
    )
}
