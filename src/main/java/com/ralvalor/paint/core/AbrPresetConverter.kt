/*
 * Turns one parsed ABR brush preset into this app's BrushParams plus a KPP binary, and separately
 * dumps the preset's raw fields to JSON. convert reads the preset's tilt, jitter, follow-direction
 * and scatter settings twice: once to pick a sensor name per channel and once to build matching
 * curve XML. Both results feed a single BrushParams. That BrushParams, the candidate name, a
 * preview PNG of the matched tip and a diameter-to-tip scale then go to KppHelper.updateKppBytes.
 * abrParamsJson does not depend on convert and only mirrors AbrPresetInfo fields, including the
 * nested dual brush, texture and colour dynamics.
 */
package com.ralvalor.paint.core

import org.json.JSONException
import org.json.JSONObject

object AbrPresetConverter {

    const val CONVERTER_VERSION = 1

    /**
     * Result of convert, returning the tipScale that was also passed to KppHelper so callers need
     * not recompute it.
     */
    data class Converted(
        val bp: BrushParams,
        // KPP 文件 binary
        val kppBytes: ByteArray,
        // diameter 与 tip 最大边长的比例；无法计算时为 null
        val tipScale: Double?,
    )

    /**
     * 把单个 AbrPresetInfo 转成 BrushParams + KPP binary。
     * - packBaseName: 笔刷包名称，写入 description。
     * - tipUuidToFileName: tip UUID → 文件名 的映射，用于查找 dual brush 的 tip。
     */
    fun convert(
        preset: AbrParser.AbrPresetInfo,
        candidateName: String,
        matchedTip: AbrParser.AbrDecodedTip?,
        matchedTipFileName: String,
        tipUuidToFileName: Map<String, String>,
        packBaseName: String
    ): Converted {
        /**
         * Preview PNG of the matched tip at the preset's diameter and roundness, with matchedTip
         * possibly null; it is used only as the first argument to KppHelper.updateKppBytes below.
         */
        val ro = AbrParser.encodePreviewPng(matchedTip, preset.diameter, preset.roundness)
        /**
         * Sensor choice per channel: tilt wins, otherwise a jitter above 0.05 selects fuzzy,
         * otherwise pressure. For example, tiltSize false with sizeJitter 0.03 gives pressure, and
         * with 0.2 gives fuzzy.
         */
        val sizeMode    = if (preset.tiltSize)    "declination" else if (preset.sizeJitter    > 0.05) "fuzzy" else "pressure"
        val opacityMode = if (preset.tiltOpacity) "declination" else if (preset.opacityJitter > 0.05) "fuzzy" else "pressure"
        val flowMode    = if (preset.tiltFlow)    "declination" else if (preset.flowJitter    > 0.05) "fuzzy" else "pressure"
        /**
         * Rotation has no pressure option: follow-direction beats tilt, tilt beats a jitter above
         * 0.05, and with none of them set it still falls back to drawingangle.
         */
        val rotMode     = when {
            preset.followDirection -> "drawingangle"
            preset.tiltAngle       -> "ascension"
            preset.angleJitter > 0.05 -> "fuzzy"
            else                   -> "drawingangle"
        }
        /**
         * Curve XML keyed by channel, built with the same precedence and thresholds as the sensor
         * names above, so each entry's id matches the chosen sensor; channels whose sensor fell
         * back to pressure get no entry.
         */
        val curves = mutableMapOf<String, String>()
        if (preset.tiltSize) curves["Size"] = "<!DOCTYPE params><params id=\"declination\"><curve>0,0;1,1;</curve></params>"
        else if (preset.sizeJitter > 0.05) curves["Size"] = "<!DOCTYPE params><params id=\"fuzzy\"><curve>0,0;1,1;</curve></params>"
        if (preset.tiltOpacity) curves["Opacity"] = "<!DOCTYPE params><params id=\"declination\"><curve>0,0;1,1;</curve></params>"
        else if (preset.opacityJitter > 0.05) curves["Opacity"] = "<!DOCTYPE params><params id=\"fuzzy\"><curve>0,0;1,1;</curve></params>"
        if (preset.tiltFlow) curves["Flow"] = "<!DOCTYPE params><params id=\"declination\"><curve>0,0;1,1;</curve></params>"
        else if (preset.flowJitter > 0.05) curves["Flow"] = "<!DOCTYPE params><params id=\"fuzzy\"><curve>0,0;1,1;</curve></params>"
        /**
         * Only the follow-direction rotation curve carries fan-corner and angle-offset attributes,
         * and the drawingangle fallback used when nothing is set adds no Rotation curve.
         */
        if (preset.followDirection)                       curves["Rotation"] = "<!DOCTYPE params><params fanCornersStep=\"30\" fanCornersEnabled=\"0\" angleOffset=\"0\" id=\"drawingangle\"><curve>0,0;1,1;</curve></params>"
        else if (preset.tiltAngle)                         curves["Rotation"] = "<!DOCTYPE params><params id=\"ascension\"><curve>0,0;1,1;</curve></params>"
        else if (preset.angleJitter > 0.05)                curves["Rotation"] = "<!DOCTYPE params><params id=\"fuzzy\"><curve>0,0;1,1;</curve></params>"
        /**
         * Scatter uses a lower threshold than the jitters: any scatter above 0.001 adds a fuzzy
         * curve, while scatterSensor is set to fuzzy in BrushParams regardless.
         */
        if (preset.scatter > 0.001)                       curves["Scatter"]  = "<!DOCTYPE params><params id=\"fuzzy\"><curve>0,0;1,1;</curve></params>"

        /**
         * Opacity and flow are fixed at 1.0, and the dynamics travel through sensors, curves and
         * 0/1 pressure amounts, which also count tilt. dynamicsCustomized tests jitters against
         * 0.001, so a jitter of 0.01 marks dynamics customized while its sensor stays pressure.
         * maskingSizeRatio is the dual diameter over the preset diameter, clamped to 0.05..5.0: 50
         * over 100 gives 0.5, 1000 over 100 gives 5.0, and a zero preset diameter gives 1.0.
         * maskingTipAsset is empty when the dual tip UUID is absent or not in tipUuidToFileName.
         */
        val bp = BrushParams(
            opacity = 1.0, flow = 1.0, spacing = preset.spacing,
            angle = preset.angle, scatter = preset.scatter,
            ratio = preset.roundness,
            compositeOp = preset.compositeOp,
            randomFlipX = preset.flipX, randomFlipY = preset.flipY, followDirection = preset.followDirection,
            size = preset.diameter,
            dynamicOptions = curves,
            textureEnabled = preset.texture != null,
            textureScale = preset.texture?.scale ?: 1.0,
            textureStrength = preset.texture?.depth ?: 0.5,
            textureMode = preset.texture?.mode ?: "multiply",
            texturePattern = preset.texture?.patternName ?: "",
            hueJitter = preset.colorDynamics?.hueJitter ?: 0.0,
            satJitter = preset.colorDynamics?.satJitter ?: 0.0,
            valJitter = preset.colorDynamics?.valJitter ?: 0.0,
            secondaryMix = preset.colorDynamics?.secondaryMix ?: 0.0,
            author = "外部创作者 (ABR)",
            isAuthorLocked = true,
            description = "导入自 Photoshop ABR 笔刷包: $packBaseName",
            isCustomized = true,
            dynamicsCustomized = (preset.pressureSize || preset.pressureOpacity || preset.pressureFlow || preset.tiltSize || preset.tiltOpacity || preset.tiltFlow || preset.tiltAngle ||
                preset.scatter > 0.001 || preset.followDirection || preset.flipX || preset.flipY ||
                preset.sizeJitter > 0.001 || preset.angleJitter > 0.001 ||
                preset.opacityJitter > 0.001 || preset.flowJitter > 0.001 || curves.isNotEmpty() || preset.dualBrush != null ||
                preset.texture != null || preset.colorDynamics != null),
            smudgeCustomized = false,
            pressureOpacity = if (preset.pressureOpacity || preset.tiltOpacity) 1.0 else 0.0,
            pressureFlow = if (preset.pressureFlow || preset.tiltFlow) 1.0 else 0.0,
            pressureSize = if (preset.pressureSize || preset.tiltSize) 1.0 else 0.0,
            pressureEnabled = preset.pressureSize || preset.pressureOpacity || preset.pressureFlow || preset.tiltSize || preset.tiltOpacity || preset.tiltFlow || preset.tiltAngle,
            tipAsset = matchedTipFileName,
            paintOpId = "paintbrush",
            airbrush = preset.airbrush,
            jitterAngle = preset.angleJitter,
            jitterSize = preset.sizeJitter,
            maskingEnabled = preset.dualBrush != null,
            maskingCompositeOp = preset.dualBrush?.compositeOp ?: "multiply",
            maskingSizeRatio = preset.dualBrush?.let { if (preset.diameter > 0) (it.diameter / preset.diameter).coerceIn(0.05, 5.0) else 1.0 } ?: 1.0,
            maskingSpacing = preset.dualBrush?.spacing ?: 0.1,
            maskingTipAsset = preset.dualBrush?.tipUuid?.let { tipUuidToFileName[it] } ?: "",
            rotationSensor = rotMode,
            scatterSensor = "fuzzy",
            opacitySensor = opacityMode,
            sizeSensor = sizeMode,
            flowSensor = flowMode
        )

        /**
         * Diameter over the tip's longer side, clamped to 0.01..8.0: diameter 120 on a 60×40 tip
         * gives 2.0, and 1000 on a 50-pixel tip gives 20, clamped to 8.0. It is null with no tip,
         * a non-positive diameter or a zero-sized tip.
         */
        val tipScale = if (matchedTip != null && preset.diameter > 0 && (matchedTip.width > 0 && matchedTip.height > 0))
            (preset.diameter / maxOf(matchedTip.width, matchedTip.height)).coerceIn(0.01, 8.0) else null

        /**
         * The same tipScale goes into the KPP bytes and into the returned Converted.
         */
        val kppBytes = KppHelper.updateKppBytes(ro, candidateName, bp, tipScale)
        return Converted(bp, kppBytes, tipScale)
    }

