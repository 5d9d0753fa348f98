/*
 * Reads and rewrites the preset XML held in a PNG's text chunks, and turns that XML into brush
 * attributes. chunks splits the bytes after the signature into type and data pairs. presetText
 * pulls the "preset" text out of one chunk, and readPresetXml returns the first match.
 * replacePresetXml rebuilds the PNG around a single tEXt preset chunk. updateKppBytes edits the
 * name and brush values in the XML before handing it to replacePresetXml, and parseKppAttributes
 * reads the values through KppXml and KppSensors.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.core.brushstore.KppSensors
import com.ralvalor.paint.core.brushstore.KppXml
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.Inflater

/**
 * `.kpp` brush presets: a PNG preview carrying the preset XML in a text chunk with the keyword
 * "preset" (tEXt, or the compressed zTXt / iTXt forms).
 */
object KppHelper {
    /**
     * The eight-byte PNG signature, compared against the start of the input and written back first
     * when a PNG is rebuilt.
     */
    private val PNG_SIG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
    private const val KEY = "preset"

    /** What the brush panel reads from a preset besides the app's own parameters; null = not in the file. */
    data class KppParsedAttributes(
        val paintOpSize: Double? = null,
        val fade: Double? = null,
        val softness: Double? = null,
        val ratio: Double? = null,
        val antiAliasing: Int? = null,
        val tipShape: Int? = null,
        val spikes: Int? = null,
        val tipAsset: String? = null,
        val hueJitter: Double? = null,
        val satJitter: Double? = null,
        val valJitter: Double? = null,
        val secondaryMix: Double? = null,
        val textureEnabled: Boolean? = null,
        val textureScale: Double? = null,
        val textureStrength: Double? = null,
        val textureMode: String? = null,
        val texturePattern: String? = null,
        val pressureSize: Double? = null,
        val pressureOpacity: Double? = null,
        val pressureFlow: Double? = null,
        val rotationSensor: String? = null,
        val scatterSensor: String? = null,
        val sizeSensor: String? = null,
        val opacitySensor: String? = null,
        val flowSensor: String? = null,
        val maskingEnabled: Boolean? = null,
        val maskingCompositeOp: String? = null,
        val maskingSizeRatio: Double? = null,
        val maskingSpacing: Double? = null,
        val maskingTipAsset: String? = null,
        /** Sensor XML per option id ("Size", "Opacity", ...) for the options that have one. */
        val sensorXml: Map<String, String> = emptyMap(),
    )

    /**
     * One chunk as read: its four-letter type and its data, without the length and CRC fields.
     */
    private class Chunk(val type: String, val data: ByteArray)

    /**
     * Returns null only when the signature is missing; damaged data after it ends parsing with the
     * chunks read so far.
     */
    private fun chunks(png: ByteArray): List<Chunk>? {
        if (png.size < 8 || !png.copyOf(8).contentEquals(PNG_SIG)) return null
        val out = ArrayList<Chunk>()
        val ins = DataInputStream(png.inputStream(8, png.size - 8))
        try {
            // Twelve bytes is the smallest whole chunk: a four-byte length, a four-byte type and a
            // four-byte CRC around empty data.
            while (ins.available() >= 12) {
                val len = ins.readInt()
                // After the length, the type, the data and the CRC must still fit. For example,
                // with 20 bytes left a length of at most 12 is accepted.
                if (len < 0 || len > ins.available() - 8) return out
                val type = ByteArray(4).also { ins.readFully(it) }
                val data = ByteArray(len).also { ins.readFully(it) }
                // The CRC is read past so the stream lines up on the next chunk's length.
                ins.readInt() // CRC
                out += Chunk(String(type, Charsets.ISO_8859_1), data)
                // Reading stops at IEND, so bytes after it are never returned, and
                // replacePresetXml leaves them out.
                if (out.last().type == "IEND") break
            }
        } catch (_: Exception) {
        }
        return out
    }

