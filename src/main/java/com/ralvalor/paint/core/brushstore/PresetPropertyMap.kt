package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import kotlin.math.abs
import kotlin.collections.maxOrNull
import kotlin.collections.listOfNotNull
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.toDoubleOrNull
import kotlin.text.trim

/**
 * 控件 ⇄ 预设属性的唯一映射表：每个 [ControlId] 恰对应一条 [ControlSpec]，
 * 读写两侧共用。
 *
 * Maps each named control ([ControlId]) to its [BrushParams] field and its
 * `.kpp` keys. Every [ControlSpec] carries the control's get/set on
 * [BrushParams], its `read`/`write` on the raw preset XML and its
 * applicability, so one control is changed in one place.
 *
 * Every `read`/`write` below is a small handwritten, named-control-only
 * function built on [KppXml] (raw-text keys) and [KppSensors] (sensor XML).
 *
 * Maps editor [ControlId]s to and from raw Krita `.kpp` preset values.
 * Maps preset properties between BrushParams and the preset XML.
 */
object PresetPropertyMap {

    const val TEXTURE_STRENGTH_OPTION = "Texture/Strength/"
    /**
     * The strength predicates below compare with "> TOL", so any value of 1e-6 or less fails them.
     * For example, 5e-7 fails and 2e-6 passes.
     */
    const val TOL = 1e-6

    private val CURVE_OWNS_VALUE: Set<String> = setOf("Size")
    // Options whose "fuzzy" sensor acts as the jitter toggle rather than as the curve's sensor.
    /**
     * Holds the option names passed to mergedJitterSpec for JITTER_ANGLE and JITTER_SIZE.
     */
    private val MERGED_JITTER_OPTIONS: Set<String> = setOf("Size", "Rotation")

    private fun asDouble(v: Any?): Double = (v as Number).toDouble()

    /**
     * Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
     */
    private fun asInt(v: Any?): Int = Math.round((v as Number).toDouble()).toInt()

    private fun asBoolean(v: Any?): Boolean = v as Boolean

    private fun asString(v: Any?): String = v as String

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

    fun readSize(xml: String): Double? {
        if (!isAutoBrush(xml)) return null
        // Size comes only from an auto brush whose diameter parses as a number. Any other brush,
        // or an unparseable diameter, yields null.
        val diameter = KppXml.maskGenAttr(xml, "diameter")?.toDoubleOrNull() ?: return null
        // A missing or unparseable scale counts as 1.0. For example, diameter 30 with scale 0.5
        // gives 15.0.
        val scale = KppXml.brushAttr(xml, "scale")?.toDoubleOrNull() ?: 1.0
        return diameter * scale
    }

    // ── Brush tip asset (main Brush def filename) ─────────────────────────

    /** BlendingModes that MyPaint paints with (KPP `<Choice blendingmode=".."/>`). */
    val blendingModes: List<Pair<String, String>> = listOf(
        "bm:normal" to "Normal (modern)", "svg:src-over" to "Normal (SVG)",
        "svg:multiply" to "Multiply", "svg:screen" to "Screen", "svg:overlay" to "Overlay",
        "svg:plus" to "Add (Glow)", "svg:color-dodge" to "Color Dodge", "svg:color-burn" to "Color Burn",
        "svg:hard-light" to "Hard Light", "svg:soft-light" to "Soft Light",
        "svg:darken" to "Darken", "svg:lighten" to "Lighten", "nc:pigment-over" to "Pigment Over",
    )

    /** KPP brush_definition `type` from a tip filename extension. */
    private fun tipType(file: String) = when (file.substringAfterLast('.').lowercase()) {
        "svg" -> "svg_brush"; "gih" -> "image_pipe_brush"; "gbr" -> "gbr_brush"; else -> "png_brush"
    }

    /** Current shape-tip filename from the main brush def, or "" if auto/generator. */
    fun readTipAsset(xml: String): String {
        // With no main brush type there is no tip to report, and auto brushes draw from their
        // generator, so both give "".
        val type = KppXml.brushAttr(xml, "type") ?: return ""
        if (type == "auto_brush") return ""
        return KppXml.brushAttr(xml, "filename") ?: ""
    }

    /** Replaces the main brush def with a tip for [file]; an existing non-auto scale is kept. */
    fun writeTipAsset(xml: String, file: String, eff: BrushParams): String {
        // The definition is rebuilt only for a real change. Picking a blank file or the current
        // tip returns the XML unchanged, so its spacing and angle are not reset from [eff].
        if (file.isBlank() || readTipAsset(xml) == file) return xml
        // An auto brush's scale multiplies the generator diameter, as in readSize, so it does not
        // carry over to an image tip and falls back to "1".
        val scale = KppXml.brushAttr(xml, "scale")?.takeUnless { it.isBlank() || isAutoBrush(xml) } ?: "1"
        // The angle is stored in radians in the brush definition, and the angle control converts
        // it back to degrees on read. For example, 90° is written as about 1.5708.
        val angle = Math.toRadians(eff.angle)
        val def = "<Brush scale=\"$scale\" type=\"${tipType(file)}\" useAutoSpacing=\"0\" BrushVersion=\"2\" filename=\"$file\" spacing=\"" +
            "${formatNumber(eff.spacing)}\" angle=\"${formatNumber(angle)}\" brushApplication=\"0\"/>"
        // The definition is replaced first. The required-file entries then name only [file], and
        // any earlier list is overwritten rather than extended.
        val withDef = KppXml.setMainBrushDef(xml, def)
        val withFile = KppXml.set(withDef, "requiredBrushFile", file)
        return KppXml.set(withFile, "requiredBrushFilesList", file)
    }

    /** Writes the MaskingBrush settings and its sub-preset brush definition. */
    fun writeMasking(xml: String, p: BrushParams): String {
        // Each write feeds the next, so every step must receive the previous result, or earlier
        // settings are lost.
        val enabled = KppXml.set(xml, "MaskingBrush/Enabled", p.maskingEnabled.toString())
        val compositeOp = KppXml.set(enabled, "MaskingBrush/MaskingCompositeOp", p.maskingCompositeOp)
        // UseMasterSize is always forced on so that MasterSizeCoeff takes effect.
        val masterSize = KppXml.set(compositeOp, "MaskingBrush/UseMasterSize", "true")
        val sizeCoeff = KppXml.set(masterSize, "MaskingBrush/MasterSizeCoeff", formatNumber(p.maskingSizeRatio))
        val spacing = KppXml.set(sizeCoeff, "MaskingBrush/Preset/Spacing", formatNumber(p.maskingSpacing))
        // The masking size is derived from the master size. For example, size 40 with
        // maskingSizeRatio 0.5 gives 20, and the generator diameter below uses the same product.
        val withSize = KppXml.set(spacing, "MaskingBrush/Preset/paintopSize", formatNumber(p.size * p.maskingSizeRatio))
        // Fade is clamped to [0,1], and the one value feeds both hfade and vfade.
        val fade = p.maskingFade.coerceIn(0.0, 1.0)
        // Only 1 selects "rect"; every other value, including 0 and negatives, selects "circle".
        val shape = if (p.maskingTipShape == 1) "rect" else "circle"
        val generator = "<MaskGenerator diameter=\"${formatNumber(p.size * p.maskingSizeRatio)}\" hfade=\"${formatNumber(fade)}\" vfade=\"${formatNumber(fade)}\" " +
            "id=\"default\" spikes=\"2\" type=\"$shape\" ratio=\"1.0\" antialiasEdges=\"1\"/>"
        // A non-blank masking tip gives an image brush; otherwise an auto_brush is used. Both
        // embed the same MaskGenerator.
        val brushDef = if (p.maskingTipAsset.isNotBlank()) {
            // SVG tips are written as PNG brushes in the masking sub-preset
            val type = tipType(p.maskingTipAsset)
            "<Brush scale=\"1\" type=\"${if (type == "svg_brush") "png_brush" else type}\" useAutoSpacing=\"0\" BrushVersion=\"2\" " +
                "filename=\"${p.maskingTipAsset}\" spacing=\"${formatNumber(p.maskingSpacing)}\" angle=\"0.0\" brushApplication=\"0\"> $generator </Brush>"
        } else {
            "<Brush scale=\"1\" type=\"auto_brush\" BrushVersion=\"2\" spacing=\"${formatNumber(p.maskingSpacing)}\" angle=\"0.0\"> $generator </Brush>"
        }
        // The whole sub-preset brush definition is replaced last, after the individual
        // MaskingBrush values have been set.
        return KppXml.set(withSize, "MaskingBrush/Preset/brush_definition", brushDef)
    }

