package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

object PresetPropertyMap {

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
            "${f(eff.spacing)}\" angle=\"${f(angle)}\" brushApplication=\"0\"/>"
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
        val sizeCoeff = KppXml.set(masterSize, "MaskingBrush/MasterSizeCoeff", f(p.maskingSizeRatio))
        val spacing = KppXml.set(sizeCoeff, "MaskingBrush/Preset/Spacing", f(p.maskingSpacing))
        // The masking size is derived from the master size. For example, size 40 with
        // maskingSizeRatio 0.5 gives 20, and the generator diameter below uses the same product.
        val withSize = KppXml.set(spacing, "MaskingBrush/Preset/paintopSize", f(p.size * p.maskingSizeRatio))
        // Fade is clamped to [0,1], and the one value feeds both hfade and vfade.
        val fade = p.maskingFade.coerceIn(0.0, 1.0)
        // Only 1 selects "rect"; every other value, including 0 and negatives, selects "circle".
        val shape = if (p.maskingTipShape == 1) "rect" else "circle"
        val generator = "<MaskGenerator diameter=\"${f(p.size * p.maskingSizeRatio)}\" hfade=\"${f(fade)}\" vfade=\"${f(fade)}\" " +
            "id=\"default\" spikes=\"2\" type=\"$shape\" ratio=\"1.0\" antialiasEdges=\"1\"/>"
        // A non-blank masking tip gives an image brush; otherwise an auto_brush is used. Both
        // embed the same MaskGenerator.
        val brushDef = if (p.maskingTipAsset.isNotBlank()) {
            // SVG tips are written as PNG brushes in the masking sub-preset
            val type = tipType(p.maskingTipAsset)
            "<Brush scale=\"1\" type=\"${if (type == "svg_brush") "png_brush" else type}\" useAutoSpacing=\"0\" BrushVersion=\"2\" " +
                "filename=\"${p.maskingTipAsset}\" spacing=\"${f(p.maskingSpacing)}\" angle=\"0.0\" brushApplication=\"0\"> $generator </Brush>"
        } else {
            "<Brush scale=\"1\" type=\"auto_brush\" BrushVersion=\"2\" spacing=\"${f(p.maskingSpacing)}\" angle=\"0.0\"> $generator </Brush>"
        }
        // The whole sub-preset brush definition is replaced last, after the individual
        // MaskingBrush values have been set.
        return KppXml.set(withSize, "MaskingBrush/Preset/brush_definition", brushDef)
    }

    /**
     * get and set leave the params untouched, so these specs only move values between XML and the
     * UI. They count as applicable only when a reader is supplied.
     */
    private fun control(id: ControlId, read: ((String) -> Any?)? = null, write: ((String, Any, BrushParams) -> String)? = null, never: Boolean = false) =
        ControlSpec(id, get = { null }, set = { p, _ -> p },
            read = read, write = write, applicable = { read != null }, transformXml = null)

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
            set: (BrushParams, Any) -> BrushParams) =
        ControlSpec(id, get, set, null, null, always, null)

    // Opacity in [0,1]. If the top-level OpacityValue is absent, preserve full opacity.
    val specs: List<ControlSpec> = listOf(
        // brush
        app(ControlId.Shape, { it.size }, { p, v -> p.copy(size = d(v)) }),
        // ── application ──────────────────────────────────────────────
        ControlSpec(ControlId.ShapeSize, { p -> p.opacity }, { p, v -> p.copy(opacity = d(v)) },
            read = { KppXml.getDouble(it, "OpacityValue") ?: 1.0 }, write = { x, v, _ -> KppXml.set(x, "OpacityValue", f(d(v))) },
            applicable = always),
        ControlSpec(ControlId.ShapeRot, { p -> p.flow }, { p, v -> p.copy(flow = d(v)) },
            read = { KppXml.getDouble(it, "FlowValue") ?: 1.0 }, write = { x, v, _ -> KppXml.set(x, "FlowValue", f(d(v))) },
            applicable = always),
        ControlSpec(ControlId.Jitter2, { p -> p.angle }, { p, v -> p.copy(angle = d(v)) },
            read = { x -> KppXml.brushAttr(x, "angle")?.toDoubleOrNull()?.let { Math.toDegrees(it) } ?: if (KppXml.mainBrushDef(x) != null) 0.0 else null },
            write = { x, v, _ -> KppXml.setBrushAttr(x, "angle", f(Math.toRadians(d(v)))) }, applicable = { it.isMyPaint || it.hasBrushDef }),
        ControlSpec(ControlId.Texture, { p -> p.rotation }, { p, v -> p.copy(rotation = d(v)) },
            read = { KppXml.getDouble(it, "RalvalorRotation") ?: 0.0 },
            write = { x, v, _ -> KppXml.set(x, "RalvalorRotation", f(d(v))) }, applicable = always),
        ControlSpec(ControlId.Eraser, { p -> p.paintOpId }, { p, v -> p.copy(paintOpId = s(v)) },
            read = { KppXml.paintOpId(it) },
            write = { x, v, _ ->
                val op = s(v).ifBlank { "defaultpaintop" }.let { if (it == "defaultpaintop") "paintbrush" else it }
                val x2 = x.replace(Regex("(<Preset\\b[^>]*\\bpaintopid=\")[^\"]*(\")")) { m -> m.groupValues[1] + op + m.groupValues[2] }
                KppXml.set(x2, "paintop", op)
            },
            applicable = always),
        ControlSpec(ControlId.Pressure, { p -> p.tipAsset }, { p, v -> p.copy(tipAsset = s(v)) },
            read = { x -> KppXml.mainBrushDef(x)?.let { readTipAsset(x) } },
            write = { x, v, eff -> writeTipAsset(x, s(v), eff) },
            applicable = { it.hasBrushDef }),
        ControlSpec(ControlId.Cursor, { p -> p.spacing }, { p, v -> p.copy(spacing = d(v)) },
            write = { x, v, _ -> writeSpacing(x, d(v)) }, applicable = always),
        ControlSpec(ControlId.Format, { it.scatter }, { p: BrushParams, v -> p.copy(scatter = d(v)) },
            read = KppXml::jitterDistance, write = { x, v, _ -> KppXml.set(KppXml.jitter(x, d(v)), "DistanceValue", f(d(v))) },
            applicable = { it.isMyPaint }),
        // MyPaint smudge controls (KPP MyPaintBrush groups).
        ControlSpec(ControlId.PressureCurve, { it.smudge }, { p: BrushParams, v -> p.copy(smudge = d(v)) },
            read = { x -> if (KppXml.has(x, "MyPaintPressureBrush")) KppXml.myPaintSmudge(x) else KppXml.myPaintSmudge(x) },
            write = { x, v, _ -> if (KppXml.has(x, "MyPaintPressureBrush")) {
                          val a = KppXml.set(x, "MyPaintPressureBrush/setting2/base_value", f(d(v)))
                          KppXml.set(a, "MyPaintPressureBrush/setting2/state", "1")
                      } else KppXml.setOn(x, "MyPaintBrush/smudge", "base_value", f(d(v))) },
            applicable = { it.isMyPaint || it.isColorSmudge }),
        ControlSpec(ControlId.PressurePopup, { it.smudgePressure }, { p: BrushParams, v -> p.copy(smudgePressure = d(v)) },
            read = { KppXml.myPaintSmudgePressure(it) },
            write = { x, v, _ -> KppXml.setOn(x, "MyPaintBrush/smudge_length_log", "base_value", f(d(v))) },
            applicable = { it.isMyPaint || smudgeOnly(it) }),
        // MaskingBrush relative geometry plus its independently written sub-preset.
        ControlSpec(ControlId.ShapeSize, { it.maskingSizeRatio }, { p: BrushParams, v -> p.copy(maskingSizeRatio = d(v)) },
            read = { KppXml.readMaskingSizeRatio(it) ?: KppXml.maskingSizeRatio(it) ?: 1.0 },
            write = { x, v, _ -> KppXml.set(PresetPropertyMap.writeSpacing(x, KppXml.maskingSpacing(x) ?: 0.1), "MaskingBrush/MasterSizeCoeff", f(d(v))) },
            applicable = { it.isMyPaint || (it.paintOpId == "paint_lumpybrush" && it.hasMasterMaskingBrush) }),
        ControlSpec(ControlId.Jitter2, { it.maskingSpacing }, { p: BrushParams, v -> p.copy(maskingSpacing = d(v)) },
            read = KppXml::maskingSpacing,
            write = { x, v, _ -> KppXml.set(x, "MaskingBrush/Preset/Spacing", f(d(v))) },
            applicable = { it.isMyPaint || (it.paintOpId == "paint_lumpybrush" && it.hasMasterMaskingBrush) }),
        ControlSpec(ControlId.Texture, { it.maskingFade }, { p: BrushParams, v -> p.copy(maskingFade = d(v)) },
            read = { KppXml.maskingFade(it) ?: 1.0 },
            write = { x, v, _ -> PresetPropertyMap.writeMaskGeneratorAttr(x, "hfade", f(d(v))) },
            applicable = { it.isMyPaint }),
        ControlSpec(ControlId.Shape, { it.maskingTipShape }, { p: BrushParams, v -> p.copy(maskingTipShape = asInt(v)) },
            read = { KppXml.maskingTipShape(it) ?: 0 },
            write = { x, v, _ -> PresetPropertyMap.writeMaskGeneratorAttr(x, "type", if (asInt(v) == 1) "rect" else "circle") },
            applicable = { it.isMyPaint }),
        ControlSpec(ControlId.Pressure, { it.maskingTipAsset }, { p: BrushParams, v -> p.copy(maskingTipAsset = s(v)) },
            read = { KppXml.mainBrushDef(it)?.let { _ -> KppXml.maskingTipAsset(it) } },
            write = { x, v, _ -> PresetPropertyMap.writeMaskingTip(x, s(v)) },
            applicable = { it.hasMasterMaskingBrush }),
        ControlSpec(ControlId.Format, { it.maskingCompositeOp }, { p: BrushParams, v -> p.copy(maskingCompositeOp = s(v)) },
            read = KppXml::maskingCompositeOp,
            write = { x, v, _ -> KppXml.set(x, "MaskingBrush/MaskingCompositeOp", s(v)) },
            applicable = { it.isMyPaint }),
        ControlSpec(ControlId.Texture, { it.maskingAlphaThreshold }, { p: BrushParams, v -> p.copy(maskingAlphaThreshold = d(v)) },
            read = KppXml::readMaskingAlphaThreshold,
            write = { x, v, _ -> KppXml.set(x, "MaskingBrush/AlphaThreshold", f(d(v))) },
            applicable = { it.isMyPaint }),
    )

}
