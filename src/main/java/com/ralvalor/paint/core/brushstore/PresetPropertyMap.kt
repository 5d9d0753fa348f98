package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

/**
 * 控件 ⇄ 预设属性的唯一映射表：每个 [ControlId] 恰对应一条 [ControlSpec]，
 * 读写两侧共用。
 */
object PresetPropertyMap {

    const val TEXTURE_STRENGTH_OPTION = "Texture/Strength/"
    /**
     * The strength predicates below compare with "> TOL", so any value of 1e-6 or less fails them.
     * For example, 5e-7 fails and 2e-6 passes.
     */
    const val TOL = 1e-6

    private val CURVE_OWNS_VALUE: Set<String> = setOf("Size")
    /**
     * Holds the option names passed to mergedJitterSpec for JITTER_ANGLE and JITTER_SIZE.
     */
    private val MERGED_JITTER_OPTIONS: Set<String> = setOf("Size", "Rotation")

    // ── 适用条件 ──
    private val hasDef: (PresetContext) -> Boolean = { it.hasDef }
    private val hasGen: (PresetContext) -> Boolean = { it.hasGen }
    private val smudgeOnly: (PresetContext) -> Boolean = { it.isSmudge }
    private val always: (PresetContext) -> Boolean = { true }

    // ── 注册表 ──────────────────────────────────────────────────────────────