    /**
     * get and set leave the params untouched, so these specs only move values between XML and the
     * UI. They count as applicable only when a reader is supplied.
     */
    private fun control(id: ControlId, read: ((String) -> Any?)? = null, write: ((String, Any?, BrushParams) -> String)? = null, never: Boolean = false) =
        ControlSpec(id, get = { null }, set = { p, _ -> p },
            read = read, write = write, applicable = { read != null })

    // ── 适用条件 ──
    private val always: (PresetContext) -> Boolean = { true }
    /**
     * Definition, generator and smudge-only controls never apply to MyPaint presets.
     */
    private val hasDef: (PresetContext) -> Boolean = { !it.isMyPaint && it.hasBrushDef }
    private val hasGen: (PresetContext) -> Boolean = { !it.isMyPaint && it.hasMaskGenerator }
    private val smudgeOnly: (PresetContext) -> Boolean = { !it.isMyPaint && it.isColorSmudge }

    /**
     * App-side settings live only in BrushParams. They have no XML read or write and apply to
     * every preset.
     */
    private fun app(id: ControlId,
            get: (BrushParams) -> Any?,
            set: (BrushParams, Any?) -> BrushParams) =
        ControlSpec(id, get, set, null, null, always)

    // diameter
    fun withDiameter(p: BrushParams, d: Double) = p.copy(size = d)

    // softness
    private fun softnessOf(it: BrushParams): Any = it.softness
    private fun withSoftness(p: BrushParams, v: Any?) = p.copy(softness = asDouble(v))
    // Sensor "Softness" strength, kept within 0.1–1.0.
    private fun readSoftness(x: String): Any? =
        KppSensors.readStrength(x, "Softness", 1.0).coerceIn(0.1, 1.0)
    private fun writeSoftness(x: String, v: Any?, params: BrushParams): String {
        val coerceIn = asDouble(v).coerceIn(0.1, 1.0)
        // The flag is true when the value is below 1.0 or a Softness curve is already active. The
        // 0.999999 cutoff means values within 1e-6 of 1.0 count as 1.0, so a plain 1.0 with no
        // curve passes false.
        return KppSensors.writeStrength(x, "Softness", coerceIn, coerceIn < 0.999999 || curveActive(x, "Softness"))
    }
    /**
     * Uses the same 0.1–1.0 range as writeSoftness, so the stored value matches what gets written.
     */
    private fun softnessValue(v: Any): Any = asDouble(v).coerceIn(0.1, 1.0)

    // sharpness
    fun sharpnessOf(it: BrushParams) = it.sharpness
    fun withSharpness(p: BrushParams, d: Double) = p.copy(sharpness = d)

    // ratio / fade / tip shape / spikes / antiAliasing / compositeOp
    private fun ratioOf(it: BrushParams): Any = it.ratio
    private fun withRatio(p: BrushParams, v: Any?) = p.copy(ratio = asDouble(v))
    // Ratio lives in the generator `ratio` attr when a maskGenerator exists; otherwise it's the
    // sensor "Ratio" strength.
    private fun readRatio(x: String): Any? = if (KppXml.hasMaskGenerator(x))
        (KppXml.maskGenAttr(x, "ratio")?.toDoubleOrNull() ?: 1.0)
    else KppSensors.readStrength(x, "Ratio", 1.0)
    /**
     * Writes to the same place readRatio reads from: the generator attr when a maskGenerator
     * exists, otherwise the sensor. Unlike softness, the value is not clamped.
     */
    private fun writeRatio(x: String, v: Any?, params: BrushParams): String =
        if (KppXml.hasMaskGenerator(x)) KppXml.setMaskGenAttr(x, "ratio", formatNumber(asDouble(v)))
        else KppSensors.writeStrength(x, "Ratio", asDouble(v), asDouble(v) < 0.999999 || curveActive(x, "Ratio"))

    private fun fadeOf(it: BrushParams): Any = it.fade
    private fun withFade(p: BrushParams, v: Any?) = p.copy(fade = asDouble(v))
    // Reads the larger of hfade and vfade; writes both to the same value.
    private fun readFade(x: String): Any? =
        listOfNotNull(KppXml.maskGenAttr(x, "hfade")?.toDoubleOrNull(),
            KppXml.maskGenAttr(x, "vfade")?.toDoubleOrNull()).maxOrNull()
    private fun writeFade(x: String, v: Any?, params: BrushParams): String {
        val s = formatNumber(asDouble(v).coerceIn(0.0, 1.0))
        // hfade is set first, and vfade is set on that result, so both end up with the same
        // string. For example, 1.4 is clamped and written as "1" to both.
        return KppXml.setMaskGenAttr(KppXml.setMaskGenAttr(x, "hfade", s), "vfade", s)
    }
    private fun fadeValue(v: Any): Any = asDouble(v).coerceIn(0.0, 1.0)

    private fun tipShapeOf(it: BrushParams): Any = it.tipShape
    private fun withTipShape(p: BrushParams, v: Any?) = p.copy(tipShape = asInt(v))
    // Tip shape "circle"/"rect" ↔ int (circle 0, rect 1); persisted as the generator `type` attr.
    private fun readTipType(x: String): Any? =
        KppXml.maskGenAttr(x, "type")?.let { if (it == "rect") 1 else 0 }
    private fun writeTipType(x: String, v: Any?, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "type", if (asInt(v) == 1) "rect" else "circle")
    /**
     * Any value other than 1 maps to 0 (circle), which matches writeTipType; for example, 2
     * becomes 0.
     */
    private fun tipShapeValue(v: Any): Any = if (asInt(v) != 1) 0 else 1

