package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import kotlin.collections.maxOrNull
import kotlin.collections.listOfNotNull
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.toDoubleOrNull
import kotlin.text.trim

object PresetPropertyMap {

    // diameter
    fun withDiameter(p: BrushParams, d: Double) = p.copy(size = d)

    // softness
    private fun softnessOf(it: BrushParams): Any = it.softness
    private fun withSoftness(p: BrushParams, v: Any) = p.copy(softness = d(v))
    // Sensor "Softness" strength, kept within 0.1–1.0.
    private fun readSoftness(x: String): Any? =
        KppSensors.readStrength(x, "Softness", 1.0).coerceIn(0.1, 1.0)
    private fun writeSoftness(x: String, v: Any, params: BrushParams): String {
        val coerceIn = d(v).coerceIn(0.1, 1.0)
        // The flag is true when the value is below 1.0 or a Softness curve is already active. The
        // 0.999999 cutoff means values within 1e-6 of 1.0 count as 1.0, so a plain 1.0 with no
        // curve passes false.
        return KppSensors.writeStrength(x, "Softness", coerceIn, coerceIn < 0.999999 || curveActive(x, "Softness"))
    }
    /**
     * Uses the same 0.1–1.0 range as writeSoftness, so the stored value matches what gets written.
     */
    private fun softnessValue(v: Any): Any = d(v).coerceIn(0.1, 1.0)

    // sharpness
    fun sharpnessOf(it: BrushParams) = it.sharpness
    fun withSharpness(p: BrushParams, d: Double) = p.copy(sharpness = d)

    // ratio / fade / tip shape / spikes / antiAliasing / compositeOp
    private fun ratioOf(it: BrushParams): Any = it.ratio
    private fun withRatio(p: BrushParams, v: Any) = p.copy(ratio = d(v))
    // Ratio lives in the generator `ratio` attr when a maskGenerator exists; otherwise it's the
    // sensor "Ratio" strength.
    private fun readRatio(x: String): Any? = if (KppXml.hasMaskGenerator(x))
        (KppXml.maskGenAttr(x, "ratio")?.toDoubleOrNull() ?: 1.0)
    else KppSensors.readStrength(x, "Ratio", 1.0)
    /**
     * Writes to the same place readRatio reads from: the generator attr when a maskGenerator
     * exists, otherwise the sensor. Unlike softness, the value is not clamped.
     */
    private fun writeRatio(x: String, v: Any, params: BrushParams): String =
        if (KppXml.hasMaskGenerator(x)) KppXml.setMaskGenAttr(x, "ratio", f(d(v)))
        else KppSensors.writeStrength(x, "Ratio", d(v), d(v) < 0.999999 || curveActive(x, "Ratio"))

    private fun fadeOf(it: BrushParams): Any = it.fade
    private fun withFade(p: BrushParams, v: Any) = p.copy(fade = d(v))
    // Reads the larger of hfade and vfade; writes both to the same value.
    private fun readFade(x: String): Any? =
        listOfNotNull(KppXml.maskGenAttr(x, "hfade")?.toDoubleOrNull(),
            KppXml.maskGenAttr(x, "vfade")?.toDoubleOrNull()).maxOrNull()
    private fun writeFade(x: String, v: Any, params: BrushParams): String {
        val s = f(d(v).coerceIn(0.0, 1.0))
        // hfade is set first, and vfade is set on that result, so both end up with the same
        // string. For example, 1.4 is clamped and written as "1" to both.
        return KppXml.setMaskGenAttr(KppXml.setMaskGenAttr(x, "hfade", s), "vfade", s)
    }
    private fun fadeValue(v: Any): Any = d(v).coerceIn(0.0, 1.0)

