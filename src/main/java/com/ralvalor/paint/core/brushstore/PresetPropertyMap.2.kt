package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

/**
 * Maps editor [ControlId]s to and from raw Krita `.kpp` preset values.
 */
object PresetPropertyMap {
    private val CURVE_OWNS_VALUE = setOf("Size")

    // Options whose "fuzzy" sensor acts as the jitter toggle rather than as the curve's sensor.
    private val MERGED_JITTER_OPTIONS = setOf("Size", "Rotation")

    private fun asDouble(v: Any): Double = (v as Number).toDouble()

    /**
     * Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
     */
    private fun asInt(v: Any): Int = Math.round((v as Number).toDouble()).toInt()

    private fun asBoolean(v: Any): Boolean = v as Boolean

    private fun asString(v: Any): String = v as String

    private fun formatNumber(v: Double): String = KppXml.fmt(v)

    fun readCurve(xml: String, option: String): CurveValue? {
        val sensor = KppSensors.sensorXml(xml, option)
        val checked = KppSensors.isChecked(xml, option)
        // Returns null only when the option has no sensor xml, no UseCurve key and is not checked.
        if (sensor == null && !KppXml.has(xml, "${option}UseCurve") && !checked) return null
        val ids = KppSensors.sensorIds(sensor)
        val primary = primarySensor(option, ids)
        val sensorId = primary ?: defaultSensorFor(option)
        // Falls back to the linear curve "0,0;1,1;" when neither a common curve nor a sensor curve
        // is stored.
        val curve =
            KppSensors.commonCurve(xml, option)
                ?: (KppSensors.sensorCurve(sensor, sensorId))
                ?: "0,0;1,1;"
        // A merged jitter option whose only sensor is fuzzy reads as disabled even when checked,
        // because fuzzy there is the jitter toggle rather than the curve's sensor.
        val enabled = checked && KppSensors.useCurve(xml, option) && (ids.isEmpty() || primary != null)
        // Only options whose curve owns the value keep the stored strength.
        val strength = if (option in CURVE_OWNS_VALUE) (KppXml.getDouble(xml, "${option}Value") ?: 1.0) else 1.0
        return CurveValue(
            enabled = enabled,
            sensorId = sensorId,
            curve = CurveValue.normalizeCurve(curve),
            strength = strength,
        )
    }

    // On merged jitter options the fuzzy sensor is skipped, as it is the jitter toggle.
    fun primarySensor(option: String, ids: List<String>): String? {
        for (id in ids) {
            // For example, ids ["fuzzy", "pressure"] give "pressure" for Size but "fuzzy" for
            // Scatter.
            if (option in MERGED_JITTER_OPTIONS && id == "fuzzy") continue
            return id
        }
        return null
    }

    fun defaultSensorFor(option: String): String =
        when (option) {
            "Rotation" -> "drawingangle"
            "Scatter" -> "fuzzy"
            else -> "pressure"
        }

    private fun drawingAngleSensor(curve: String): String =
        """<!DOCTYPE params><params fanCornersStep="30" fanCornersEnabled="0" angleOffset="0" """ +
            """id="drawingangle"><curve>$curve</curve></params>"""