    private fun spikesOf(it: BrushParams): Any = it.spikes
    private fun withSpikes(p: BrushParams, v: Any?) = p.copy(spikes = asInt(v))
    // Generator `spikes` attr, at least 2.
    private fun readSpikes(x: String): Any? =
        KppXml.maskGenAttr(x, "spikes")?.toDoubleOrNull()?.toInt()
    /**
     * Counts below 2 are raised when written; for example, 0 is written as "2". readSpikes returns
     * the attr as it is, truncating "3.7" to 3.
     */
    private fun writeSpikes(x: String, v: Any?, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "spikes", asInt(v).coerceAtLeast(2).toString())
    private fun spikesValue(v: Any): Any = asInt(v).coerceAtLeast(2)

    private fun antiAliasingOf(it: BrushParams): Any = it.antiAliasing
    private fun withAntiAliasing(p: BrushParams, v: Any?) = p.copy(antiAliasing = asInt(v))
    // antialiasEdges attr "0"/"1" (or "true") ↔ 0/1.
    private fun readAntiAliasing(x: String): Any? =
        KppXml.maskGenAttr(x, "antialiasEdges")?.let { if (it.trim() == "1" || it.trim().equals("true", true)) 1 else 0 }
    /**
     * Any positive value writes "1"; zero and negative values write "0".
     */
    private fun writeAntiAliasing(x: String, v: Any?, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "antialiasEdges", if (asInt(v) > 0) "1" else "0")
    private fun antiAliasingValue(v: Any): Any = if (asInt(v) > 0) 1 else 0

    private fun compositeOpOf(it: BrushParams): Any = it.compositeOp
    private fun withCompositeOp(p: BrushParams, v: Any?) = p.copy(compositeOp = asString(v))
    // CompositeOp attr (default "normal"); blank ids are not written.
    private fun readCompositeOp(it: String): Any? =
        KppXml.get(it, "CompositeOp")?.trim()?.takeIf { s -> s.isNotBlank() } ?: "normal"
    /**
     * A blank id returns x unchanged, so any existing CompositeOp stays. On read, a missing or
     * blank attr gives "normal".
     */
    private fun writeCompositeOp(x: String, v: Any?, params: BrushParams): String =
        if (asString(v).isBlank()) x else KppXml.set(x, "CompositeOp", asString(v))

    // random flip / follow-direction / jitter-angle
    private fun randomFlipXOf(it: BrushParams) = it.randomFlipX
    private fun withRandomFlipX(p: BrushParams, z: Boolean) = p.copy(randomFlipX = z)
    private fun randomFlipYOf(it: BrushParams) = it.randomFlipY
    private fun withRandomFlipY(p: BrushParams, z: Boolean) = p.copy(randomFlipY = z)
    private fun followDirectionOf(it: BrushParams): Any = it.followDirection
    private fun withFollowDirection(p: BrushParams, v: Any?) = p.copy(followDirection = asBoolean(v))
    // Rotation follows the stroke when the Rotation sensor is checked, uses its curve and maps
    // the `drawingangle` sensor.
    private fun readFollowDirection(x: String): Any =
        KppSensors.isChecked(x, "Rotation") && KppSensors.useCurve(x, "Rotation") &&
            "drawingangle" in KppSensors.sensorIds(KppSensors.sensorXml(x, "Rotation"))
    private fun applyFollowDirection(x: String, v: Any?, params: BrushParams): String =
        writeFollowDirection(x, asBoolean(v))
    private fun jitterAngleOf(it: BrushParams) = it.jitterAngle

    // ==== Airbrush ====

    // Prefers the PaintOpSettings key and falls back to the AirbrushOption one.
    private fun readAirbrushing(x: String): Any? =
        if (KppXml.has(x, "PaintOpSettings/isAirbrushing"))
            KppXml.getBool(x, "PaintOpSettings/isAirbrushing", false)
        else KppXml.getBool(x, "AirbrushOption/isAirbrushing", false)

    private fun writeAirbrushing(x: String, v: Any?, params: BrushParams): String =
        writeAirbrushKey(x, "isAirbrushing", asBoolean(v).toString())

    private fun airbrushRateOf(p: BrushParams): Any? = p.airbrushRate

    private fun BrushParams.withAirbrushRate(v: Any?): BrushParams = copy(airbrushRate = asDouble(v))

    /**
     * The AirbrushOption rate is used only when the PaintOpSettings rate yields null.
     */
    private fun readAirbrushRate(x: String): Any? =
        KppXml.getDouble(x, "PaintOpSettings/rate") ?: KppXml.getDouble(x, "AirbrushOption/rate")

    private fun writeAirbrushRate(x: String, v: Any?, params: BrushParams): String =
        writeAirbrushKey(x, "rate", formatNumber(asDouble(v)))

    // ==== Masking ====

    private fun maskingEnabledOf(p: BrushParams): Any? = p.maskingEnabled

    private fun BrushParams.withMaskingEnabled(v: Any?): BrushParams = copy(maskingEnabled = asBoolean(v))

    private fun readMaskingEnabled(x: String): Any? = KppXml.getBool(x, "MaskingBrush/Enabled", false)

    private fun maskingCompositeOpOf(p: BrushParams): Any? = p.maskingCompositeOp

    private fun BrushParams.withMaskingCompositeOp(v: Any?): BrushParams = copy(maskingCompositeOp = asString(v))

    /**
     * Whitespace-only text is returned as null, so it reads as absent.
     */
    private fun readMaskingCompositeOp(x: String): Any? =
        KppXml.get(x, "MaskingBrush/MaskingCompositeOp")?.trim()?.ifBlank { null }

    private fun maskingSizeRatioOf(p: BrushParams): Any? = p.maskingSizeRatio

    private fun BrushParams.withMaskingSizeRatio(v: Any?): BrushParams = copy(maskingSizeRatio = asDouble(v))

    private fun readMaskingSizeRatio(x: String): Any? = KppXml.getDouble(x, "MaskingBrush/MasterSizeCoeff")

    private fun maskingSpacingOf(p: BrushParams): Any? = p.maskingSpacing

    private fun BrushParams.withMaskingSpacing(v: Any?): BrushParams = copy(maskingSpacing = asDouble(v))

    /**
     * The mask definition's spacing attribute wins; a missing or non-numeric attribute falls
     * through to the preset spacing.
     */
    private fun readMaskSpacing(x: String): Any? =
        maskDefAttr(x, "Brush", "spacing")?.toDoubleOrNull()
            ?: KppXml.getDouble(x, "MaskingBrush/Preset/Spacing")

    private fun maskingTipAssetOf(p: BrushParams): Any? = p.maskingTipAsset

    private fun BrushParams.withMaskingTipAsset(v: Any?): BrushParams = copy(maskingTipAsset = asString(v))

    private fun readMaskTipAsset(x: String): Any? {
        // No Brush type in the mask definition gives null, so the property counts as absent rather
        // than empty.
        val type = maskDefAttr(x, "Brush", "type") ?: return null
        // An auto_brush tip and a file tip without a filename both read as an empty string, so the
        // two cases cannot be told apart afterwards.
        return if (type == "auto_brush") "" else (maskDefAttr(x, "Brush", "filename") ?: "")
    }

    private fun maskingTipShapeOf(p: BrushParams): Any? = p.maskingTipShape

    private fun BrushParams.withMaskingTipShape(v: Any?): BrushParams = copy(maskingTipShape = asInt(v))

