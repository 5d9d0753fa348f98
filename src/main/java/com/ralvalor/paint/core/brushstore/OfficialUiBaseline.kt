package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import kotlin.math.max

/**
 * 官方预设“选中笔刷但未改动”的 UI 形态。
 */
object OfficialUiBaseline {

    /**
     * Builds the parameters shown for an unmodified preset from the engine's numeric array d, the
     * preset's parsed attributes and any saved parameters. Where both parsed attributes and array
     * entries supply a field, the parsed attribute wins. Array entries fill in next, and fixed
     * defaults cover the rest.
     */
    fun nonCustomized(
        d: DoubleArray,
        parsed: KppHelper.KppParsedAttributes,
        saved: BrushParams?,
        isBuiltIn: Boolean,
        effectiveCompOp: String,
        engineTipFilename: String,
        enginePaintOpId: String,
    ): BrushParams {
        // Each of these starts at the BrushParams default and keeps it when d has fewer than three
        // entries.
        val defaults = BrushParams()
        var size = defaults.size
        var opacity = defaults.opacity
        var flow = defaults.flow
        var spacing = defaults.spacing
        var airbrush = defaults.airbrush
        var airbrushRate = defaults.airbrushRate
        var smudgeRate = defaults.smudgeRate
        var smudgeLength = defaults.smudgeLength
        var colorRate = defaults.colorRate
        var smudgeMode = defaults.smudgeMode

        // Eight or more entries carry the full leading block, while three to seven carry only
        // size, opacity and flow.
        if (d.size >= 8) {
            // The saved size outranks the parsed paintOpSize, but either one is used only when the
            // engine size is not a finite value above 1.
            size = resolvePresetSize(d[0], saved?.size ?: parsed.paintOpSize)
            opacity = d[1].coerceIn(0.0, 1.0)
            flow = d[2].coerceIn(0.0, 1.0)
            // Clamping keeps spacing between 0.01 and 2.5, so 0.0 becomes 0.01 and 3.0 becomes
            // 2.5.
            spacing = d[3].coerceIn(0.01, 2.5)
            airbrush = d[4] > 0.5
            airbrushRate = d[5]
            smudgeRate = d[6]
            colorRate = d[7]
        } else if (d.size >= 3) {
            size = resolvePresetSize(d[0], saved?.size ?: parsed.paintOpSize)
            opacity = d[1].coerceIn(0.0, 1.0)
            flow = d[2].coerceIn(0.0, 1.0)
            // Short arrays carry no spacing entry, so a fixed 0.1 replaces the default.
            spacing = 0.1
        }

        // A value above 0.5 at index 17 turns on followDirection. Without a parsed rotation
        // sensor, it also selects the "drawingangle" sensor further down.
        val drawingAngleRotation = (d.getOrNull(17) ?: 0.0) > 0.5
        // The angle goes into the result unclamped, and a missing entry gives 0.
        val rawAngle = d.getOrNull(8) ?: 0.0
        // For example, 1.5 at index 9 becomes scatter 1.0, and 2.0 becomes 0.
        val rawSpacing = d.getOrNull(9) ?: 0.0
        // 引擎值 >= 2 视为无效，归零
        val resolvedSpacing = if (rawSpacing >= 2.0) 0.0 else rawSpacing.coerceIn(0.0, 1.0)

        // Pressure is always enabled, with curve index 0 and no speed scaling. maxSizeLimit is at
        // least 500 but rises to match a larger size, so size 800 gives 800. Built-in presets
        // always get the "Krita" author and a locked author field. Other presets keep their saved
        // metadata, or the fixed fallbacks when nothing was saved.
        return BrushParams(
            size = size,
            opacity = opacity,
            flow = flow,
            spacing = spacing,
            angle = rawAngle,
            scatter = resolvedSpacing,
            fade = parsed.fade ?: 1.0,
            softness = parsed.softness ?: 1.0,
            ratio = parsed.ratio ?: d.getOrNull(11) ?: 1.0,
            sharpness = d.getOrNull(12) ?: 0.0,
            compositeOp = effectiveCompOp,
            antiAliasing = parsed.antiAliasing
                ?: (if ((d.getOrNull(20) ?: 1.0) > 0.5) 1 else 0),
            tipShape = parsed.tipShape ?: 0,
            randomFlipX = (d.getOrNull(18) ?: 0.0) > 0.5,
            randomFlipY = (d.getOrNull(19) ?: 0.0) > 0.5,
            followDirection = drawingAngleRotation,
            hueJitter = parsed.hueJitter ?: 0.0,
            satJitter = parsed.satJitter ?: 0.0,
            valJitter = parsed.valJitter ?: 0.0,
            secondaryMix = parsed.secondaryMix ?: 0.0,
            textureEnabled = parsed.textureEnabled ?: false,
            textureScale = parsed.textureScale ?: 1.0,
            textureStrength = parsed.textureStrength ?: 0.5,
            textureMode = parsed.textureMode ?: "multiply",
            texturePattern = parsed.texturePattern.orEmpty(),
            pressureColorMix = false,
            pressureEnabled = true,
            pressureSize = parsed.pressureSize ?: d.getOrNull(14) ?: 1.0,
            pressureOpacity = parsed.pressureOpacity ?: d.getOrNull(15) ?: 0.0,
            pressureFlow = parsed.pressureFlow ?: d.getOrNull(16) ?: 0.0,
            speedSize = 0.0,
            pressureCurve = 0,
            minSizeLimit = 1.0,
            maxSizeLimit = max(500.0, size),
            tipAsset = when {
                // A non-blank engine tip filename beats the saved tipAsset, and a null saved tip
                // or no saved params gives an empty string.
                engineTipFilename.isNotBlank() -> engineTipFilename
                saved != null -> saved.tipAsset ?: ""
                else -> ""
            },
            paintOpId = enginePaintOpId,
            spikes = parsed.spikes ?: 2,
            jitterAngle = 0.0,
            jitterSize = 0.0,
            author = if (isBuiltIn) "Krita" else (saved?.author ?: "外部创作者 (分享)"),
            isAuthorLocked = if (isBuiltIn) true else (saved?.isAuthorLocked ?: true),
            description = saved?.description ?: "",
            version = saved?.version ?: "1.0",
            maskingEnabled = parsed.maskingEnabled ?: false,
            maskingCompositeOp = parsed.maskingCompositeOp ?: "multiply",
            maskingSizeRatio = parsed.maskingSizeRatio ?: 1.0,
            maskingSpacing = parsed.maskingSpacing ?: 0.1,
            maskingTipAsset = parsed.maskingTipAsset ?: "",
            maskingTipShape = 0,
            maskingFade = 0.0,
            maskingSoftness = 1.0,
            rotationSensor = parsed.rotationSensor
                ?: if (drawingAngleRotation) "drawingangle" else "",
            scatterSensor = parsed.scatterSensor ?: "fuzzy",
            sizeSensor = parsed.sizeSensor ?: "pressure",
            opacitySensor = parsed.opacitySensor ?: "pressure",
            flowSensor = parsed.flowSensor ?: "pressure",
        )
    }

    /** 引擎尺寸无效时回退到已保存或预设解析的尺寸；都不可用时用有限的引擎值，否则默认 20。 */
    private fun resolvePresetSize(engineSizeRaw: Double, savedSize: Double?): Double {
        // An engine size of exactly 1.0 is rejected too. For example, engine 0.5 with fallback 12
        // gives 12, engine 0.5 with no fallback gives 0.5, and NaN with no fallback gives 20.
        if (engineSizeRaw.isFinite() && engineSizeRaw > 1.0) return engineSizeRaw
        if (savedSize != null && savedSize.isFinite() && savedSize > 1.0) return savedSize
        return if (engineSizeRaw.isFinite()) engineSizeRaw else 20.0
    }
}
