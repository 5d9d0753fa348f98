/*
 * Rebuilds an AbrParser preset record from a JSON object, giving every absent key a fixed default
 * so that partial JSON still decodes. The three nested groups (dual brush, texture and color
 * dynamics) are built only when their sub-object is present, and otherwise stay null. Tip
 * identifiers go through a helper that turns empty or "null" text into a real null.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.AbrParser

import org.json.JSONObject

object AbrParamsDecoder {

    fun decode(o: JSONObject): AbrParser.AbrPresetInfo {
        // optJSONObject yields null when the key is missing or not an object, so the let below is
        // skipped and dualBrush stays null.
        val dualObj = o.optJSONObject("dualBrush")
        val dual = dualObj?.let { d ->
            AbrParser.AbrDualBrushInfo(
                tipUuid = d.optNullableString("tipUuid"),
                diameter = d.optDouble("diameter", 30.0),
                spacing = d.optDouble("spacing", 0.25),
                scatter = d.optDouble("scatter", 0.0),
                compositeOp = d.optString("compositeOp", "multiply"),
                flipX = d.optBoolean("flipX", false),
                flipY = d.optBoolean("flipY", false),
            )
        }

        // Pattern name and uuid default to empty strings here rather than null, unlike the tip
        // uuids.
        val texObj = o.optJSONObject("texture")
        val texture = texObj?.let { t ->
            AbrParser.AbrTextureInfo(
                patternName = t.optString("patternName", ""),
                patternUuid = t.optString("patternUuid", ""),
                scale = t.optDouble("scale", 1.0),
                depth = t.optDouble("depth", 0.5),
                mode = t.optString("mode", "multiply"),
                invert = t.optBoolean("invert", false),
            )
        }

        // A present but empty object still produces a record, with all four jitter values at 0.0.
        val colorObj = o.optJSONObject("colorDynamics")
        val colorDynamics = colorObj?.let { c ->
            AbrParser.AbrColorDynamicsInfo(
                hueJitter = c.optDouble("hueJitter", 0.0),
                satJitter = c.optDouble("satJitter", 0.0),
                valJitter = c.optDouble("valJitter", 0.0),
                secondaryMix = c.optDouble("secondaryMix", 0.0),
            )
        }

        // A missing tipIndex becomes -1. The top-level compositeOp defaults to "normal", while the
        // nested dual-brush and texture blocks default to "multiply".
        return AbrParser.AbrPresetInfo(
            name = o.optString("name", ""),
            tipUuid = o.optNullableString("tipUuid"),
            tipIndex = o.optInt("tipIndex", -1),
            diameter = o.optDouble("diameter", 30.0),
            spacing = o.optDouble("spacing", 0.25),
            angle = o.optDouble("angle", 0.0),
            roundness = o.optDouble("roundness", 1.0),
            hardness = o.optDouble("hardness", 1.0),
            scatter = o.optDouble("scatter", 0.0),
            pressureSize = o.optBoolean("pressureSize", false),
            pressureOpacity = o.optBoolean("pressureOpacity", false),
            pressureFlow = o.optBoolean("pressureFlow", false),
            tiltSize = o.optBoolean("tiltSize", false),
            tiltOpacity = o.optBoolean("tiltOpacity", false),
            tiltFlow = o.optBoolean("tiltFlow", false),
            tiltAngle = o.optBoolean("tiltAngle", false),
            sizeJitter = o.optDouble("sizeJitter", 0.0),
            angleJitter = o.optDouble("angleJitter", 0.0),
            roundnessJitter = o.optDouble("roundnessJitter", 0.0),
            opacityJitter = o.optDouble("opacityJitter", 0.0),
            flowJitter = o.optDouble("flowJitter", 0.0),
            minDiameterRatio = o.optDouble("minDiameterRatio", 0.0),
            minRoundness = o.optDouble("minRoundness", 0.0),
            followDirection = o.optBoolean("followDirection", false),
            flipX = o.optBoolean("flipX", false),
            flipY = o.optBoolean("flipY", false),
            isComputed = o.optBoolean("isComputed", false),
            airbrush = o.optBoolean("airbrush", false),
            compositeOp = o.optString("compositeOp", "normal"),
            dualBrush = dual,
            texture = texture,
            colorDynamics = colorDynamics,
        )
    }

    /**
     * A JSON null value reads back from optString as the text "null", so {"tipUuid": null}, an
     * empty string and a missing key all map to null.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        val value = optString(key, "")
        return value.takeUnless { it.isEmpty() || it == "null" }
    }
}
