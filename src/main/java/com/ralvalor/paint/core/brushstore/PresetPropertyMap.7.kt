package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import kotlin.math.abs

/**
 * Maps each named control ([ControlId]) to its [BrushParams] field and its
 * `.kpp` keys. Every [ControlSpec] carries the control's get/set on
 * [BrushParams], its `read`/`write` on the raw preset XML and its
 * applicability, so one control is changed in one place.
 *
 * Every `read`/`write` below is a small handwritten, named-control-only
 * function built on [KppXml] (raw-text keys) and [KppSensors] (sensor XML).
 */
internal object PresetPropertyMap {

    /** All control specs; every lookup and iteration below goes through this list. */
    internal val specs: List<ControlSpec> = listOf(

        // --- Curve-backed controls ---
        ControlSpec(ControlId.BRUSH_SIZE,
            { it.size.toDouble() }, { p, v -> p.copy(size = asFloat(v)) },
            applicable = { true }),
        ControlSpec(ControlId.FLOW,
            { it.flow.toDouble() }, { p, v -> p.copy(flow = asFloat(v)) },
            applicable = { true }),
        ControlSpec(ControlId.OPACITY,
            { it.opacityAmount.toDouble() }, { p, v -> p.copy(opacityAmount = asFloat(v)) },
            applicable = { never(!it.hasCurveOpacity) }),
        ControlSpec(ControlId.RATE,
            { it.rate.toDouble() }, { p, v -> p.copy(rate = asFloat(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.SCATTER,
            { it.scatter.toDouble() }, { p, v -> p.copy(scatter = asFloat(v)) },
            applicable = { it.hasScatter }),
        ControlSpec(ControlId.SOFTNESS,
            { it.softnessAmount.toDouble() }, { p, v -> p.copy(softnessAmount = asFloat(v)) },
            applicable = { true }),
        ControlSpec(ControlId.ADJUST_LINE_HINT,
            { it.lineSmoothing }, { p, v -> p.copy(lineSmoothing = asDouble(v)) },
            applicable = { it.isFilled }),

        // --- Texture ---
        ControlSpec(ControlId.TEXTURE_STRENGTH,
            { Format.trim2(Math.max(0.0, -it.textureStrength)) },
            { p, v -> p.copy(textureStrength = -asDouble(v)) },
            applicable = { it.hasTexture },
            read = { readTextureStrength(it) },
            write = { xml, v, _ ->
                if (KppXml.has(xml, KppSensors.pressureKey("Texture/Strength/"))) {
                    // The pressure-curve form stores the strength offset by 1.0, so an edited 0.25
                    // is written as 1.25.
                    KppSensors.writeStrength(xml, "Texture/Strength/", 1.0 + asDouble(v))
                } else {
                    // Reached only when the pressure key is absent, so the plain Value key must be
                    // present here; a missing key throws.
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
            }),
        // The pattern is recorded by file name and name; a blank pattern is not written.
        ControlSpec(ControlId.TEXTURE_PATTERN,
            { it.texturePattern }, { p, v -> p.copy(texturePattern = s(v)) },
            applicable = { it.hasTexture },
            read = { KppXml.get(it, "Texture/Pattern/PatternFileName") ?: KppXml.get(it, "Texture/Pattern/Name") },
            write = { xml, v, _ -> writeTexturePattern(xml, s(v)) }),

        ControlSpec(ControlId.TEXTURE_INVERT,
            { it.textureInvert }, { p, v -> p.copy(textureInvert = b(v)) },
            applicable = { it.hasTexture && !it.isOnCanvas },
            read = readFrom { KppSensors.isChecked(it, "Texture") },
            write = write("Texture/Invert") { b(it).toString() }),

        // --- Paint op and stabilizer ---
        ControlSpec(ControlId.PAINTOP,
            { it.paintop }, { p, v -> p.copy(paintop = s(v)) },
            applicable = { it.isFilled },
            read = { KppXml.get(it, "PaintOpPreset") ?: Krita.DEFAULT_PAINTOP },
            write = write("PaintOpPreset") { s(it) }),
        ControlSpec(ControlId.STABILIZE_ENABLED,
            { it.stabilizeSensor != Sensors.OFF }, { p, v -> p.copy(stabilizeEnabled = b(v)) },
            applicable = {
                KppXml.get(it, "PaintOpSettings/ColorPropertiesUseOpacity") != null ||
                    KppXml.get(it, "AirbrushOption/ColorPropertiesUseOpacity") != null
            },
            write = { xml, v, eff -> writeAirbrushKey(xml, "ColorPropertiesUseOpacity",
                Sensors.kritaIsCheckedFor(eff.stabilizeSensor, b(v)).toString()) }),
        ControlSpec(ControlId.STABILIZE_SENSOR,
            { it.stabilizeSensor }, { p, v -> p.copy(stabilizeSensor = s(v)) },
            applicable = {
                KppXml.get(it, "PaintOpSettings/ColorPropertiesUseOpacityWhileDrawing") != null ||
                    KppXml.get(it, "AirbrushOption/ColorPropertiesUseOpacityWhileDrawing") != null
            },
            write = { xml, v, _ -> writeAirbrushKey(xml, "ColorPropertiesUseOpacityWhileDrawing",
                (Sensors.KPP_SENSOR_BY_ID[s(v)] ?: "pressure").toString()) }),

        // Mirror type, captured verbatim.
        ControlSpec(ControlId.GFX_MIRROR_TYPE,
            { it.gfxMirrorType }, { p, v -> p.copy(gfxMirrorType = s(v)) },
            applicable = { it.isFilled },
            read = { KppXml.get(it, "W01E16A44017S3761") },
            write = write("W01E16A44017S3761") { it }),

        // --- Symmetry, line hints and drawing assistant ---
        ControlSpec(ControlId.HORIZONTAL_LINE_HINT,
            { it.horizontalLineHint }, { p, v -> p.copy(horizontalLineHint = asDouble(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.VERTICAL_LINE_HINT,
            { it.verticalLineHint }, { p, v -> p.copy(verticalLineHint = asDouble(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.DRAWING_ASSISTANT_ACTIVE,
            { it.drawingAssistantActive }, { p, v -> p.copy(drawingAssistantActive = b(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.DRAWING_ASSISTANT_HORIZONTAL,
            { it.drawingAssistantHorizontal }, { p, v -> p.copy(drawingAssistantHorizontal = b(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.DRAWING_ASSISTANT_VERTICAL,
            { it.drawingAssistantVertical }, { p, v -> p.copy(drawingAssistantVertical = b(v)) },
            applicable = { it.isFilled }),
        ControlSpec(ControlId.DRAWING_ASSISTANT_SNAP,
            { it.drawingAssistantSnap }, { p, v -> p.copy(drawingAssistantSnap = b(v)) },
            applicable = { it.isFilled }),

        ControlSpec(ControlId.SYMMETRY_ACTIVE,
            { it.symmetryActive }, { p, v -> p.copy(symmetryActive = b(v)) },
            applicable = { it.isFilled }, read = readFrom { KppSensors.isChecked(it, "Mirror") }),
        ControlSpec(ControlId.SYMMETRY_USE_HORIZONTAL_LINE,
            { it.symmetryUseHorizontalLine }, { p, v -> p.copy(symmetryUseHorizontalLine = b(v)) },
            applicable = { it.isFilled },
            read = readFrom { KppXml.has(it, "Mirror/hasHorizontalAxis") }),
        ControlSpec(ControlId.SYMMETRY_USE_VERTICAL_LINE,
            { it.symmetryUseVerticalLine }, { p, v -> p.copy(symmetryUseVerticalLine = b(v)) },
            applicable = { it.isFilled },
            read = readFrom { KppXml.has(it, "Mirror/hasVerticalAxis") }),
        ControlSpec(ControlId.SYMMETRY_USE_CENTER,
            { it.symmetryUseCenter }, { p, v -> p.copy(symmetryUseCenter = b(v)) },
            applicable = { it.isFilled },
            read = readFrom { KppXml.has(it, "Mirror/hasCenterAxis") }),

        ControlSpec(ControlId.SYMMETRY_MODE_POINT,
            { it.symmetryPoint != null }, { p, v -> p.copy(symmetryPoint = asPoint(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") }),
        ControlSpec(ControlId.SYMMETRY_MODE_HORIZONTAL_LINE,
            { it.symmetryHorizontalLine }, { p, v -> p.copy(symmetryHorizontalLine = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.getBool(it, "Mirror/hasHorizontalAxis", false) },
            read = readFrom { KppSensors.getMirrorAxis(it, "Horizontal") }),
        ControlSpec(ControlId.SYMMETRY_MODE_VERTICAL_LINE,
            { it.symmetryVerticalLine }, { p, v -> p.copy(symmetryVerticalLine = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.getBool(it, "Mirror/hasVerticalAxis", false) },
            read = readFrom { KppSensors.getMirrorAxis(it, "Vertical") }),
        ControlSpec(ControlId.SYMMETRY_MODE_SINGLE_LINE,
            { it.symmetrySingleLine != null }, { p, v -> p.copy(symmetrySingleLine = asTuple(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && (
                KppXml.has(it, "Mirror/HandleRadius") ||
                KppXml.has(it, "Mirror/PointA/x") || KppXml.has(it, "Mirror/PointA/y") ||
                KppXml.has(it, "Mirror/PointB/x") || KppXml.has(it, "Mirror/PointB/y")) }),
        ControlSpec(ControlId.SYMMETRY_MODE_CONCENTRIC_RADIUS,
            { it.symmetryRadius }, { p, v -> p.copy(symmetryRadius = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.has(it, "Mirror/ConcentricEllipse/radius") },
            read = readFrom { KppSensors.getMirrorAxisRadius(it, "Concentric") }),
        ControlSpec(ControlId.DRAWING_MODE_POINT,
            { it.drawingPoint != null }, { p, v -> p.copy(drawingPoint = asPoint(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") }),
        ControlSpec(ControlId.DRAWING_MODE_HORIZONTAL_LINE,
            { it.drawingHorizontalLine }, { p, v -> p.copy(drawingHorizontalLine = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.getBool(it, "Mirror/hasHorizontalAxis", false) },
            read = readFrom { KppSensors.getMirrorAxis(it, "Horizontal") }),
        ControlSpec(ControlId.DRAWING_MODE_VERTICAL_LINE,
            { it.drawingVerticalLine }, { p, v -> p.copy(drawingVerticalLine = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.getBool(it, "Mirror/hasVerticalAxis", false) },
            read = readFrom { KppSensors.getMirrorAxis(it, "Vertical") }),
        ControlSpec(ControlId.DRAWING_MODE_SINGLE_LINE,
            { it.drawingSingleLine != null }, { p, v -> p.copy(drawingSingleLine = asTuple(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && (
                KppXml.has(it, "Mirror/DrawingHandleRadius") ||
                KppXml.has(it, "Mirror/DrawingPointA/x") || KppXml.has(it, "Mirror/DrawingPointA/y") ||
                KppXml.has(it, "Mirror/DrawingPointB/x") || KppXml.has(it, "Mirror/DrawingPointB/y")) }),
        ControlSpec(ControlId.DRAWING_MODE_CONCENTRIC_RADIUS,
            { it.drawingRadius }, { p, v -> p.copy(drawingRadius = asDouble(v)) },
            applicable = { KppSensors.isChecked(it, "Mirror") && KppXml.has(it, "Mirror/ConcentricEllipse/radius") },
            read = readFrom { KppSensors.getMirrorAxisRadius(it, "Concentric") }),

        // --- Masking ---
        ControlSpec(ControlId.MASKING_INVERT,
            { it.maskingInvert }, { p, v -> p.copy(maskingInvert = b(v)) },
            applicable = { it.isFilled && KppXml.has(it, "Masking") && KppXml.has(it, "Masking/invertMask") },
            read = { KppXml.getBool(it, "Masking/invertMask", false) },
            write = write("Masking/invertMask") { b(it).toString() }),
        ControlSpec(ControlId.MASKING_SIZE_MASK,
            { it.applySizeMask }, { p, v -> p.copy(applySizeMask = b(v)) },
            applicable = { it.isFilled && KppXml.has(it, "Masking") && KppXml.has(it, "Masking/useMask/size") },
            read = { KppXml.getBool(it, "Masking/useMask/size", false) },
            write = write("Masking/useMask/size") { b(it).toString() }),
        ControlSpec(ControlId.MASKING_OPACITY_MASK,
            { it.applyOpacityMask }, { p, v -> p.copy(applyOpacityMask = b(v)) },
            applicable = { it.isFilled && KppXml.has(it, "Masking") && KppXml.has(it, "Masking/useMask/opacity") },
            read = { KppXml.getBool(it, "Masking/useMask/opacity", false) },
            write = write("Masking/useMask/opacity") { b(it).toString() }),

        // --- Size history sensor settings ---
        ControlSpec(ControlId.SIZE_HISTORY_CODEC,
            { it.sizeHistoryCodec }, { p, v -> p.copy(sizeHistoryCodec = s(v)) },
            applicable = { it.isFilled && it.sizeSensorEnabled && it.sizeSensor == Sensors.OFF },
            read = { readSizeHistorySettings(it).sensorId }),
        ControlSpec(ControlId.SIZE_HISTORY_TIME_DELTA,
            { it.sizeHistoryTimeDelta }, { p, v -> p.copy(sizeHistoryTimeDelta = asInt(v)) },
            applicable = { it.isFilled && it.sizeSensorEnabled && it.sizeSensor == Sensors.OFF },
            read = { readSizeHistorySettings(it).historyTimeDelta }),

        // --- Metadata ---
        ControlSpec(ControlId.AUTHOR,
            { it.author }, { p, v -> p.copy(author = s(v)) }, applicable = { it.isFilled }),
        ControlSpec(ControlId.AUTHOR_LOCKED,
            { it.isAuthorLocked }, { p, v -> p.copy(isAuthorLocked = b(v)) },
            applicable = { KppXml.get(it, "Author/Locked") == "true" || KppXml.get(it, "Author/Locked") == "false" }),
        ControlSpec(ControlId.DESCRIPTION,
            { it.description }, { p, v -> p.copy(description = s(v)) }, applicable = { it.isFilled }),
        ControlSpec(ControlId.VERSION,
            { it.version }, { p, v -> p.copy(version = s(v)) }, applicable = { it.isFilled }),
    )

    /** Spec lookup by control id. */
    private val byId: Map<ControlId, ControlSpec> = specs.associateBy { it.id }

    /**
     * Throws NoSuchElementException for an id that has no entry in specs.
     */
    fun spec(id: ControlId): ControlSpec = byId.getValue(id)

    /** Texture strength from the strength curve/value keys, else from the pattern or plain strength keys. */
    fun readTextureStrength(xml: String): Double? = when {
        // Either key means the strength lives in the strength curve or value form, read with a 1.0
        // offset. The pattern and StrengthValue leaves are used only when neither key exists.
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
        set = { p, v -> set(p, b(v)) },
        read = { x -> KppSensors.isChecked(x, "Mirror") && KppXml.getBool(x, ownKey, false) },
        write = { x, v, _ ->
            val on = b(v)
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
     * The same curve string fills curve, customCurve, forwardCurve and backwardCurve.
     */
    private fun drawingAngleSensor(curve: String): String = Radroid.buildSensorWithLength(
        "<sensor name=\"rotation\" enabled=\"true\"><curve>$curve</curve><params>" +
            "<param name=\"sensorType\">2</param><param name=\"sensorEnabled\">true</param>" +
            "<param name=\"sensorId\">drawingangle</param><param name=\"customCurve\">$curve</param>" +
            "<param name=\"customCurveActive\">false</param><param name=\"length\">1.0</param>" +
            "<param name=\"isAdditive\">false</param><param name=\"fuzzy\">0.0</param>" +
            "<param name=\"curveMode\">0</param><param name=\"useSameCurve\">false</param>" +
            "<param name=\"disableDistanceCurve\">true</param>" +
            "<param name=\"forwardCurve\">$curve</param><param name=\"backwardCurve\">$curve</param>" +
            "<param name=\"forwardCurveMode\">2</param><param name=\"backwardCurveMode\">2</param>" +
            "</params></sensor>",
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