    private val specs: List<ControlSpec> = buildList {
        // ── 核心 ──
        add(ControlSpec(ControlId.SIZE,
            get = { it.size }, set = { p, v -> p.copy(size = v as Double) },
            codecRead = PresetPropertyMap::readSize,
            writeEnabled = always))
        // Opacity and Flow go through getProperty/setProperty keyed by name rather than a direct
        // field copy. Non-numeric text reads as null.
        add(ControlSpec(ControlId.OPACITY,
            get = { getProperty("Opacity", it) }, set = { p, v -> setProperty("Opacity", v, p) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = always))
        add(ControlSpec(ControlId.FLOW,
            get = { getProperty("Flow", it) }, set = { p, v -> setProperty("Flow", v, p) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = always))
        // 存储为角度，运行时为弧度
        add(ControlSpec(ControlId.ANGLE,
            get = { it.angle }, set = { p, v -> p.copy(angle = v as Double) },
            codecRead = { it.toDoubleOrNull()?.let { d -> Math.toRadians(d) } },
            codecWrite = { _, v, _ -> Math.toDegrees(v as Double).toString() },
            writeEnabled = { it.hasDef || it.hasGen }))
        // Unlike ANGLE, rotation is read and written with no unit change. ANGLE converts on read,
        // so a stored 90 becomes about 1.5708 radians, and converts back to degrees on write.
        add(ControlSpec(ControlId.ROTATION,
            get = { it.rotation }, set = { p, v -> p.copy(rotation = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = always))
        // A non-String value becomes null through as? String instead of throwing. codecWrite
        // writes null as an empty string, which reads back as "" rather than null.
        add(ControlSpec(ControlId.PAINTOP_ID,
            get = { it.paintopFamily }, set = { p, v -> p.copy(paintopFamily = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" }))
        add(ControlSpec(ControlId.TIP_ASSET,
            get = { it.assetRef }, set = { p, v -> p.copy(assetRef = v as? String) },
            codecRead = { it }, codecWrite = { _, v, _ -> v as? String ?: "" }))

        // ── 曲线 ──
        for (c in listOf(
            ControlId.CURVE_SIZE, ControlId.CURVE_OPACITY, ControlId.CURVE_FLOW,
            ControlId.CURVE_ROTATION, ControlId.CURVE_SCATTER, ControlId.CURVE_SOFTNESS,
            ControlId.CURVE_SPACING, ControlId.CURVE_SMUDGE_RATE, ControlId.CURVE_COLOR_RATE,
        )) add(curveSpec(c))

        // ── 笔形 ──
        add(ControlSpec(ControlId.SPACING,
            get = { it.spacing }, set = { p, v -> p.copy(spacing = v as Double) },
            codecRead = PresetPropertyMap::readSpacing,
            codecWrite = { _, v, _ -> ((v as Double) / 100.0).toString() },
            writeEnabled = hasDef))
        add(strengthSpec(ControlId.SCATTER, "Scatter", 0.0,
            { it.scatter },
            { p, v -> p.copy(scatter = v) },
            { it > TOL }))
        // Read only when the context reports hasSoftnessOption. The key is the slash path
        // "FadeCurve/Softness".
        add(ControlSpec(ControlId.SOFTNESS,
            get = { getProperty("FadeCurve/Softness", it) },
            set = { p, v -> setProperty("FadeCurve/Softness", v, p) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            readEnabled = { it.hasSoftnessOption }))
        add(strengthSpec(ControlId.SHARPNESS, "Sharpness", 0.0,
            { it.sharpness },
            { p, v -> p.copy(sharpness = v) },
            { it > TOL }))
        add(ControlSpec(ControlId.RATIO,
            get = { it.ratio }, set = { p, v -> p.copy(ratio = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        // FADE, TIP_SHAPE, SPIKES and ANTI_ALIASING share one gate. They are read only when
        // generatedTip is non-null and written only when the context has hasGen.
        add(ControlSpec(ControlId.FADE,
            get = { it.fade }, set = { p, v -> p.copy(fade = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = hasGen,
            readEnabled = { it.generatedTip != null }))
        add(ControlSpec(ControlId.TIP_SHAPE,
            get = { it.tipShape }, set = { p, v -> p.copy(tipShape = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" },
            writeEnabled = hasGen,
            readEnabled = { it.generatedTip != null }))
        // toIntOrNull rejects decimals, so "6.0" reads as null. set uses as Int and throws on any
        // other type.
        add(ControlSpec(ControlId.SPIKES,
            get = { it.spikes }, set = { p, v -> p.copy(spikes = v as Int) },
            codecRead = { it.toIntOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = hasGen,
            readEnabled = { it.generatedTip != null }))
        // toBooleanStrictOrNull accepts only the exact lowercase "true" or "false". Inputs such as
        // "True", "1" or "" read as null.
        add(ControlSpec(ControlId.ANTI_ALIASING,
            get = { it.antiAliasing }, set = { p, v -> p.copy(antiAliasing = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() },
            codecWrite = { _, v, _ -> v.toString() },
            writeEnabled = hasGen,
            readEnabled = { it.generatedTip != null }))
        add(ControlSpec(ControlId.COMPOSITE_OP,
            get = { it.compositeOp }, set = { p, v -> p.copy(compositeOp = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" }))
        // Both mirror specs take the same two keys in swapped order. Each one names its own key
        // first and the other key second.
        add(mirrorSpec(ControlId.RANDOM_FLIP_X, "HorizontalMirrorEnabled", "VerticalMirrorEnabled",
            { it.randomFlipX }, { p, v -> p.copy(randomFlipX = v) }))
        add(mirrorSpec(ControlId.RANDOM_FLIP_Y, "VerticalMirrorEnabled", "HorizontalMirrorEnabled",
            { it.randomFlipY }, { p, v -> p.copy(randomFlipY = v) }))
        add(ControlSpec(ControlId.FOLLOW_DIRECTION,
            get = { it.followDirection }, set = { p, v -> p.copy(followDirection = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        // Angle jitter uses the "Rotation" option name, not an angle name. "Rotation" and "Size"
        // here are the two names listed in MERGED_JITTER_OPTIONS.
        add(mergedJitterSpec(ControlId.JITTER_ANGLE, "Rotation",
            { it.angleJitter }, { p, v -> p.copy(angleJitter = v) }))
        add(mergedJitterSpec(ControlId.JITTER_SIZE, "Size",
            { it.sizeJitter }, { p, v -> p.copy(sizeJitter = v) }))

        // ── 纹理 ──
        add(ControlSpec(ControlId.TEXTURE_ENABLED,
            get = { it.textureEnabled }, set = { p, v -> p.copy(textureEnabled = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        add(ControlSpec(ControlId.TEXTURE_SCALE,
            get = { it.textureScale }, set = { p, v -> p.copy(textureScale = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        add(ControlSpec(ControlId.TEXTURE_STRENGTH,
            get = { it.textureStrength }, set = { p, v -> p.copy(textureStrength = v as Double) },
            codecRead = PresetPropertyMap::readTextureStrength,
            codecWrite = { _, v, _ -> v.toString() }))
        // Texture mode is read only while textureEnabled is true.
        add(ControlSpec(ControlId.TEXTURE_MODE,
            get = { it.textureMode }, set = { p, v -> p.copy(textureMode = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" },
            readEnabled = { it.textureEnabled }))
        add(ControlSpec(ControlId.TEXTURE_PATTERN,
            get = { it.texturePattern }, set = { p, v -> p.copy(texturePattern = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" }))

        // ── 颜色抖动 ──
        add(jitterSpec(ControlId.HUE_JITTER, "h", { it.hueJitter }, { p, v -> p.copy(hueJitter = v) }))
        add(jitterSpec(ControlId.SAT_JITTER, "s", { it.satJitter }, { p, v -> p.copy(satJitter = v) }))
        add(jitterSpec(ControlId.VAL_JITTER, "v", { it.valJitter }, { p, v -> p.copy(valJitter = v) }))

        // ── 混色 / 涂抹 ──
        add(strengthSpec(ControlId.MIX, "Mix", 0.0,
            { it.mix },
            { p, v -> p.copy(mix = v) },
            { it > TOL }))
        add(ControlSpec(ControlId.MIX_PRESSURE,
            get = { it.mixPressure }, set = { p, v -> p.copy(mixPressure = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        add(strengthSpec(ControlId.COLOR_RATE, "ColorRate", 0.0,
            { it.colorRate },
            { p, v -> p.copy(colorRate = v) },
            { it > TOL },
            smudgeOnly))
        // Smudge length is stored under the "SmudgeRate" option. Like COLOR_RATE, it takes
        // smudgeOnly as its extra condition.
        add(strengthSpec(ControlId.SMUDGE_LENGTH, "SmudgeRate", 0.0,
            { it.smudgeLength },
            { p, v -> p.copy(smudgeLength = v) },
            { it > TOL },
            smudgeOnly))
        // Written only for smudge presets, and read only when smudgeMode is already non-null.
        add(ControlSpec(ControlId.SMUDGE_MODE,
            get = { it.smudgeMode }, set = { p, v -> p.copy(smudgeMode = v as? String) },
            codecRead = { it },
            codecWrite = { _, v, _ -> v as? String ?: "" },
            writeEnabled = smudgeOnly,
            readEnabled = { it.smudgeMode != null }))
        add(ControlSpec(ControlId.AIRBRUSH,
            get = { it.airbrush }, set = { p, v -> p.copy(airbrush = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))
        add(ControlSpec(ControlId.AIRBRUSH_RATE,
            get = { it.airbrushRate }, set = { p, v -> p.copy(airbrushRate = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            codecWrite = { _, v, _ -> v.toString() }))

        // ── 遮罩（只读） ──
        add(ControlSpec(ControlId.MASKING_ENABLED,
            get = { it.maskingEnabled }, set = { p, v -> p.copy(maskingEnabled = v as Boolean) },
            codecRead = { it.toBooleanStrictOrNull() }))
        // None of the masking specs supply a codecWrite, which matches the read-only heading.
        add(ControlSpec(ControlId.MASKING_COMPOSITE_OP,
            get = { it.maskingCompositeOp }, set = { p, v -> p.copy(maskingCompositeOp = v as? String) },
            codecRead = { it }))
        add(ControlSpec(ControlId.MASKING_SIZE_RATIO,
            get = { it.maskingSizeRatio }, set = { p, v -> p.copy(maskingSizeRatio = v as Double) },
            codecRead = { it.toDoubleOrNull() }))
        add(ControlSpec(ControlId.MASKING_SPACING,
            get = { it.maskingSpacing }, set = { p, v -> p.copy(maskingSpacing = v as Double) },
            codecRead = { it.toDoubleOrNull() }))
        add(ControlSpec(ControlId.MASKING_TIP_ASSET,
            get = { it.maskingTipAsset }, set = { p, v -> p.copy(maskingTipAsset = v as? String) },
            codecRead = { it }))
        // Tip shape and fade are read only when maskingEnabled is true.
        add(ControlSpec(ControlId.MASKING_TIP_SHAPE,
            get = { it.maskingTipShape }, set = { p, v -> p.copy(maskingTipShape = v as? String) },
            codecRead = { it },
            readEnabled = { it.maskingEnabled }))
        add(ControlSpec(ControlId.MASKING_FADE,
            get = { it.maskingFade }, set = { p, v -> p.copy(maskingFade = v as Double) },
            codecRead = { it.toDoubleOrNull() },
            readEnabled = { it.maskingEnabled }))

        // ── 应用层设置 ──
        add(app(ControlId.MASKING_SOFTNESS, { it.maskingSoftness }, { p, v -> p.copy(maskingSoftness = v) }))
        add(app(ControlId.STREAMLINE, { it.streamline }, { p, v -> p.copy(streamline = v) }))
        add(app(ControlId.TAPER, { it.taper }, { p, v -> p.copy(taper = v) }))
        add(app(ControlId.SPEED_SIZE, { it.speedSize }, { p, v -> p.copy(speedSize = v) }))
        add(app(ControlId.MIN_SIZE_LIMIT, { it.minSizeLimit }, { p, v -> p.copy(minSizeLimit = v) }))
        add(app(ControlId.MAX_SIZE_LIMIT, { it.maxSizeLimit }, { p, v -> p.copy(maxSizeLimit = v) }))
        add(app(ControlId.PRESSURE_ENABLED, { it.pressureEnabled }, { p, v -> p.copy(pressureEnabled = v) }))
        add(app(ControlId.PRESSURE_CURVE, { it.pressureCurve }, { p, v -> p.copy(pressureCurve = v) }))
        add(app(ControlId.AUTHOR, { it.author }, { p, v -> p.copy(author = v) }))
        add(app(ControlId.AUTHOR_LOCKED, { it.authorLocked }, { p, v -> p.copy(authorLocked = v) }))
        add(app(ControlId.DESCRIPTION, { it.description }, { p, v -> p.copy(description = v) }))
        add(app(ControlId.VERSION, { it.version }, { p, v -> p.copy(version = v) }))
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
}
