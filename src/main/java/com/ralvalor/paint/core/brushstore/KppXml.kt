/*
 * Reads and edits named <param> elements in preset XML held as a string, without a parser. hits()
 * finds each element by text search and records its offsets. get and its typed wrappers decode the
 * last match, while set and remove splice text over those offsets and leave the rest
 * byte-identical. The brush-definition helpers fetch that param's body, rewrite one tag's
 * attribute by regex and store it back through set.
 */
package com.ralvalor.paint.core.brushstore

/**
 * Lettura/scrittura XML .kpp con **blocchi CDATA preservati**.
 *
 * Trattiamo il contenuto come **frammento di testo opaco** e modifichiamo SOLO ciò che corrisponde
 * a `<param name="x">`, mantenendo intatta tutta la struttura circostante.
 */
object KppXml {
    const val BRUSH_DEF = "brush_definition"
    const val MASK_BRUSH_DEF = "MaskingBrush/Preset/brush_definition"

    /**
     * LRU cache built from access order plus eviction above 256 entries. Reads also reorder the
     * map, hence the synchronized access in paramPattern.
     */
    private val cache = object : LinkedHashMap<String, Regex>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Regex>?) = size > 256
    }

    fun paramPattern(name: String): Regex = synchronized(cache) {
        cache.getOrPut(name) {
            Regex("<param\\b[^>]*\\bname=\"${Regex.escape(name)}\"[^>]*>(.*?)</param>", RegexOption.DOT_MATCHES_ALL)
        }
    }

    private fun decodeBody(body: String): String {
        val cs = body.indexOf("<![CDATA[")
        // cs + 9 skips "<![CDATA[". The payload runs to the last "]]>", which must come after the
        // opening marker.
        return if (cs >= 0 && body.lastIndexOf("]]>") > cs) {
            body.substring(cs + 9, body.lastIndexOf("]]>"))
        } else {
            // `&amp;` is decoded last, so `&amp;lt;` becomes `&lt;` and not `<`.
            body.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        }
    }

    /**
     * start is the "<param" index, end lies past "</param>", and bodyStart/bodyEnd bound the text
     * content.
     */
    private class Hit(@JvmField val start: Int, @JvmField val end: Int, @JvmField val bodyStart: Int, @JvmField val bodyEnd: Int)

    private fun hits(xml: String, name: String): List<Hit> {
        val marker = "name=\"$name\""
        var pos = 0
        var res: ArrayList<Hit>? = null
        while (true) {
            val i = xml.indexOf(marker, pos)
            if (i < 0) break
            val end = i + marker.length
            // Preceding whitespace is required, so xname="a" is not taken for name="a".
            if (i > 0 && !xml[i-1].isWhitespace()) {
                pos = end
                continue
            }
            val posBefore = xml.lastIndexOf('<', i)
            if (posBefore < 0 || !xml.startsWith("<param", posBefore)) {
                pos = end
                continue
            }
            // The character after "<param" must not continue a name, which rules out tags such as
            // <params.
            val nextChar = xml.getOrNull(posBefore + 6)
            if (nextChar != null && (nextChar.isLetterOrDigit() || nextChar == '_')) {
                pos = end
                continue
            }
            // Il tag <param> deve essere ancora aperto nel punto in cui compare il nome.
            val tEnd = xml.indexOf('>', posBefore)
            // A '>' between "<param" and the name means the name lies outside that tag's
            // attributes.
            if (posBefore <= tEnd && tEnd < i) {
                pos = end
                continue
            }
            val gt = xml.indexOf('>', end)
            if (gt < 0) break
            val bStart = gt + 1
            val pClose = xml.indexOf("</param>", bStart)
            if (pClose < 0) break
            val hitEnd = pClose + 8
            if (res == null) res = ArrayList()
            // For <param name="a">1</param> the hit is start 0, bodyStart 16, bodyEnd 17, end 25.
            res.add(Hit(posBefore, hitEnd, bStart, pClose))
            // Resuming past "</param>" stops a name inside a matched body from giving an
            // overlapping hit.
            pos = hitEnd
        }
        return res ?: emptyList()
    }

    fun has(xml: String, name: String) = hits(xml, name).isNotEmpty()

    /**
     * When a param is duplicated, the last copy is read; set leaves only one copy.
     */
    fun get(xml: String, name: String): String? = hits(xml, name).lastOrNull()?.let { decodeBody(xml.substring(it.bodyStart, it.bodyEnd)) }
    fun getDouble(xml: String, name: String): Double? = get(xml, name)?.trim()?.toDoubleOrNull()
    /**
     * Decimals are truncated toward zero, so "2.7" gives 2.
     */
    fun getInt(xml: String, name: String): Int? = get(xml, name)?.trim()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
    /**
     * Only "true" in any case or "1" counts as true, and def applies only when the param is
     * absent.
     */
    fun getBool(xml: String, name: String, def: Boolean): Boolean = get(xml, name)?.trim()?.let { it.equals("true", true) || it == "1" } ?: def

    /** Imposta `<param type="string" name="name">value</param>` (CDATA). Default type=string. */
    fun set(xml: String, name: String, value: String): String {
        // Splice DIRETTO: solo il param target cambia, gli altri param restano byte-identici.
        val block = "<param type=\"string\" name=\"$name\"><![CDATA[$value]]></param>"
        val existing = hits(xml, name)
        // A new param goes before the last "</Preset>" with a leading space and a trailing
        // newline, or at the end if that tag is missing.
        if (existing.isEmpty()) {
            val i = xml.lastIndexOf("</Preset>")
            return if (i >= 0) xml.substring(0, i) + " " + block + "\n" + xml.substring(i)
            else xml + block
        }
        // Sostituisce il PRIMO e cancella i duplicati (scorre all'indietro, così gli indici precedenti non si spostano).
        val sb = StringBuilder(xml)
        for (k in existing.indices.reversed()) {
            val m = existing[k]
            sb.replace(m.start, m.end, if (k == 0) block else "")
        }
        return sb.toString()
    }

    /** Rimuove tutte le occorrenze di un param. */
    fun remove(xml: String, name: String): String {
        val existing = hits(xml, name)
        if (existing.isEmpty()) return xml
        val sb = StringBuilder(xml)
        for (i in existing.indices.reversed()) {
            val m = existing[i]
            sb.replace(m.start, m.end, "")
        }
        return sb.toString()
    }

    /** Formatta un double con punto decimale, indipendentemente dal locale. */
    fun fmt(v: Double): String = v.toString()

    // ── frammenti <brush_definition> ──
    fun mainBrushDef(xml: String): String? = get(xml, "brush_definition")
    fun setMainBrushDef(xml: String, def: String): String = set(xml, "brush_definition", def)

    // ── tag/attributi nei frammenti ──
    private fun tagPattern(tag: String) = Regex("<$tag\\b([^>]*?)(/?)>")
    /**
     * Only the first occurrence of tag is read. The attribute must start the attribute text or
     * follow whitespace, so size does not match fontsize.
     */
    fun tagAttr(fragment: String, tag: String, attr: String): String? {
        val m = tagPattern(tag).find(fragment) ?: return null
        return Regex("(?:^|\\s)${Regex.escape(attr)}=\"([^\"]*)\"").find(m.groupValues[1])?.groupValues?.get(1)
    }
    fun hasTag(fragment: String, tag: String) = tagPattern(tag).containsMatchIn(fragment)
    fun setTagAttr(fragment: String, tag: String, attr: String, value: String): String {
        val m = tagPattern(tag).find(fragment) ?: return fragment
        val attrsRaw = m.groupValues[1]
        val present = Regex("(^|\\s)${Regex.escape(attr)}=\"[^\"]*\"").find(attrsRaw)
        // An existing value is replaced and keeps its leading whitespace. Otherwise the attribute
        // is appended before any self-closing slash, so <Brush type="x"/> becomes <Brush type="x"
        // size="5"/>.
        val newAttrs = if (present != null) attrsRaw.replaceRange(present.range, "${present.groupValues[1]}$attr=\"$value\"") else "$attrsRaw $attr=\"$value\""
        return fragment.replaceRange(m.range, "<$tag$newAttrs${m.groupValues[2]}>")
    }

    fun brushAttr(xml: String, attr: String): String? = mainBrushDef(xml)?.let { tagAttr(it, "Brush", attr) }
    fun maskGenAttr(xml: String, attr: String): String? = mainBrushDef(xml)?.let { tagAttr(it, "MaskGenerator", attr) }
    fun hasMaskGenerator(xml: String): Boolean = mainBrushDef(xml)?.let { hasTag(it, "MaskGenerator") } == true

    fun setBrushAttr(xml: String, attr: String, value: String): String {
        // Reads the last brush_definition copy and writes it back through set, so it is stored as
        // CDATA with duplicates collapsed. Without a definition or the tag, the XML is returned
        // unchanged.
        val d = mainBrushDef(xml) ?: return xml
        if (!hasTag(d, "Brush")) return xml
        return setMainBrushDef(xml, setTagAttr(d, "Brush", attr, value))
    }
    fun setMaskGenAttr(xml: String, attr: String, value: String): String {
        val d = mainBrushDef(xml) ?: return xml
        if (!hasTag(d, "MaskGenerator")) return xml
        return setMainBrushDef(xml, setTagAttr(d, "MaskGenerator", attr, value))
    }

    /**
     * Only the opening tag of the first <Preset is searched.
     */
    fun paintOpId(xml: String): String? = Regex("<Preset\\b[^>]*\\bpaintopid=\"([^\"]*)\"").find(xml)?.groupValues?.get(1)
}