    // 1 for a rectangular mask generator, 0 otherwise.
    private fun readMaskGeneratorShape(x: String): Any? {
        // No generator type gives null, leaving the shape unset instead of 0.
        val t = maskDefAttr(x, "MaskGenerator", "type") ?: return null
        return if (t == "rect") 1 else 0
    }

    /**
     * Any value other than 1 collapses to 0, so only two shapes survive: 2 or -1 becomes 0.
     */
    private fun normalizeMaskGeneratorShape(v: Any): Any = if (asInt(v) != 1) 0 else 1

    private fun maskingFadeOf(p: BrushParams): Any? = p.maskingFade

    private fun BrushParams.withMaskingFade(v: Any?): BrushParams = copy(maskingFade = asDouble(v))

    private fun readMaskFadeAttr(x: String): Any? = maskDefAttr(x, "MaskGenerator", "hfade")?.toDoubleOrNull()

    /**
     * Out-of-range fades are clamped, not rejected: 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private fun normalizeMaskFade(v: Any): Any = asDouble(v).coerceIn(0.0, 1.0)

    private fun maskingSoftnessOf(p: BrushParams): Any? = p.maskingSoftness

    private fun BrushParams.withMaskingSoftness(v: Any?): BrushParams = copy(maskingSoftness = asDouble(v))

    // === Stroke & basınç ============================

    private fun streamlineOf(p: BrushParams): Any? = p.streamline

    private fun BrushParams.withStreamline(v: Any?): BrushParams = copy(streamline = asDouble(v))

    private fun taperOf(p: BrushParams): Any? = p.taper

    private fun BrushParams.withTaper(v: Any?): BrushParams = copy(taper = asDouble(v))

    private fun speedSizeOf(p: BrushParams): Any? = p.speedSize

    private fun BrushParams.withSpeedSize(v: Any?): BrushParams = copy(speedSize = asDouble(v))

    private fun minSizeOf(p: BrushParams): Any? = p.minSizeLimit

    private fun BrushParams.withMinSize(v: Any?): BrushParams = copy(minSizeLimit = asDouble(v))

    private fun maxSizeOf(p: BrushParams): Any? = p.maxSizeLimit

    private fun BrushParams.withMaxSize(v: Any?): BrushParams = copy(maxSizeLimit = asDouble(v))

    private fun pressureEnabledOf(p: BrushParams): Any? = p.pressureEnabled

    private fun BrushParams.withPressureEnabled(v: Any?): BrushParams = copy(pressureEnabled = asBoolean(v))

    private fun pressureCurveOf(p: BrushParams): Any? = p.pressureCurve

    private fun BrushParams.withPressureCurve(v: Any?): BrushParams = copy(pressureCurve = asInt(v))

    // ── 注册表 ──────────────────────────────────────────────────────────────

    /** All control specs; every lookup and iteration below goes through this list. */
    private val specs: List<ControlSpec> = buildList {
        // ── 核心 ──
        add(ControlSpec(ControlId.SIZE,
            get = { it.size }, set = { p, v -> p.copy(size = v as Double) },
            read = PresetPropertyMap::readSize,
            applicable = always))
        // Opacity in [0,1]. If the top-level OpacityValue is absent, preserve full opacity.
        add(ControlSpec(ControlId.OPACITY, { p -> p.opacity }, { p, v -> p.copy(opacity = asDouble(v)) },
            read = { KppXml.getDouble(it, "OpacityValue") ?: 1.0 }, write = { x, v, _ -> KppXml.set(x, "OpacityValue", formatNumber(asDouble(v))) },
            applicable = always))
        add(ControlSpec(ControlId.FLOW, { p -> p.flow }, { p, v -> p.copy(flow = asDouble(v)) },
            read = { KppXml.getDouble(it, "FlowValue") ?: 1.0 }, write = { x, v, _ -> KppXml.set(x, "FlowValue", formatNumber(asDouble(v))) },
            applicable = always))
        // 存储为角度，运行时为弧度
        add(ControlSpec(ControlId.ANGLE, { p -> p.angle }, { p, v -> p.copy(angle = asDouble(v)) },
            read = { x -> KppXml.brushAttr(x, "angle")?.toDoubleOrNull()?.let { Math.toDegrees(it) } ?: if (KppXml.mainBrushDef(x) != null) 0.0 else null },
            write = { x, v, _ -> KppXml.setBrushAttr(x, "angle", formatNumber(Math.toRadians(asDouble(v)))) }, applicable = { it.isMyPaint || it.hasBrushDef }))
        // Unlike ANGLE, rotation is read and written with no unit change.
        add(ControlSpec(ControlId.ROTATION, { p -> p.rotation }, { p, v -> p.copy(rotation = asDouble(v)) },
            read = { KppXml.getDouble(it, "RalvalorRotation") ?: 0.0 },
            write = { x, v, _ -> KppXml.set(x, "RalvalorRotation", formatNumber(asDouble(v))) }, applicable = always))
        add(ControlSpec(ControlId.PAINTOP_ID, { p -> p.paintOpId }, { p, v -> p.copy(paintOpId = asString(v)) },
            read = { KppXml.paintOpId(it) },
            write = { x, v, _ ->
                val op = asString(v).ifBlank { "defaultpaintop" }.let { if (it == "defaultpaintop") "paintbrush" else it }
                val x2 = x.replace(Regex("(<Preset\\b[^>]*\\bpaintopid=\")[^\"]*(\")")) { m -> m.groupValues[1] + op + m.groupValues[2] }
                KppXml.set(x2, "paintop", op)
            },
            applicable = always))
        add(ControlSpec(ControlId.TIP_ASSET, { p -> p.tipAsset }, { p, v -> p.copy(tipAsset = asString(v)) },
            read = { x -> KppXml.mainBrushDef(x)?.let { readTipAsset(x) } },
            write = { x, v, eff -> writeTipAsset(x, asString(v), eff) },
            applicable = { it.hasBrushDef }))

        // ── 曲线 ──
        for (c in listOf(
            ControlId.CURVE_SIZE, ControlId.CURVE_OPACITY, ControlId.CURVE_FLOW,
            ControlId.CURVE_ROTATION, ControlId.CURVE_SCATTER, ControlId.CURVE_SOFTNESS,
            ControlId.CURVE_SPACING, ControlId.CURVE_SMUDGE_RATE, ControlId.CURVE_COLOR_RATE,
        )) add(curveSpec(c))

        // ── 笔形 ──
        add(ControlSpec(ControlId.SPACING,
            get = { it.spacing }, set = { p, v -> p.copy(spacing = v as Double) },
            read = PresetPropertyMap::readSpacing,
            write = { x, v, _ -> writeSpacing(x, asDouble(v)) },
            applicable = hasDef))
        add(strengthSpec(ControlId.SCATTER, "Scatter", 0.0,
            { it.scatter },
            { p, v -> p.copy(scatter = v) },
            { it > TOL }))
        add(ControlSpec(ControlId.SOFTNESS,
            get = ::softnessOf, set = ::withSoftness,
            read = ::readSoftness, write = ::writeSoftness, normalize = ::softnessValue))
        add(strengthSpec(ControlId.SHARPNESS, "Sharpness", 0.0,
            { it.sharpness },
            { p, v -> p.copy(sharpness = v) },
            { it > TOL }))
        add(ControlSpec(ControlId.RATIO,
            get = ::ratioOf, set = ::withRatio, read = ::readRatio, write = ::writeRatio))
        // FADE, TIP_SHAPE, SPIKES and ANTI_ALIASING share one gate: they apply only to presets
        // whose brush definition has a mask generator.
        add(ControlSpec(ControlId.FADE,
            get = ::fadeOf, set = ::withFade, read = ::readFade, write = ::writeFade,
            applicable = hasGen, normalize = ::fadeValue))
        add(ControlSpec(ControlId.TIP_SHAPE,
            get = ::tipShapeOf, set = ::withTipShape, read = ::readTipType, write = ::writeTipType,
            applicable = hasGen, normalize = ::tipShapeValue))
        add(ControlSpec(ControlId.SPIKES,
            get = ::spikesOf, set = ::withSpikes, read = ::readSpikes, write = ::writeSpikes,
            applicable = hasGen, normalize = ::spikesValue))
        add(ControlSpec(ControlId.ANTI_ALIASING,
            get = ::antiAliasingOf, set = ::withAntiAliasing, read = ::readAntiAliasing, write = ::writeAntiAliasing,
            applicable = hasGen, normalize = ::antiAliasingValue))
        add(ControlSpec(ControlId.COMPOSITE_OP,
            get = ::compositeOpOf, set = ::withCompositeOp, read = ::readCompositeOp, write = ::writeCompositeOp))
        // Both mirror specs take the same two keys in swapped order. Each one names its own key
        // first and the other key second.
        add(mirrorSpec(ControlId.RANDOM_FLIP_X, "HorizontalMirrorEnabled", "VerticalMirrorEnabled",
            { it.randomFlipX }, { p, v -> p.copy(randomFlipX = v) }))
        add(mirrorSpec(ControlId.RANDOM_FLIP_Y, "VerticalMirrorEnabled", "HorizontalMirrorEnabled",
            { it.randomFlipY }, { p, v -> p.copy(randomFlipY = v) }))
        add(ControlSpec(ControlId.FOLLOW_DIRECTION,
            get = ::followDirectionOf, set = ::withFollowDirection,
            read = ::readFollowDirection, write = ::applyFollowDirection))
        // Angle jitter uses the "Rotation" option name, not an angle name. "Rotation" and "Size"
        // here are the two names listed in MERGED_JITTER_OPTIONS.
        add(mergedJitterSpec(ControlId.JITTER_ANGLE, "Rotation",
            { it.jitterAngle }, { p, v -> p.copy(jitterAngle = v) }))
        add(mergedJitterSpec(ControlId.JITTER_SIZE, "Size",
            { it.jitterSize }, { p, v -> p.copy(jitterSize = v) }))

        // ── 纹理 ──
        /*
         * Texture, color-mix and smudge entries: setting colorRate also sets smudgeRate to the same
         * value, so the two never differ
         * after this setter. Texture mode is written as an index clamped to 0..NAMES.size-1, and its
         * normalize accepts a mode name or an index. Smudge mode is clamped to 0..1 on write and
         * normalize, so 5 becomes 1. Reads fall back to defaults: a missing scale becomes 1.0, and a
         * blank pattern file name falls back to the pattern name, then to "". Pressure color mix reads
         * true only when the Mix sensor is checked, uses a curve and lists "pressure".
         */
        add(ControlSpec(ControlId.TEXTURE_ENABLED,
            get = { it.textureEnabled }, set = { p, v -> p.copy(textureEnabled = v as Boolean) },
            read = { KppXml.getBool(it, "Texture/Pattern/Enabled", false) },
            write = { x, v, _ -> KppXml.set(x, "Texture/Pattern/Enabled", asBoolean(v).toString()) }))
        add(ControlSpec(ControlId.TEXTURE_SCALE,
            get = { it.textureScale }, set = { p, v -> p.copy(textureScale = v as Double) },
            read = { KppXml.getDouble(it, "Texture/Pattern/Scale") ?: 1.0 },
            write = { x, v, _ -> KppXml.set(x, "Texture/Pattern/Scale", formatNumber(asDouble(v))) }))
        add(ControlSpec(ControlId.TEXTURE_STRENGTH,
            get = { it.textureStrength }, set = { p, v -> p.copy(textureStrength = v as Double) },
            read = { readTextureStrength(it) },
            write = { xml, v, _ ->
                if (KppXml.has(xml, KppSensors.pressureKey("Texture/Strength/"))) {
                    KppSensors.writeStrength(xml, "Texture/Strength/", asDouble(v), true)
                } else if (!KppXml.has(xml, "Texture/Strength/Value")) {
                    // Without the pressure and Value keys, the strength lives in the pattern leaf.
                    KppXml.set(xml, "Texture/Pattern/Strength", formatNumber(asDouble(v)))
                } else {
                    // Reached only when the pressure key is absent and the plain Value key is
                    // present.
                    val raw = KppXml.get(xml, "Texture/Strength/Value")!!.toDouble()
                    val digits = if (raw * 1000 == Math.floor(raw * 1000) &&
                        raw * 10000 != Math.floor(raw * 10000)) 3 else 4
                    val newValue = asDouble(v)
                    // The edited value is written only if it has no more decimals than `digits`
                    // allows. With 4 digits, 0.5 is written, but 0.12345 (1234.5 after scaling) is
                    // not, and the old raw value is written back instead.
                    val strength = (if (newValue * Math.pow(10.0, digits.toDouble()) == Math.rint(newValue * Math.pow(10.0, digits.toDouble())))
                        newValue else raw).toString()
                    KppXml.set(xml, "Texture/Strength/Value", strength)
                }
            }))
        add(ControlSpec(ControlId.TEXTURE_MODE,
            get = { TextureModes.toInt(it.textureMode) },
            set = { p, v -> p.copy(textureMode = TextureModes.nameOf(asInt(v))) },
            read = { KppXml.getInt(it, "Texture/Pattern/TexturingMode") ?: 0 },
            write = { x, v, _ ->
                KppXml.set(
                    x, "Texture/Pattern/TexturingMode",
                    asInt(v).coerceIn(0, TextureModes.NAMES.size - 1).toString()
                )
            },
            // accepts either a mode name or its index
            normalize = { v -> if (v is String) TextureModes.toInt(v) else asInt(v) },
        ))
        // The pattern is recorded by file name and name; a blank pattern is not written.
        add(ControlSpec(ControlId.TEXTURE_PATTERN,
            get = { it.texturePattern }, set = { p, v -> p.copy(texturePattern = asString(v)) },
            // prefer the pattern file name, fall back to the pattern name
            read = { x ->
                KppXml.get(x, "Texture/Pattern/PatternFileName")?.takeUnless { it.isBlank() }
                    ?: KppXml.get(x, "Texture/Pattern/Name") ?: ""
            },
            write = { x, v, _ -> writeTexturePattern(x, asString(v)) }))

        // ── 颜色抖动 ──
        add(jitterSpec(ControlId.HUE_JITTER, "h", { it.hueJitter }, { p, v -> p.copy(hueJitter = v) }))
        add(jitterSpec(ControlId.SAT_JITTER, "s", { it.satJitter }, { p, v -> p.copy(satJitter = v) }))
        add(jitterSpec(ControlId.VAL_JITTER, "v", { it.valJitter }, { p, v -> p.copy(valJitter = v) }))

        // ── 混色 / 涂抹 ──
        add(strengthSpec(ControlId.MIX, "Mix", 0.0,
            { it.secondaryMix },
            { p, v -> p.copy(secondaryMix = v) },
            { it > TOL }))
        add(ControlSpec(ControlId.MIX_PRESSURE,
            get = { it.pressureColorMix }, set = { p, v -> p.copy(pressureColorMix = v as Boolean) },
            read = { x ->
                KppSensors.isChecked(x, "Mix") && KppSensors.useCurve(x, "Mix") &&
                    KppSensors.sensorIds(KppSensors.sensorXml(x, "Mix")).contains("pressure")
            },
            write = { x, v, _ -> writeMixPressure(x, asBoolean(v)) }))
        add(strengthSpec(ControlId.COLOR_RATE, "ColorRate", 0.0,
            { it.colorRate },
            { p, v -> val d = v; p.copy(colorRate = d, smudgeRate = d) },
            { it > TOL },
            smudgeOnly))
        // Smudge length is stored under the "SmudgeRate" option. Like COLOR_RATE, it takes
        // smudgeOnly as its extra condition.
        add(strengthSpec(ControlId.SMUDGE_LENGTH, "SmudgeRate", 0.0,
            { it.smudgeLength },
            { p, v -> p.copy(smudgeLength = v) },
            { it > TOL },
            smudgeOnly))
        // Applies only to smudge presets.
        add(ControlSpec(ControlId.SMUDGE_MODE,
            get = { it.smudgeMode }, set = { p, v -> p.copy(smudgeMode = asInt(v)) },
            // a missing node reads as mode 0
            read = { KppXml.getInt(it, "SmudgeRateMode") ?: 0 },
            write = { x, v, _ -> KppXml.set(x, "SmudgeRateMode", asInt(v).coerceIn(0, 1).toString()) },
            applicable = smudgeOnly,
            normalize = { v -> asInt(v).coerceIn(0, 1) }))
        add(ControlSpec(ControlId.AIRBRUSH,
            get = { it.airbrush }, set = { p, v -> p.copy(airbrush = v as Boolean) },
            read = ::readAirbrushing, write = ::writeAirbrushing))
        add(ControlSpec(ControlId.AIRBRUSH_RATE,
            get = ::airbrushRateOf, set = { p, v -> p.withAirbrushRate(v) },
            read = ::readAirbrushRate, write = ::writeAirbrushRate))

        // ── 遮罩（只读） ──
        add(ControlSpec(ControlId.MASKING_ENABLED,
            get = { it.maskingEnabled }, set = { p, v -> p.copy(maskingEnabled = v as Boolean) },
            read = ::readMaskingEnabled))
        // None of the masking specs supply a write: applyToXml writes the masking group at once.
        add(ControlSpec(ControlId.MASKING_COMPOSITE_OP,
            get = ::maskingCompositeOpOf, set = { p, v -> p.withMaskingCompositeOp(v) },
            read = ::readMaskingCompositeOp))
        add(ControlSpec(ControlId.MASKING_SIZE_RATIO,
            get = ::maskingSizeRatioOf, set = { p, v -> p.withMaskingSizeRatio(v) },
            read = ::readMaskingSizeRatio))
        add(ControlSpec(ControlId.MASKING_SPACING,
            get = ::maskingSpacingOf, set = { p, v -> p.withMaskingSpacing(v) },
            read = ::readMaskSpacing))
        add(ControlSpec(ControlId.MASKING_TIP_ASSET,
            get = ::maskingTipAssetOf, set = { p, v -> p.withMaskingTipAsset(v) },
            read = ::readMaskTipAsset))
        add(ControlSpec(ControlId.MASKING_TIP_SHAPE,
            get = ::maskingTipShapeOf, set = { p, v -> p.withMaskingTipShape(v) },
            read = ::readMaskGeneratorShape, normalize = ::normalizeMaskGeneratorShape))
        add(ControlSpec(ControlId.MASKING_FADE,
            get = ::maskingFadeOf, set = { p, v -> p.withMaskingFade(v) },
            read = ::readMaskFadeAttr, normalize = ::normalizeMaskFade))

        // ── 应用层设置 ──
        add(app(ControlId.MASKING_SOFTNESS, ::maskingSoftnessOf, { p, v -> p.withMaskingSoftness(v) }))
        add(app(ControlId.STREAMLINE, ::streamlineOf, { p, v -> p.withStreamline(v) }))
        add(app(ControlId.TAPER, ::taperOf, { p, v -> p.withTaper(v) }))
        add(app(ControlId.SPEED_SIZE, ::speedSizeOf, { p, v -> p.withSpeedSize(v) }))
        add(app(ControlId.MIN_SIZE_LIMIT, ::minSizeOf, { p, v -> p.withMinSize(v) }))
        add(app(ControlId.MAX_SIZE_LIMIT, ::maxSizeOf, { p, v -> p.withMaxSize(v) }))
        add(app(ControlId.PRESSURE_ENABLED, ::pressureEnabledOf, { p, v -> p.withPressureEnabled(v) }))
        add(app(ControlId.PRESSURE_CURVE, ::pressureCurveOf, { p, v -> p.withPressureCurve(v) }))
        add(app(ControlId.AUTHOR, { it.author }, { p, v -> p.copy(author = asString(v)) }))
        add(app(ControlId.AUTHOR_LOCKED, { it.isAuthorLocked }, { p, v -> p.copy(isAuthorLocked = asBoolean(v)) }))
        add(app(ControlId.DESCRIPTION, { it.description }, { p, v -> p.copy(description = asString(v)) }))
        add(app(ControlId.VERSION, { it.version }, { p, v -> p.copy(version = asString(v)) }))
    }