    fun writeCurve(xml: String, option: String, v: CurveValue): String {
        val curve = CurveValue.normalizeCurve(v.curve)
        var sensor = KppSensors.sensorXml(xml, option)
        val ids = KppSensors.sensorIds(sensor)
        val primary = primarySensor(option, ids)
        // Both flags are taken from the incoming xml before the sensor is rewritten, so the fuzzy
        // drop below sees the state before this write.
        val fuzzyMerged = option in MERGED_JITTER_OPTIONS && ids.contains("fuzzy")
        val curveActive = curveActive(xml, option)
        // Disabled curve whose only sensors are skipped ones: leave the xml untouched if nothing changed.
        if (!v.enabled && ids.isNotEmpty() && primary == null) {
            val cur = readCurve(xml, option)
            // Returning the input unchanged avoids rewriting a preset whose visible curve state
            // would stay the same.
            if (cur != null && !cur.enabled && cur.sensorId == v.sensorId && CurveValue.normalizeCurve(cur.curve) == curve) return xml
        }
        sensor =
            if (sensor == null || ids.isEmpty()) {
                writeCurveFresh(v, curve)
            } else if (ids.contains(v.sensorId)) {
                // Sensor already present: patch its curve in place and move it first.
                KppSensors.setSensorCurve(sensor, v.sensorId, curve)?.let { KppSensors.moveFirst(it, v.sensorId) }
                    ?: writeCurveFresh(v, curve)
            } else {
                // Only the primary sensor is replaced, so on merged options a fuzzy jitter sensor
                // survives the swap.
                val primaryId = primarySensor(option, ids)
                val cleared = if (primaryId != null) KppSensors.removeSensor(sensor, primaryId) else sensor
                if (cleared == null) {
                    writeCurveFresh(v, curve)
                } else {
                    // The new sensor is moved first so primarySensor picks it on the next read.
                    KppSensors.moveFirst(KppSensors.addSensor(cleared, v.sensorId, curve), v.sensorId)
                }
            }
        // Enabling a merged jitter curve on another sensor drops the fuzzy jitter sensor,
        // unless the curve was already active.
        if (v.enabled && fuzzyMerged && !curveActive && v.sensorId != "fuzzy") {
            // If removal yields null, the sensor xml is kept as it was.
            sensor = KppSensors.removeSensor(sensor, "fuzzy") ?: sensor
        }
        var out = KppSensors.writeSensor(xml, option, sensor)
        // Keep the mirrored <option>commonCurve attribute in sync when it is present.
        if (KppSensors.commonCurve(out, option) != null) out = KppXml.set(out, "${option}commonCurve", curve)
        return if (v.enabled) {
            // The pressure key is set only for checkable options.
            val withPressure = if (KppSensors.isCheckable(option)) KppXml.set(out, KppSensors.pressureKey(option), "true") else out
            val withUse = KppXml.set(withPressure, "${option}UseCurve", "true")
            if (option in CURVE_OWNS_VALUE) KppXml.set(withUse, "${option}Value", formatNumber(v.strength)) else withUse
        } else {
            KppXml.set(out, "${option}UseCurve", "false")
        }
    }

    private fun writeCurveFresh(v: CurveValue, curve: String): String =
        if (v.sensorId == "drawingangle") drawingAngleSensor(curve) else KppSensors.single(v.sensorId, curve)

    private fun curveSpec(id: ControlId): ControlSpec {
        val curveOption = id.curveOption!!
        return ControlSpec(
            id,
            { p -> p.dynamicOptions[curveOption] as String? ?: "" },
            { p, v -> p.copy(dynamicOptions = p.dynamicOptions + (curveOption to asString(v))) },
            { xml -> readCurve(xml, curveOption)?.encode() },
            { xml, v, _ ->
                CurveValue.parse(asString(v))?.let { cv -> writeCurve(xml, curveOption, cv) } ?: xml
            },
            { ctx ->
                !ctx.isMyPaint &&
                    when (curveOption) {
                        "Spacing" -> ctx.hasBrushDef

                        "ColorRate", "SmudgeRate" -> ctx.isColorSmudge

                        else -> true
                    }
            },
            { raw ->
                val curve = CurveValue.parse(raw as? String) ?: return@ControlSpec raw
                // Strength is kept only for enabled curves that own their value.
                if (curveOption in CURVE_OWNS_VALUE && curve.enabled) curve.encode() else curve.copy(strength = 1.0).encode()
            },
        )
    }

    fun curveActive(
        xml: String,
        option: String,
    ): Boolean = KppSensors.isChecked(xml, option) && KppSensors.useCurve(xml, option)

    private fun strengthSpec(
        id: ControlId,
        option: String,
        unchecked: Double,
        getter: (BrushParams) -> Double,
        setter: (BrushParams, Double) -> BrushParams,
        enable: (Double) -> Boolean,
        applicable: (PresetContext) -> Boolean = { ctx -> !ctx.isMyPaint },
    ): ControlSpec =
        ControlSpec(
            id,
            { p -> getter(p) },
            { p, v -> setter(p, asDouble(v)) },
            { xml -> KppSensors.readStrength(xml, option, unchecked) },
            { xml, v, _ ->
                val s = asDouble(v)
                // The option stays enabled while its curve is active, so a zero strength does not
                // switch off a curve in use.
                KppSensors.writeStrength(xml, option, s, enable(s) || curveActive(xml, option))
            },
            applicable,
        )

