package com.ralvalor.paint.core.brushstore

/**
 * Maps preset properties between BrushParams and the preset XML.
 */
object PresetPropertyMap {

    /**
     * Each entry pairs a BrushParams getter and copy-setter with optional preset XML read/write
     * hooks; entries with only getFinal/setFinal have no XML hooks here, and textureStrength is
     * write-only. Setting colorRate also sets wetness to the same value, so the two never differ
     * after this setter. Texture mode is written as an index clamped to 0..NAMES.size-1, and its
     * normalize accepts a mode name or an index. Smudge mode is clamped to 0..1 on write and
     * normalize, so 5 becomes 1. Reads fall back to defaults: a missing scale becomes 1.0, and a
     * blank pattern file name falls back to the pattern name, then to "". Pressure color mix reads
     * true only when the Mix sensor is checked, uses a curve and lists "pressure".
     */
    internal val specs = listOf(
        // ---- jitter / texture / color-mix / smudge ----
        KeySpec(
            getFinal = { it.jitterAmount }, setFinal = { p, v -> p.copy(jitterAmount = v) },
        ),
        KeySpec(
            getFinal = { it.jitterSize }, setFinal = { p, v -> p.copy(jitterSize = v) },
        ),
        KeySpec(
            getFinal = { it.textureEnabled }, setFinal = { p, v -> p.copy(textureEnabled = b(v)) },
            readXml = { KppXml.getBool(it, "Texture/Pattern/Enabled", false) },
            writeXml = { x, v, _ -> KppXml.set(x, "Texture/Pattern/Enabled", b(v).toString()) },
        ),
        KeySpec(
            getFinal = { it.textureScale }, setFinal = { p, v -> p.copy(textureScale = d(v)) },
            readXml = { KppXml.getDouble(it, "Texture/Pattern/Scale") ?: 1.0 },
            writeXml = { x, v, _ -> KppXml.set(x, "Texture/Pattern/Scale", f(d(v))) },
        ),
        KeySpec(
            getFinal = { it.textureStrength }, setFinal = { p, v -> p.copy(textureStrength = d(v)) },
            writeXml = { x, v, _ -> KppSensors.writeStrength(x, "Texture/Strength/", d(v), true) },
        ),
        KeySpec(
            getFinal = { TextureModes.toInt(it.textureMode) },
            setFinal = { p, v -> p.copy(textureMode = TextureModes.nameOf(i(v))) },
            readXml = { KppXml.getInt(it, "Texture/Pattern/TexturingMode") ?: 0 },
            writeXml = { x, v, _ ->
                KppXml.set(
                    x, "Texture/Pattern/TexturingMode",
                    i(v).coerceIn(0, TextureModes.NAMES.size - 1).toString()
                )
            },
            // accepts either a mode name or its index
            normalize = { v -> if (v is String) TextureModes.toInt(v) else i(v) },
        ),
        KeySpec(
            getFinal = { it.texturePattern }, setFinal = { p, v -> p.copy(texturePattern = s(v)) },
            // prefer the pattern file name, fall back to the pattern name
            readXml = { x ->
                KppXml.get(x, "Texture/Pattern/PatternFileName")?.takeUnless { it.isBlank() }
                    ?: KppXml.get(x, "Texture/Pattern/Name") ?: ""
            },
            writeXml = { x, v, _ -> writeTexturePattern(x, s(v)) },
        ),
        KeySpec(
            getFinal = { it.hueJitter }, setFinal = { p, v -> p.copy(hueJitter = v) },
        ),
        KeySpec(
            getFinal = { it.satJitter }, setFinal = { p, v -> p.copy(satJitter = v) },
        ),
        KeySpec(
            getFinal = { it.valJitter }, setFinal = { p, v -> p.copy(valJitter = v) },
        ),
        KeySpec(
            getFinal = { it.secondaryMix }, setFinal = { p, v -> p.copy(secondaryMix = v) },
        ),
        KeySpec(
            getFinal = { it.pressureColorMix },
            setFinal = { p, v -> p.copy(pressureColorMix = b(v)) },
            readXml = { x ->
                KppSensors.isChecked(x, "Mix") && KppSensors.useCurve(x, "Mix") &&
                    KppSensors.sensorIds(KppSensors.sensorXml(x, "Mix")).contains("pressure")
            },
            writeXml = { x, v, _ -> writeMixPressure(x, b(v)) },
        ),
        KeySpec(
            getFinal = { it.colorRate }, setFinal = { p, v -> val d = v; p.copy(colorRate = d, wetness = d) },
        ),
        KeySpec(
            getFinal = { it.smudgeLength }, setFinal = { p, v -> p.copy(smudgeLength = v) },
        ),
        KeySpec(
            getFinal = { it.smudgeMode }, setFinal = { p, v -> p.copy(smudgeMode = i(v)) },
            // a missing node reads as mode 0
            readXml = { KppXml.getInt(it, "SmudgeRateMode") ?: 0 },
            writeXml = { x, v, _ -> KppXml.set(x, "SmudgeRateMode", i(v).coerceIn(0, 1).toString()) },
            normalize = { v -> i(v).coerceIn(0, 1) },
        ),
        KeySpec(
            getFinal = { it.airbrush }, setFinal = { p, v -> p.copy(airbrush = b(v)) },
        ),
    )
}
