/*
 * Converts BrushParams to and from a JSON object that uses one short key per field, so both
 * directions must stay paired. A key renamed in encode is lost on decode, which then falls back to
 * its default. decode reads every top-level key with a fallback except the name, and it applies
 * repair rules on the way in: some always, and some only when the matching Heal flag is set.
 * encode writes values unchanged, so a repaired brush that is written back keeps the repaired
 * values.
 */
package com.ralvalor.paint.core

import org.json.JSONObject

object LegacyBrushParamsCodec {

    /**
     * Each flag chooses a group of stored values that decode replaces with fixed values. All flags
     * default to false, so Heal() keeps the stored values apart from the rules decode always
     * applies.
     */
    data class Heal(
        val softness: Boolean = false,
        val fade: Boolean = false,
        val jitter: Boolean = false,
        val spacing: Boolean = false,
        val scatter: Boolean = false,
    )

    /**
     * Always writes "cus", so the author-based customization guess in decode applies only to
     * objects that lack that key. org.json's put rejects NaN and infinite doubles with a
     * JSONException, so such a value in any numeric field makes encode throw.
     */
    fun encode(name: String, p: BrushParams): JSONObject = JSONObject().apply {
        put("n", name)
        put("s", p.size); put("o", p.opacity); put("f", p.flow); put("sp", p.spacing)
        put("ang", p.angle); put("sc", p.scatter); put("fa", p.fade); put("so", p.softness)
        put("ra", p.ratio); put("sh", p.sharpness); put("ro", p.rotation); put("cop", p.compositeOp)
        put("aa", p.antiAliasing); put("ts", p.tipShape); put("rfx", p.randomFlipX)
        put("rfy", p.randomFlipY); put("fd", p.followDirection); put("sl", p.streamline); put("tp", p.taper)
        put("te", p.textureEnabled); put("tscl", p.textureScale); put("tstr", p.textureStrength)
        put("tm", p.textureMode); put("txp", p.texturePattern)
        put("hj", p.hueJitter); put("sj", p.satJitter); put("vj", p.valJitter)
        put("sm", p.secondaryMix); put("pcm", p.pressureColorMix)
        put("pe", p.pressureEnabled); put("ps", p.pressureSize); put("po", p.pressureOpacity)
        put("pf", p.pressureFlow); put("ss", p.speedSize); put("pc", p.pressureCurve)
        put("mins", p.minSizeLimit); put("maxs", p.maxSizeLimit)
        put("ta", p.tipAsset); put("poid", p.paintOpId)
        put("ab", p.airbrush); put("abr", p.airbrushRate); put("smr", p.smudgeRate); put("sml", p.smudgeLength)
        put("spk", p.spikes); put("ja", p.jitterAngle); put("js", p.jitterSize)
        put("aut", p.author); put("autl", p.isAuthorLocked); put("desc", p.description); put("ver", p.version)
        put("cus", p.isCustomized); put("dc", p.dynamicsCustomized); put("scus", p.smudgeCustomized); put("spc", p.spacingCustomized)
        put("m_en", p.maskingEnabled); put("m_op", p.maskingCompositeOp); put("m_sr", p.maskingSizeRatio)
        put("m_sp", p.maskingSpacing); put("m_ta", p.maskingTipAsset); put("m_ts", p.maskingTipShape)
        put("m_fa", p.maskingFade); put("m_so", p.maskingSoftness)
        put("r_se", p.rotationSensor); put("sc_se", p.scatterSensor); put("sz_se", p.sizeSensor)
        put("op_se", p.opacitySensor); put("fl_se", p.flowSensor)
        put("cr", p.colorRate)
        put("smm", p.smudgeMode)
        /**
         * An empty map writes no key. decode turns both a missing key and an empty object into an
         * empty map, so the round trip gives the same result either way.
         */
        if (p.dynamicOptions.isNotEmpty()) {
            val dynOpts = JSONObject()
            p.dynamicOptions.forEach { (k, v) -> dynOpts.put(k, v) }
            put("dyn_opt", dynOpts)
        }
    }