    /**
     * 把 ABR preset 的原始参数序列化为 JSON。
     */
    @Throws(JSONException::class)
    fun abrParamsJson(p: AbrParser.AbrPresetInfo): JSONObject {
        // Every top-level scalar is written unconditionally; a missing tipUuid is stored as
        // JSONObject.NULL so the key stays present instead of being omitted.
        val json = JSONObject()
            .put("name", p.name)
            .put("tipUuid", p.tipUuid ?: JSONObject.NULL)
            .put("tipIndex", p.tipIndex)
            .put("diameter", p.diameter)
            .put("spacing", p.spacing)
            .put("angle", p.angle)
            .put("roundness", p.roundness)
            .put("hardness", p.hardness)
            .put("scatter", p.scatter)
            .put("pressureSize", p.pressureSize)
            .put("pressureOpacity", p.pressureOpacity)
            .put("pressureFlow", p.pressureFlow)
            .put("tiltSize", p.tiltSize)
            .put("tiltOpacity", p.tiltOpacity)
            .put("tiltFlow", p.tiltFlow)
            .put("tiltAngle", p.tiltAngle)
            .put("sizeJitter", p.sizeJitter)
            .put("angleJitter", p.angleJitter)
            .put("roundnessJitter", p.roundnessJitter)
            .put("opacityJitter", p.opacityJitter)
            .put("flowJitter", p.flowJitter)
            .put("minDiameterRatio", p.minDiameterRatio)
            .put("minRoundness", p.minRoundness)
            .put("followDirection", p.followDirection)
            .put("flipX", p.flipX)
            .put("flipY", p.flipY)
            .put("isComputed", p.isComputed)
            .put("airbrush", p.airbrush)
            .put("compositeOp", p.compositeOp)
        // The dual brush, texture and colour dynamics objects are added only when present, so for
        // presets without them the keys are absent rather than null.
        p.dualBrush?.let { dual ->
            json.put(
                "dualBrush",
                JSONObject()
                    .put("tipUuid", dual.tipUuid ?: JSONObject.NULL)
                    .put("diameter", dual.diameter)
                    .put("spacing", dual.spacing)
                    .put("scatter", dual.scatter)
                    .put("compositeOp", dual.compositeOp)
                    .put("flipX", dual.flipX)
                    .put("flipY", dual.flipY)
            )
        }
        p.texture?.let { texture ->
            json.put(
                "texture",
                JSONObject()
                    .put("patternName", texture.patternName)
                    .put("patternUuid", texture.patternUuid)
                    .put("scale", texture.scale)
                    .put("depth", texture.depth)
                    .put("mode", texture.mode)
                    .put("invert", texture.invert)
            )
        }
        p.colorDynamics?.let { colorDynamics ->
            json.put(
                "colorDynamics",
                JSONObject()
                    .put("hueJitter", colorDynamics.hueJitter)
                    .put("satJitter", colorDynamics.satJitter)
                    .put("valJitter", colorDynamics.valJitter)
                    .put("secondaryMix", colorDynamics.secondaryMix)
            )
        }
        return json
    }
}