    /**
     * When an id appears twice, the later spec in specs replaces the earlier one.
     */
    private val byId: Map<ControlId, ControlSpec> = specs.associateBy { it.id }

    /**
     * Runs after specs and byId are built, because object properties initialise in declaration
     * order. Only missing ids fail this check. A duplicate id still passes when every id is
     * present, because associateBy keeps the last spec for it. On failure, the first access to
     * PresetPropertyMap throws.
     */
    init {
        // 注册完整性：每个 ControlId 必须恰有一条规格。
        check(byId.size == ControlId.entries.size) {
            "PresetPropertyMap 缺少控件: ${ControlId.entries - byId.keys}"
        }
    }

    /**
     * Throws NoSuchElementException for an id that has no entry in specs.
     */
    fun spec(id: ControlId): ControlSpec = byId.getValue(id)

    /** Texture strength from the strength curve/value keys, else from the pattern or plain strength keys. */
    fun readTextureStrength(xml: String): Double? = when {
        // Either key means the strength lives in the strength curve or value form, read as 1.0
        // while unchecked. The pattern and StrengthValue leaves are used only when neither key exists.
        KppXml.has(xml, "Texture/Strength/Value") || KppXml.has(xml, KppSensors.pressureKey("Texture/Strength/")) ->
            KppSensors.readStrength(xml, "Texture/Strength/", 1.0)
        else -> // <Texture><Pattern><Strength> / the <Texture><StrengthValue> leaf.
            KppXml.getDouble(xml, "Texture/Pattern/Strength")
                ?: KppXml.getDouble(xml, "Texture/StrengthValue")
    }