    private fun tipShapeOf(it: BrushParams): Any = it.tipShape
    private fun withTipShape(p: BrushParams, v: Any) = p.copy(tipShape = i(v))
    // Tip shape "circle"/"rect" ↔ int (circle 0, rect 1); persisted as the generator `type` attr.
    private fun readTipType(x: String): Any? =
        KppXml.maskGenAttr(x, "type")?.let { if (it == "rect") 1 else 0 }
    private fun writeTipType(x: String, v: Any, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "type", if (i(v) == 1) "rect" else "circle")
    /**
     * Any value other than 1 maps to 0 (circle), which matches writeTipType; for example, 2
     * becomes 0.
     */
    private fun tipShapeValue(v: Any): Any = if (i(v) != 1) 0 else 1

    private fun spikesOf(it: BrushParams): Any = it.spikes
    private fun withSpikes(p: BrushParams, v: Any) = p.copy(spikes = i(v))
    // Generator `spikes` attr, at least 2.
    private fun readSpikes(x: String): Any? =
        KppXml.maskGenAttr(x, "spikes")?.toDoubleOrNull()?.toInt()
    /**
     * Counts below 2 are raised when written; for example, 0 is written as "2". readSpikes returns
     * the attr as it is, truncating "3.7" to 3.
     */
    private fun writeSpikes(x: String, v: Any, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "spikes", i(v).coerceAtLeast(2).toString())
    private fun spikesValue(v: Any): Any = i(v).coerceAtLeast(2)

    private fun antiAliasingOf(it: BrushParams): Any = it.antiAliasing
    private fun withAntiAliasing(p: BrushParams, v: Any) = p.copy(antiAliasing = i(v))
    // antialiasEdges attr "0"/"1" (or "true") ↔ 0/1.
    private fun readAntiAliasing(x: String): Any? =
        KppXml.maskGenAttr(x, "antialiasEdges")?.let { if (it.trim() == "1" || it.trim().equals("true", true)) 1 else 0 }
    /**
     * Any positive value writes "1"; zero and negative values write "0".
     */
    private fun writeAntiAliasing(x: String, v: Any, params: BrushParams): String =
        KppXml.setMaskGenAttr(x, "antialiasEdges", if (i(v) > 0) "1" else "0")
    private fun antiAliasingValue(v: Any): Any = if (i(v) > 0) 1 else 0

    private fun compositeOpOf(it: BrushParams): Any = it.compositeOp
    private fun withCompositeOp(p: BrushParams, v: Any) = p.copy(compositeOp = s(v))
    // CompositeOp attr (default "normal"); blank ids are not written.
    private fun readCompositeOp(it: String): Any? =
        KppXml.get(it, "CompositeOp")?.trim()?.takeIf { s -> s.isNotBlank() } ?: "normal"
    /**
     * A blank id returns x unchanged, so any existing CompositeOp stays. On read, a missing or
     * blank attr gives "normal".
     */
    private fun writeCompositeOp(x: String, v: Any, params: BrushParams): String =
        if (s(v).isBlank()) x else KppXml.set(x, "CompositeOp", s(v))

    // random flip / follow-direction / jitter-angle
    private fun randomFlipXOf(it: BrushParams) = it.randomFlipX
    private fun withRandomFlipX(p: BrushParams, z: Boolean) = p.copy(randomFlipX = z)
    private fun randomFlipYOf(it: BrushParams) = it.randomFlipY
    private fun withRandomFlipY(p: BrushParams, z: Boolean) = p.copy(randomFlipY = z)
    private fun followDirectionOf(it: BrushParams): Any = it.followDirection
    private fun withFollowDirection(p: BrushParams, v: Any) = p.copy(followDirection = b(v))
    // Rotation follows the stroke when the Rotation sensor is checked, uses its curve and maps
    // the `drawingangle` sensor.
    private fun readFollowDirection(x: String): Any =
        KppSensors.isChecked(x, "Rotation") && KppSensors.useCurve(x, "Rotation") &&
            "drawingangle" in KppSensors.sensorIds(KppSensors.sensorXml(x, "Rotation"))
    private fun applyFollowDirection(x: String, v: Any, params: BrushParams): String =
        writeFollowDirection(x, b(v))
    private fun jitterAngleOf(it: BrushParams) = it.jitterAngle
}
