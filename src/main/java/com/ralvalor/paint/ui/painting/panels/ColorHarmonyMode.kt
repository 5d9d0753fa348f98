package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.R

/**
 * The five colour-harmony relationships that can be derived from the current primary hue.
 */
enum class ColorHarmonyMode(val labelRes: Int) {
    COMPLEMENTARY(R.string.color_harmony_complementary),
    SPLIT_COMPLEMENTARY(R.string.color_harmony_split),
    ANALOGOUS(R.string.color_harmony_analogous),
    TRIADIC(R.string.color_harmony_triadic),
    TETRADIC(R.string.color_harmony_tetradic);

    /**
     * Harmonious hues for [baseHue] degrees, normalised to 0-360. Every mode except
     * [ANALOGOUS] starts with the normalised [baseHue]; [ANALOGOUS] has it in the middle.
     */
    fun getHarmoniousHues(baseHue: Float): List<Float> {
        // Kotlin's % keeps the dividend's sign, so 360 is added and the remainder taken again: -30
        // becomes 330, 390 becomes 30.
        val h = ((baseHue % 360f) + 360f) % 360f
        return when (this) {
            COMPLEMENTARY -> listOf(h, (h + 180f) % 360f)
            SPLIT_COMPLEMENTARY -> listOf(h, (h + 150f) % 360f, (h + 210f) % 360f)
            // Adding 360 before the remainder keeps h - 30 non-negative, e.g. h = 10 gives 340.
            ANALOGOUS -> listOf((h - 30f + 360f) % 360f, h, (h + 30f) % 360f)
            TRIADIC -> listOf(h, (h + 120f) % 360f, (h + 240f) % 360f)
            TETRADIC -> listOf(h, (h + 90f) % 360f, (h + 180f) % 360f, (h + 270f) % 360f)
        }
    }
}