    /** Points the texture at [pattern] by file name and name, dropping the stored pattern data; a blank or unchanged pattern leaves [xml] as is. */
    fun writeTexturePattern(xml: String, pattern: String): String {
        // A blank pattern never clears the current one.
        if (pattern.isBlank()) return xml
        // Returns before anything is removed when both names already match, so the stored pattern
        // data stays.
        if (KppXml.get(xml, "Texture/Pattern/PatternFileName") == pattern &&
            KppXml.get(xml, "Texture/Pattern/Name") == pattern) return xml
        // The checksum and pattern data describe the previous pattern, so they are dropped before
        // the new names are set.
        var s = KppXml.remove(xml, "Texture/Pattern/PatternMD5")
        s = KppXml.remove(s, "Texture/Pattern/PatternMD5Sum")
        s = KppXml.remove(s, "Texture/Pattern/Pattern")
        s = KppXml.set(s, "Texture/Pattern/PatternFileName", pattern)
        return KppXml.set(s, "Texture/Pattern/Name", pattern)
    }

    /** Writes one key under `PaintOpSettings/`, and under `AirbrushOption/` only when that key is already present. */
    private fun writeAirbrushKey(xml: String, suffix: String, value: String): String {
        // The PaintOpSettings key is always set.
        var s = KppXml.set(xml, "PaintOpSettings/$suffix", value)
        // The AirbrushOption copy is only updated, never added, so presets without that section
        // keep the same shape.
        if (KppXml.has(s, "AirbrushOption/$suffix")) s = KppXml.set(s, "AirbrushOption/$suffix", value)
        return s
    }

