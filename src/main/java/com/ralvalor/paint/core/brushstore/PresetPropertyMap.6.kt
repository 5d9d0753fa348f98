package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

object PresetPropertyMap {

    // ==== Airbrush ====

    // Prefers the PaintOpSettings key and falls back to the AirbrushOption one.
    private fun readAirbrushing(x: String): Any? =
        if (KppXml.has(x, "PaintOpSettings/isAirbrushing"))
            KppXml.getBool(x, "PaintOpSettings/isAirbrushing", false)
        else KppXml.getBool(x, "AirbrushOption/isAirbrushing", false)

    private fun writeAirbrushing(x: String, v: Any, params: BrushParams): String =
        writeAirbrushKey(x, "isAirbrushing", b(v).toString())

    private fun airbrushRateOf(p: BrushParams): Any? = p.airbrushRate

    private fun BrushParams.withAirbrushRate(v: Any): BrushParams = copy(airbrushRate = d(v))

    /**
     * The AirbrushOption rate is used only when the PaintOpSettings rate yields null.
     */
    private fun readAirbrushRate(x: String): Any? =
        KppXml.getDouble(x, "PaintOpSettings/rate") ?: KppXml.getDouble(x, "AirbrushOption/rate")

    private fun writeAirbrushRate(x: String, v: Any, params: BrushParams): String =
        writeAirbrushKey(x, "rate", f(d(v)))

    // ==== Masking ====

    private fun maskingEnabledOf(p: BrushParams): Any? = p.maskingEnabled

    private fun BrushParams.withMaskingEnabled(v: Any): BrushParams = copy(maskingEnabled = b(v))

    private fun readMaskingEnabled(x: String): Any? = KppXml.getBool(x, "MaskingBrush/Enabled", false)

    private fun maskingCompositeOpOf(p: BrushParams): Any? = p.maskingCompositeOp

    private fun BrushParams.withMaskingCompositeOp(v: Any): BrushParams = copy(maskingCompositeOp = s(v))

    /**
     * Whitespace-only text is returned as null, so it reads as absent.
     */
    private fun readMaskingCompositeOp(x: String): Any? =
        KppXml.get(x, "MaskingBrush/MaskingCompositeOp")?.trim()?.ifBlank { null }

    private fun maskingSizeRatioOf(p: BrushParams): Any? = p.maskingSizeRatio

    private fun BrushParams.withMaskingSizeRatio(v: Any): BrushParams = copy(maskingSizeRatio = d(v))

    private fun readMaskingSizeRatio(x: String): Any? = KppXml.getDouble(x, "MaskingBrush/MasterSizeCoeff")

    private fun maskingSpacingOf(p: BrushParams): Any? = p.maskingSpacing

    private fun BrushParams.withMaskingSpacing(v: Any): BrushParams = copy(maskingSpacing = d(v))

    /**
     * The mask definition's spacing attribute wins; a missing or non-numeric attribute falls
     * through to the preset spacing.
     */
    private fun readMaskSpacing(x: String): Any? =
        maskDefAttr(x, "Brush", "spacing")?.toDoubleOrNull()
            ?: KppXml.getDouble(x, "MaskingBrush/Preset/Spacing")

    private fun maskingTipAssetOf(p: BrushParams): Any? = p.maskingTipAsset

    private fun BrushParams.withMaskingTipAsset(v: Any): BrushParams = copy(maskingTipAsset = s(v))

    private fun readMaskTipAsset(x: String): Any? {
        // No Brush type in the mask definition gives null, so the property counts as absent rather
        // than empty.
        val type = maskDefAttr(x, "Brush", "type") ?: return null
        // An auto_brush tip and a file tip without a filename both read as an empty string, so the
        // two cases cannot be told apart afterwards.
        return if (type == "auto_brush") "" else (maskDefAttr(x, "Brush", "filename") ?: "")
    }

    private fun maskingTipShapeOf(p: BrushParams): Any? = p.maskingTipShape

    private fun BrushParams.withMaskingTipShape(v: Any): BrushParams = copy(maskingTipShape = i(v))

    // 1 for a rectangular mask generator, 0 otherwise.
    private fun readMaskGeneratorShape(x: String): Any? {
        // No generator type gives null, leaving the shape unset instead of 0.
        val t = maskDefAttr(x, "MaskGenerator", "type") ?: return null
        return if (t == "rect") 1 else 0
    }

    /**
     * Any value other than 1 collapses to 0, so only two shapes survive: 2 or -1 becomes 0.
     */
    private fun normalizeMaskGeneratorShape(v: Any): Any = if (i(v) != 1) 0 else 1

    private fun maskingFadeOf(p: BrushParams): Any? = p.maskingFade

    private fun BrushParams.withMaskingFade(v: Any): BrushParams = copy(maskingFade = d(v))

    private fun readMaskFadeAttr(x: String): Any? = maskDefAttr(x, "MaskGenerator", "hfade")?.toDoubleOrNull()

    /**
     * Out-of-range fades are clamped, not rejected: 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private fun normalizeMaskFade(v: Any): Any = d(v).coerceIn(0.0, 1.0)

    private fun maskingSoftnessOf(p: BrushParams): Any? = p.maskingSoftness

    private fun BrushParams.withMaskingSoftness(v: Any): BrushParams = copy(maskingSoftness = d(v))

    // === Stroke & basınç ============================

    private fun streamlineOf(p: BrushParams): Any? = p.streamline

    private fun BrushParams.withStreamline(v: Any): BrushParams = copy(streamline = d(v))

    private fun taperOf(p: BrushParams): Any? = p.taper

    private fun BrushParams.withTaper(v: Any): BrushParams = copy(taper = d(v))

    private fun speedSizeOf(p: BrushParams): Any? = p.speedSize

    private fun BrushParams.withSpeedSize(v: Any): BrushParams = copy(speedSize = d(v))

    private fun minSizeOf(p: BrushParams): Any? = p.minSizeLimit

    private fun BrushParams.withMinSize(v: Any): BrushParams = copy(minSizeLimit = d(v))

    private fun maxSizeOf(p: BrushParams): Any? = p.maxSizeLimit

    private fun BrushParams.withMaxSize(v: Any): BrushParams = copy(maxSizeLimit = d(v))

    private fun pressureEnabledOf(p: BrushParams): Any? = p.pressureEnabled

    private fun BrushParams.withPressureEnabled(v: Any): BrushParams = copy(pressureEnabled = b(v))

    private fun pressureCurveOf(p: BrushParams): Any? = p.pressureCurve

    private fun BrushParams.withPressureCurve(v: Any): BrushParams = copy(pressureCurve = i(v))

}