    private fun inflate(b: ByteArray, off: Int): String {
        val inf = Inflater()
        inf.setInput(b, off, b.size - off)
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // Ends the loop when the inflater gives nothing and wants more input or a dictionary,
            // so truncated data yields the text inflated so far.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
            bos.write(buf, 0, n)
        }
        inf.end()
        return bos.toString(Charsets.UTF_8.name())
    }

    /** The text of a "preset" chunk, or null; [zipped] also accepts the compressed chunk forms. */
    private fun presetText(c: Chunk, zipped: Boolean): String? {
        val d = c.data
        // The keyword runs up to the first zero byte.
        val nul = d.indexOf(0)
        // No terminator (-1), an empty keyword (0) or another keyword means the chunk is not the
        // preset.
        if (nul <= 0 || String(d, 0, nul, Charsets.ISO_8859_1) != KEY) return null
        return when (c.type) {
            "tEXt" -> String(d, nul + 1, d.size - nul - 1, Charsets.UTF_8)
            "zTXt" -> if (zipped) inflate(d, nul + 2) else null
            "iTXt" -> {
                // In iTXt the byte after the keyword is the compression flag, followed by the
                // method byte, so the language tag starts at nul + 3.
                val compressed = d.getOrNull(nul + 1)?.toInt() == 1
                var p = nul + 3
                p = d.indexOf(0, p) + 1 // language tag
                p = d.indexOf(0, p) + 1 // translated keyword
                // If the last terminator search fails, p becomes 0 and the chunk is rejected.
                if (p <= 0) null else if (compressed) { if (zipped) inflate(d, p) else null } else String(d, p, d.size - p, Charsets.UTF_8)
            }
            else -> null
        }
    }

    /**
     * Takes an Int rather than a Byte and can start at [from]; returns -1 when the value is not
     * found.
     */
    private fun ByteArray.indexOf(b: Int, from: Int = 0): Int {
        for (i in from until size) if (this[i].toInt() == b) return i
        return -1
    }

    /** The preset XML inside [bytes], or null when it is not a preset PNG. */
    fun readPresetXml(bytes: ByteArray, zipped: Boolean): String? =
        chunks(bytes)?.firstNotNullOfOrNull { presetText(it, zipped) }

    private fun chunkBytes(type: String, data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        val t = type.toByteArray(Charsets.ISO_8859_1)
        // Writes the four bytes of [v] big-endian, and each write keeps only the low eight bits.
        fun int(v: Int) { bos.write(v ushr 24); bos.write(v ushr 16); bos.write(v ushr 8); bos.write(v) }
        int(data.size); bos.write(t); bos.write(data)
        // As PNG requires, the CRC covers the type and the data but not the length.
        int(CRC32().apply { update(t); update(data) }.value.toInt())
        return bos.toByteArray()
    }

    /** [bytes] with its preset text replaced by [xml] (as a tEXt chunk, added before IEND if missing). */
    fun replacePresetXml(bytes: ByteArray, xml: String): ByteArray {
        // Input that is not a PNG comes back unchanged.
        val cs = chunks(bytes) ?: return bytes
        val bos = ByteArrayOutputStream()
        bos.write(PNG_SIG)
        val text = KEY.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0) + xml.toByteArray(Charsets.UTF_8)
        var written = false
        for (c in cs) {
            // Any chunk carrying the preset keyword counts, compressed forms included. Each one is
            // dropped, and a single tEXt chunk takes the place of the first.
            val isPreset = presetText(c, true) != null
            if (isPreset) { if (!written) { bos.write(chunkBytes("tEXt", text)); written = true }; continue }
            // A PNG without a preset chunk gets one just before IEND.
            if (c.type == "IEND" && !written) { bos.write(chunkBytes("tEXt", text)); written = true }
            // Every kept chunk is written again with a freshly computed CRC.
            bos.write(chunkBytes(c.type, c.data))
        }
        return bos.toByteArray()
    }

    /**
     * A missing preset, a read error or a parse error all give attributes that are null
     * throughout.
     */
    fun parseKppFile(file: File): KppParsedAttributes =
        try { readPresetXml(file.readBytes(), true)?.let { parseKppAttributes(it) } ?: KppParsedAttributes() }
        catch (_: Exception) { KppParsedAttributes() }

    /**
     * "true" in any case or "1" gives true, any other value false, and an absent value null.
     */
    private fun bool(xml: String, name: String): Boolean? = KppXml.get(xml, name)?.trim()?.let { it.equals("true", true) || it == "1" }

    fun parseKppAttributes(xml: String): KppParsedAttributes {
        // Only the sensor ids whose XML KppSensors finds go into the map, so sensorXml and
        // sensorId see the same set.
        val sensors = listOf("Size", "Opacity", "Flow", "Rotation", "Scatter", "Softness", "Ratio")
            .mapNotNull { id -> KppSensors.sensorXml(xml, id)?.let { id to it } }.toMap()
        fun sensorId(id: String) = sensors[id]?.let { KppSensors.topId(it) }
        // fade is the larger of hfade and vfade, so 0.3 and 0.5 give 0.5, and null when neither
        // parses. spikes is parsed as a double and truncated, so "4.0" gives 4.
        return KppParsedAttributes(
            paintOpSize = KppXml.maskGenAttr(xml, "diameter")?.toDoubleOrNull() ?: KppXml.getDouble(xml, "PaintOpSize"),
            fade = listOfNotNull(KppXml.maskGenAttr(xml, "hfade")?.toDoubleOrNull(), KppXml.maskGenAttr(xml, "vfade")?.toDoubleOrNull()).maxOrNull(),
            softness = if (KppXml.has(xml, "PressureSoftness")) KppSensors.readStrength(xml, "Softness", 1.0) else null,
            ratio = KppXml.maskGenAttr(xml, "ratio")?.toDoubleOrNull(),
            antiAliasing = KppXml.maskGenAttr(xml, "antialiasEdges")?.let { if (it.trim() == "1" || it.trim().equals("true", true)) 1 else 0 },
            tipShape = KppXml.maskGenAttr(xml, "type")?.let { if (it == "rect") 1 else 0 },
            spikes = KppXml.maskGenAttr(xml, "spikes")?.toDoubleOrNull()?.toInt(),
            tipAsset = KppXml.brushAttr(xml, "filename"),
            hueJitter = KppXml.getDouble(xml, "HSVHueValue"),
            satJitter = KppXml.getDouble(xml, "HSVSaturationValue"),
            valJitter = KppXml.getDouble(xml, "HSVValueValue"),
            secondaryMix = KppXml.getDouble(xml, "MixValue"),
            textureEnabled = bool(xml, "Texture/Pattern/Enabled"),
            textureScale = KppXml.getDouble(xml, "Texture/Pattern/Scale"),
            textureStrength = KppXml.getDouble(xml, "Texture/Strength/Value") ?: KppXml.getDouble(xml, "Texture/StrengthValue"),
            textureMode = KppXml.get(xml, "Texture/TextureMode"),
            texturePattern = KppXml.get(xml, "Texture/Pattern/Name"),
            pressureSize = KppXml.getDouble(xml, "SizeValue"),
            pressureOpacity = KppXml.getDouble(xml, "OpacityValue"),
            pressureFlow = KppXml.getDouble(xml, "FlowValue"),
            rotationSensor = sensorId("Rotation"),
            scatterSensor = sensorId("Scatter"),
            sizeSensor = sensorId("Size"),
            opacitySensor = sensorId("Opacity"),
            flowSensor = sensorId("Flow"),
            maskingEnabled = bool(xml, "MaskingBrush/Enabled"),
            maskingCompositeOp = KppXml.get(xml, "MaskingBrush/MaskingCompositeOp"),
            maskingSizeRatio = KppXml.getDouble(xml, "MaskingBrush/MasterSizeCoeff"),
            maskingSpacing = KppXml.getDouble(xml, "MaskingBrush/Preset/Spacing"),
            maskingTipAsset = KppXml.get(xml, "MaskingBrush/Preset/brush_definition")?.let { KppXml.tagAttr(it, "Brush", "filename") },
            sensorXml = sensors,
        )
    }

    /** The tip file name of a preset's main brush, or "" when it has none. */
    fun extractTipAssetFilename(bytes: ByteArray): String =
        readPresetXml(bytes, true)?.let { KppXml.brushAttr(it, "filename") } ?: ""

    /**
     * [png] as a preset named [name] with [p]'s size, opacity, flow, spacing, angle and blending
     * written into its XML (a fresh paintbrush preset when the PNG has none); [tipScale] sets the
     * brush tip scale.
     */
    fun updateKppBytes(png: ByteArray, name: String, p: BrushParams, tipScale: Double? = null): ByteArray {
        // When the PNG holds no preset, the XML starts as an empty preset whose paintopid falls
        // back to "paintbrush" when blank. Its name is filled in below.
        var xml = readPresetXml(png, true)
            ?: "<Preset paintopid=\"${p.paintOpId.ifBlank { "paintbrush" }}\" name=\"\">\n</Preset>"
        // The ampersand is escaped first, so the entities made for quotes and angle brackets are
        // not escaped a second time.
        val esc = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        // Replaces only the first Preset tag's name value, and XML without that attribute is left
        // as it is. escapeReplacement keeps any $ or backslash in the name literal.
        xml = xml.replaceFirst(Regex("(<Preset\\b[^>]*\\bname=\")[^\"]*(\")"), "$1${Regex.escapeReplacement(esc)}$2")
        xml = KppXml.set(xml, "OpacityValue", KppXml.fmt(p.opacity))
        xml = KppXml.set(xml, "FlowValue", KppXml.fmt(p.flow))
        xml = KppXml.set(xml, "CompositeOp", p.compositeOp.ifBlank { "normal" })
        xml = KppXml.setMaskGenAttr(xml, "diameter", KppXml.fmt(p.size))
        xml = KppXml.setBrushAttr(xml, "spacing", KppXml.fmt(p.spacing))
        // The angle is converted from degrees to radians, so 90 is written as about 1.5708.
        xml = KppXml.setBrushAttr(xml, "angle", KppXml.fmt(Math.toRadians(p.angle)))
        if (tipScale != null) xml = KppXml.setBrushAttr(xml, "scale", KppXml.fmt(tipScale))
        // The edited XML replaces every preset chunk. If [png] is not a PNG, it comes back
        // unchanged and the edits are dropped.
        return replacePresetXml(png, xml)
    }
}