    /**
     * A Mirror toggle control: read as [ownKey] while the Mirror option is checked.
     * Writing it stores [ownKey]; while it or [otherKey] is on, the Mirror option is
     * enabled with a `fuzzy` sensor, otherwise `PressureMirror` is turned off.
     */
    private fun mirrorSpec(
        id: ControlId,
        ownKey: String,
        otherKey: String,
        get: (BrushParams) -> Boolean,
        set: (BrushParams, Boolean) -> BrushParams,
    ): ControlSpec = ControlSpec(
        id = id,
        get = { get(it) },
        set = { p, v -> set(p, asBoolean(v)) },
        read = { x -> KppSensors.isChecked(x, "Mirror") && KppXml.getBool(x, ownKey, false) },
        write = { x, v, _ ->
            val on = asBoolean(v)
            val mirror = KppSensors.isChecked(x, "Mirror")
            val wasOn = !on && mirror && KppXml.getBool(x, otherKey, false)
            var s = KppXml.set(x, ownKey, on.toString())
            if (on || wasOn) {
                // Turning a toggle on, or keeping the other toggle alive, forces the Mirror option
                // on.
                s = KppXml.set(s, "PressureMirror", "true")
                // Read from the input XML; nothing written so far in this lambda touches the
                // Mirror sensor.
                val cur = KppSensors.sensorXml(x, "Mirror")
                // A fuzzy sensor is added only when Mirror was off or its chain lacks one. An
                // existing fuzzy entry is never duplicated.
                if (!mirror || !KppSensors.sensorIds(cur).contains("fuzzy")) {
                    s = KppXml.set(s, "MirrorUseCurve", "true")
                    // When Mirror was off, any old chain is ignored and replaced by a lone fuzzy
                    // sensor.
                    val nx = if (mirror) KppSensors.addSensor(cur, "fuzzy")
                             else KppSensors.single("fuzzy")
                    s = KppSensors.writeSensor(s, "Mirror", nx)
                }
                // Mirror was off before, so the other toggle starts off.
                if (!mirror) s = KppXml.set(s, otherKey, "false")
            } else s = KppXml.set(s, "PressureMirror", "false")
            s
        },
    )


    /**
     * Brush tip follows the stroke direction.
     * ON: turns on `PressureRotation` and `RotationUseCurve` (setting `RotationValue` to 1 when
     * Rotation was off) and adds a `drawingangle` sensor, or writes a new one with the
     * `0,0;1,1;` curve when Rotation had no sensor chain.
     * OFF: only when Rotation is checked, uses its curve and carries `drawingangle`: that
     * sensor is removed, or `PressureRotation` is turned off when it was the only one.
     */
    fun writeFollowDirection(xml: String, on: Boolean): String {
        // Both are read from the input XML before any write, so the on and off branches decide on
        // the original state.
        val cur = KppSensors.sensorXml(xml, "Rotation")
        val rotOn = KppSensors.isChecked(xml, "Rotation")
        return if (on) {
            var s = KppXml.set(xml, "PressureRotation", "true")
            s = KppXml.set(s, "RotationUseCurve", "true")
            // An existing RotationValue is kept when Rotation was already on; it is only reset to
            // 1 when switching Rotation on.
            if (!rotOn) s = KppXml.set(s, "RotationValue", "1")
            // A sensor is needed when Rotation was off (its old chain is then discarded), had no
            // chain, or lacks drawingangle.
            val needSensor = !rotOn || cur == null || "drawingangle" !in KppSensors.sensorIds(cur)
            if (needSensor) {
                // The chain is extended only when Rotation was on and had one. Otherwise a single
                // fresh drawingangle sensor with the identity-style `0,0;1,1;` curve replaces it.
                val nx = if (rotOn && cur != null) KppSensors.addSensor(cur, "drawingangle")
                         else drawingAngleSensor("0,0;1,1;")
                s = KppSensors.writeSensor(s, "Rotation", nx)
            }
            s
        } else {
            // Turning off is a no-op unless Rotation is checked and uses its curve; an unchecked
            // Rotation is left exactly as given.
            if (!rotOn || !KppSensors.useCurve(xml, "Rotation")) return xml
            if ("drawingangle" !in KppSensors.sensorIds(cur)) return xml
            // A null result means drawingangle was the only sensor. PressureRotation is then
            // switched off and the chain is left in place.
            val nx = KppSensors.removeSensor(cur, "drawingangle")
                ?: return KppXml.set(xml, "PressureRotation", "false")
            KppSensors.writeSensor(xml, "Rotation", nx)
        }
    }