    fun decode(o: JSONObject, heal: Heal = Heal()): BrushParams {
        // getString throws a JSONException when "n" is missing, so a nameless object fails to
        // decode. The name decides eraser status: a prefix of a)_ or the word Eraser anywhere in
        // any case qualifies. For example, "Soft eraser" keeps "erase", while "Soft Round" with
        // cop "erase" gets "normal".
        val name = o.getString("n")
        // Only eraser brushes may keep the "erase" composite op.
        val isEraser = name.startsWith("a)_") || name.contains("Eraser", ignoreCase = true)
        val copRaw = o.optString("cop", "normal")
        // With heal.fade or heal.softness set, fade or softness becomes 1.0 whatever is stored.
        // heal.jitter sets the hue, saturation and value jitters to 0.0.
        val spacing0 = o.optDouble("sp", 0.1)
        val scatter0 = o.optDouble("sc", 0.0)
        val dc0 = o.optBoolean("dc", false)
        // Stored spacing survives only when "spc" is true and heal.spacing is off; otherwise it
        // becomes 0.1 and spacingCustomized is false. For example, sp 0.25 with spc true gives
        // 0.25, and with spc absent gives 0.1. Stored scatter needs "dc" true, heal.scatter off
        // and a value below 2.0, so sc 2.5 becomes 0.0 even with dc true, while dynamicsCustomized
        // still keeps the stored dc.
        val spc0 = o.optBoolean("spc", false)
        // Further load-time rules: airbrushRate below 5.0 becomes 30.0, and heal.jitter also
        // zeroes secondaryMix. When "cus" is absent, isCustomized is inferred from the author. It
        // is false for the fixed shared-author string, and for "RalvalorPaint" at size 20.0. A
        // missing "aut" compares as empty, so it counts as customized even though author defaults
        // to "RalvalorPaint".
        return BrushParams(
            size = o.optDouble("s", 20.0),
            opacity = o.optDouble("o", 1.0),
            flow = o.optDouble("f", 1.0),
            spacing = if (spc0 && !heal.spacing) spacing0 else 0.1,
            angle = o.optDouble("ang", 0.0),
            scatter = if (dc0 && !heal.scatter && !(scatter0 >= 2.0)) scatter0 else 0.0,
            fade = if (heal.fade) 1.0 else o.optDouble("fa", 1.0),
            softness = if (heal.softness) 1.0 else o.optDouble("so", 1.0),
            ratio = o.optDouble("ra", 1.0),
            sharpness = o.optDouble("sh", 0.0),
            rotation = o.optDouble("ro", 0.0),
            compositeOp = if (isEraser || copRaw != "erase") copRaw else "normal",
            antiAliasing = o.optInt("aa", 1),
            tipShape = o.optInt("ts", 0),
            randomFlipX = o.optBoolean("rfx", false),
            randomFlipY = o.optBoolean("rfy", false),
            followDirection = o.optBoolean("fd", false),
            streamline = o.optDouble("sl", 0.0),
            taper = o.optDouble("tp", 0.0),
            textureEnabled = o.optBoolean("te", false),
            textureScale = o.optDouble("tscl", 1.0),
            textureStrength = o.optDouble("tstr", 0.5),
            textureMode = o.optString("tm", "multiply"),
            texturePattern = o.optString("txp", ""),
            hueJitter = if (heal.jitter) 0.0 else o.optDouble("hj", 0.0),
            satJitter = if (heal.jitter) 0.0 else o.optDouble("sj", 0.0),
            valJitter = if (heal.jitter) 0.0 else o.optDouble("vj", 0.0),
            secondaryMix = if (heal.jitter) 0.0 else o.optDouble("sm", 0.0),
            pressureColorMix = o.optBoolean("pcm", false),
            pressureEnabled = o.optBoolean("pe", true),
            pressureSize = o.optDouble("ps", 1.0),
            pressureOpacity = o.optDouble("po", 1.0),
            pressureFlow = o.optDouble("pf", 1.0),
            speedSize = o.optDouble("ss", 0.0),
            pressureCurve = o.optInt("pc", 0),
            minSizeLimit = o.optDouble("mins", 1.0),
            maxSizeLimit = o.optDouble("maxs", 500.0),
            tipAsset = o.optString("ta", ""),
            paintOpId = o.optString("poid", "defaultpaintop"),
            airbrush = o.optBoolean("ab", false),
            airbrushRate = if (o.optDouble("abr", 30.0) < 5.0) 30.0 else o.optDouble("abr", 30.0),
            smudgeRate = o.optDouble("smr", 0.5),
            smudgeLength = o.optDouble("sml", 0.5),
            spikes = o.optInt("spk", 2),
            jitterAngle = o.optDouble("ja", 0.0),
            jitterSize = o.optDouble("js", 0.0),
            author = o.optString("aut", "RalvalorPaint"),
            isAuthorLocked = o.optBoolean("autl", false),
            description = o.optString("desc", ""),
            version = o.optString("ver", "1.0"),
            isCustomized = if (o.has("cus")) o.optBoolean("cus", false)
                else !(o.optString("aut", "") == "\u5916\u90e8\u521b\u4f5c\u8005 (\u5206\u4eab)" || (o.optString("aut", "") == "RalvalorPaint" && o.optDouble("s", 20.0) == 20.0)),
            dynamicsCustomized = o.optBoolean("dc", false),
            smudgeCustomized = o.optBoolean("scus", false),
            spacingCustomized = if (heal.spacing) false else spc0,
            maskingEnabled = o.optBoolean("m_en", false),
            maskingCompositeOp = o.optString("m_op", "multiply"),
            maskingSizeRatio = o.optDouble("m_sr", 1.0),
            maskingSpacing = o.optDouble("m_sp", 0.1),
            maskingTipAsset = o.optString("m_ta", ""),
            maskingTipShape = o.optInt("m_ts", 0),
            maskingFade = o.optDouble("m_fa", 0.0),
            maskingSoftness = o.optDouble("m_so", 1.0),
            rotationSensor = o.optString("r_se", "drawingangle"),
            scatterSensor = o.optString("sc_se", "fuzzy"),
            sizeSensor = o.optString("sz_se", "pressure"),
            opacitySensor = o.optString("op_se", "pressure"),
            flowSensor = o.optString("fl_se", "pressure"),
            colorRate = o.optDouble("cr", 0.5),
            smudgeMode = o.optInt("smm", 0),
            dynamicOptions = o.optJSONObject("dyn_opt")?.let { obj ->
                val opts = mutableMapOf<String, String>()
                // Copies every entry of "dyn_opt" into a new map using getString, in the order the
                // keys iterate. A missing or non-object "dyn_opt" gives an empty map.
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    opts[key] = obj.getString(key)
                }
                opts
            } ?: mapOf(),
        )
    }
}