    private fun jitterSpec(
        id: ControlId,
        option: String,
        getter: (BrushParams) -> Double,
        setter: (BrushParams, Double) -> BrushParams,
    ): ControlSpec =
        ControlSpec(
            id,
            { p -> getter(p) },
            { p, v -> setter(p, asDouble(v)) },
            { xml -> KppSensors.readStrength(xml, option, 0.0) },
            { xml, v, _ ->
                val s = asDouble(v)
                // Values at or below 1e-6 count as zero and switch the jitter off.
                KppSensors.writeJitter(xml, option, s, s > 1e-6)
            },
        )

    private fun mergedJitterSpec(
        id: ControlId,
        option: String,
        getter: (BrushParams) -> Double,
        setter: (BrushParams, Double) -> BrushParams,
    ): ControlSpec =
        ControlSpec(
            id,
            { p -> getter(p) },
            { p, v -> setter(p, asDouble(v)) },
            { xml ->
                val useCurve = KppSensors.isChecked(xml, option) && KppSensors.useCurve(xml, option)
                // Strength is the stored Value only while the curve is active and carries a fuzzy
                // sensor, otherwise 0.0.
                if (useCurve && KppSensors.sensorIds(KppSensors.sensorXml(xml, option)).contains("fuzzy")) {
                    KppXml.getDouble(xml, "${option}Value") ?: 1.0
                } else {
                    0.0
                }
            },
            { xml, v, _ ->
                val s = asDouble(v)
                val sensor = KppSensors.sensorXml(xml, option)
                if (s > 1e-6) {
                    var out = KppXml.set(xml, KppSensors.pressureKey(option), "true")
                    out = KppXml.set(out, "${option}UseCurve", "true")
                    out = KppXml.set(out, "${option}Value", formatNumber(s))
                    val newSensor =
                        if (KppSensors.isChecked(xml, option)) {
                            KppSensors.addSensor(sensor, "fuzzy")
                        } else {
                            KppSensors.single("fuzzy")
                        }
                    KppSensors.writeSensor(out, option, newSensor)
                } else {
                    if (KppSensors.isChecked(xml, option) && KppSensors.useCurve(xml, option)) {
                        val ids = KppSensors.sensorIds(sensor)
                        if (!ids.contains("fuzzy")) {
                            // With no fuzzy sensor there is no jitter to clear.
                            xml
                        } else {
                            val stripped = KppSensors.removeSensor(sensor, "fuzzy")
                            if (stripped == null) {
                                // When stripping fuzzy yields no sensor xml, the option is
                                // unchecked instead.
                                KppXml.set(xml, KppSensors.pressureKey(option), "false")
                            } else {
                                KppSensors.writeSensor(xml, option, stripped)
                            }
                        }
                    } else {
                        xml
                    }
                }
            },
        )

    // The masking brush definition lives under MaskingBrush/Preset/brush_definition.

    private fun maskDef(xml: String): String? = KppXml.get(xml, "MaskingBrush/Preset/brush_definition")

    private fun maskDefAttr(
        xml: String,
        tag: String,
        attr: String,
    ): String? = maskDef(xml)?.let { KppXml.tagAttr(it, tag, attr) }

    private fun isAutoBrush(xml: String): Boolean = KppXml.brushAttr(xml, "type") == "auto_brush"

    fun readSpacing(xml: String): Double? {
        // Without a main brush definition there is no spacing to read.
        KppXml.mainBrushDef(xml) ?: return null

        val autoSpacing = KppXml.brushAttr(xml, "useAutoSpacing")?.trim()
        // useAutoSpacing counts as on for "1" or "true" in any case, and writeSpacing uses the
        // same test so both address the same attribute.
        return if (autoSpacing == "1" || autoSpacing.equals("true", ignoreCase = true)) {
            KppXml.brushAttr(xml, "autoSpacingCoeff")?.toDoubleOrNull()
        } else {
            KppXml.brushAttr(xml, "spacing")?.toDoubleOrNull()
        }
    }

    fun writeSpacing(xml: String, v: Double): String {
        val autoSpacing = KppXml.brushAttr(xml, "useAutoSpacing")?.trim()
        return if (autoSpacing == "1" || autoSpacing.equals("true", ignoreCase = true)) {
            KppXml.setBrushAttr(xml, "autoSpacingCoeff", formatNumber(v))
        } else {
            KppXml.setBrushAttr(xml, "spacing", formatNumber(v))
        }
    }
}