    /**
     * Pressure on paint mixing.
     * ON: turns on `PressureMix` and `MixUseCurve` and adds a `pressure` sensor to the Mix
     * chain, or writes a single `pressure` sensor when Mix had no chain.
     * OFF: only when Mix is checked, uses its curve and carries `pressure`: that sensor is
     * removed, or `MixUseCurve` is turned off when it was the only one.
     */
    fun writeMixPressure(xml: String, on: Boolean): String {
        val cur = KppSensors.sensorXml(xml, "Mix")
        val mixOn = KppSensors.isChecked(xml, "Mix")
        return if (on) {
            var s = KppXml.set(xml, "PressureMix", "true")
            s = KppXml.set(s, "MixUseCurve", "true")
            // Same rule as rotation: a Mix that was off gets a new chain even if its old chain
            // held pressure.
            val needSensor = !mixOn || cur == null || "pressure" !in KppSensors.sensorIds(cur)
            if (needSensor) {
                // Extends the existing chain only when Mix was on. Otherwise a single pressure
                // sensor replaces it.
                val nx = if (mixOn && cur != null) KppSensors.addSensor(cur, "pressure")
                         else KppSensors.single("pressure")
                s = KppSensors.writeSensor(s, "Mix", nx)
            }
            s
        } else {
            // Unchecked Mix, or Mix without a curve, is returned unchanged.
            if (!mixOn || !KppSensors.useCurve(xml, "Mix")) return xml
            if ("pressure" !in KppSensors.sensorIds(cur)) return xml
            // When pressure was the only sensor, MixUseCurve is switched off instead, and
            // PressureMix stays true, unlike rotation.
            val nx = KppSensors.removeSensor(cur, "pressure")
                ?: return KppXml.set(xml, "MixUseCurve", "false")
            KppSensors.writeSensor(xml, "Mix", nx)
        }
    }

    /** Same-control value equality after normalizing: curve strings compare as parsed curves, numbers within 1e-6. */
    fun same(id: ControlId, a: Any?, b: Any?): Boolean {
        // Null equals only null; a null never matches a non-null value.
        if (a == null || b == null) return a == b
        val spec = spec(id)
        val na = spec.normalize(a)
        val nb = spec.normalize(b)
        // Curve controls compare as parsed curves. If either side fails to parse, they match only
        // when both fail, so two different unparseable strings count as the same.
        if (id.curveOption != null) {
            val ca = CurveValue.parse(na.let { it as? String })
            val cb = CurveValue.parse(nb.let { it as? String })
            return if (ca != null && cb != null) ca.sameAs(cb) else ca == cb
        }
        // Numbers compare across types within 1e-6: 1 and 1.0 match, and so do 0.3 and 0.3000005.
        if (na is Number && nb is Number) return abs(na.toDouble() - nb.toDouble()) <= 1e-6
        return na == nb
    }

    /** Every readable control's non-null value on [xml], skipping controls that don't apply to [ctx]. */
    fun readValues(xml: String, ctx: PresetContext = PresetContext.of(xml)): Map<ControlId, Any?> {
        // LinkedHashMap keeps spec order, which readParams and applyToXml rely on for a stable
        // write order.
        val map = LinkedHashMap<ControlId, Any?>()
        for (spec in specs) {
            // Controls without a read function never appear in the result.
            val read = spec.read ?: continue
            if (!spec.applicable(ctx)) continue
            // A null read leaves the id out, so readParams keeps base's value for it rather than
            // setting null.
            read(xml)?.let { map[spec.id] = it }
        }
        return map
    }

    /** Reads every applicable control of [xml] onto [base] and re-derives the curve fields; a null [xml] returns [base]. */
    fun readParams(xml: String?, base: BrushParams = BrushParams()): BrushParams {
        // A null xml skips deriveFields, so base comes back exactly as passed.
        if (xml == null) return base
        var params = base
        // The context is built from the same xml that is read.
        val controls = readValues(xml)
        for ((id, v) in controls) {
            params = spec(id).set(params, v)
        }
        // Runs after all sets, so the derived pressure and sensor fields always follow the final
        // dynamic curves.
        return deriveFields(params)
    }

    /**
     * Re-derives the size/opacity/flow pressure strengths and the size, opacity, flow,
     * rotation and scatter sensor ids from [p]'s dynamic curves; a missing curve keeps
     * [p]'s own value.
     */
    fun deriveFields(p: BrushParams): BrushParams {
        // A missing or unparseable curve gives null, which keeps p's own field below.
        fun c(kind: String) = CurveValue.parse(p.dynamicOptions[kind])
        val size = c("Size")
        val opacity = c("Opacity")
        val flow = c("Flow")
        val rotation = c("Rotation")
        val scatter = c("Scatter")
        return p.copy(
            pressureSize = if (size != null) (if (size.enabled) size.strength else 0.0) else p.pressureSize,
            pressureOpacity = if (opacity != null) (if (opacity.enabled) opacity.strength else 0.0) else p.pressureOpacity,
            pressureFlow = if (flow != null) (if (flow.enabled) flow.strength else 0.0) else p.pressureFlow,
            sizeSensor = size?.sensorId ?: p.sizeSensor,
            opacitySensor = opacity?.sensorId ?: p.opacitySensor,
            flowSensor = flow?.sensorId ?: p.flowSensor,
            rotationSensor = if (rotation != null) (if (rotation.enabled) rotation.sensorId else "") ?: p.rotationSensor else p.rotationSensor,
            scatterSensor = scatter?.sensorId ?: p.scatterSensor,
        )
    }

    /**
     * Which controls [edited] changed relative to [base], skipping controls that don't
     * apply to [ctx] and blank curve strings — the shape [applyToParams] / [applyToXml] take.
     */
    fun diff(base: BrushParams, edited: BrushParams, ctx: PresetContext): Map<ControlId, Any?> {
        val map = LinkedHashMap<ControlId, Any?>()
        for (spec in specs) {
            if (!spec.applicable(ctx)) continue
            val v = spec.get(edited)
            // Controls with a curve option must get a String from `get`; the cast throws
            // otherwise.
            if (spec.id.curveOption != null && (v as String).isBlank()) continue // no curve string to write back
            // Uses `same`, so float noise and equivalent curve spellings are not reported as
            // edits.
            if (!same(spec.id, spec.get(base), v)) map[spec.id] = v
        }
        return map
    }

    /** Applies [controls] onto [base] in spec order, then re-derives the curve fields. */
    fun applyToParams(base: BrushParams, controls: Map<ControlId, Any?>): BrushParams {
        var params = base
        for (spec in specs) {
            // Null values are skipped, and controls are applied in spec order rather than map
            // order.
            controls[spec.id]?.let { params = spec.set(params, it) }
        }
        return deriveFields(params)
    }

    /**
     * Writes [controls] (the shape [diff]/[readValues] produce) into a raw `.kpp` string.
     * Controls whose id has a group are only collected; the masking group is written
     * once after the loop.
     */
    fun applyToXml(xml: String, controls: Map<ControlId, Any?>, eff: BrushParams): String {
        // Returns before the context is parsed when there is nothing to write.
        if (controls.isEmpty()) return xml
        var result = xml
        // Applicability is judged on the input XML only, not on the result of earlier writes in
        // this loop.
        val ctx = PresetContext.of(xml)
        val groups = LinkedHashSet<String>()
        for (spec in specs) {
            // A null value means no write for that control.
            val v = controls[spec.id] ?: continue
            if (!spec.applicable(ctx)) continue
            val group = spec.id.group
            // Grouped controls are not written one by one here.
            if (group != null) {
                groups.add(group)
                continue
            }
            // Specs without a write function are silently skipped.
            spec.write?.let { result = it(result, v, eff) }
        }
        // The masking group is written once from eff, not from the individual masking values in
        // controls.
        if ("masking" in groups) result = writeMasking(result, eff)
        return result
    }
}
