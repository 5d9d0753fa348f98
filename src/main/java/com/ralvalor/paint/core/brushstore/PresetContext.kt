/*
 * Describes a preset's paint op and XML features, either parsed from preset XML through KppXml or
 * taken from the fixed MyPaint constant.
 */
package com.ralvalor.paint.core.brushstore

/** Preset-context predicates derived from a preset's XML. */
data class PresetContext(
    val paintOpId: String,
    val hasBrushDef: Boolean,
    val hasMaskGenerator: Boolean,
    val isMyPaint: Boolean,
) {
    val isColorSmudge: Boolean get() = paintOpId == "colorsmudge"

    companion object {
        /** Context for MyPaint presets. */
        val MYPAINT = PresetContext("mypaintbrush", false, false, true)

        /**
         * A missing paint op becomes an empty id, so isColorSmudge is false.
         */
        fun of(xml: String): PresetContext = PresetContext(
            paintOpId = KppXml.paintOpId(xml).orEmpty(),
            hasBrushDef = KppXml.mainBrushDef(xml) != null,
            hasMaskGenerator = KppXml.hasMaskGenerator(xml),
            isMyPaint = false,
        )
    }
}
