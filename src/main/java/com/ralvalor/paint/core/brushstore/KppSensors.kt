package com.ralvalor.paint.core.brushstore

/**
 * Pure (Android-free) logic for the paintop-settings sensor options of KPP
 * preset files, operating on the same XML string KppXml parses. Kept free of
 * Compose/Android types so it is JVM unit-testable.
 *
 * ## Preset keys used per option id
 *
 *   {id}Value          strength
 *   Pressure{id}       checkbox (only for checkable ids, see [NOT_CHECKABLE])
 *   {id}UseCurve       whether the sensor curve is applied
 *   {id}Sensor         serialized sensor params
 *   {id}UseSameCurve   whether [commonCurve] applies
 *   {id}commonCurve    shared curve substituted into every sensor
 */
object KppSensors {
    /** Identity curve, the default for new sensors. */
    const val LINEAR = "0,0;1,1;"

    /** Options without a checkbox; they always count as checked. */
    val NOT_CHECKABLE = setOf("Opacity", "Flow")

    fun isCheckable(id: String) = id !in NOT_CHECKABLE

    fun pressureKey(id: String) = "Pressure$id"

    // ---- state readers ----

    /** non-checkable ids are always checked; checkable ids read
     *  `Pressure<id>`, where an absent key means unchecked. */

    fun isChecked(xml: String, id: String): Boolean =
        !isCheckable(id) || KppXml.getBool(xml, pressureKey(id), false)

    fun useCurve(xml: String, id: String): Boolean = KppXml.getBool(xml, "${id}UseCurve", true)

    fun sensorXml(xml: String, id: String): String? =
        KppXml.get(xml, "${id}Sensor")?.takeIf(String::isNotBlank)

    // ---- sensor XML shape: <params id="X">... or <params id="sensorslist">
    //      wrapping several <ChildSensor id="X">..</ChildSensor> ----

    private val topParams = Regex("<params\\b[^>]*\\bid=\"([^\"]*)\"[^>]*>")
    private val childSensor =
        Regex("<ChildSensor\\b[^>]*?\\bid=\"([^\"]*)\"[^>]*?(?:/>|>.*?</ChildSensor>)", RegexOption.DOT_MATCHES_ALL)
    private val curveTag = Regex("<curve>(.*?)</curve>", RegexOption.DOT_MATCHES_ALL)

    /** id of the top-level params element (either a sensor or sensorslist). */
    fun topId(sensor: String): String? = topParams.find(sensor)?.groupValues?.get(1)

    /** sensor ids contained in a sensor xml (1, or many for sensorslist). */
    fun sensorIds(sensor: String?): List<String> {
        if (sensor.isNullOrBlank()) return emptyList()
        val top = topId(sensor) ?: return emptyList()
        return if (top == "sensorslist") childSensor.findAll(sensor).map { it.groupValues[1] }.toList()
        else listOf(top)
    }

    /** content of the first `<curve>` element, trimmed. */
    fun firstCurve(sensor: String?): String? =
        sensor?.let { curveTag.find(it)?.groupValues?.get(1)?.trim() }

    /** single-sensor xml holding one curve. */
    fun single(id: String, curve: String = LINEAR): String =
        """<!DOCTYPE params><params id="$id"><curve>$curve</curve></params>"""

    /** adds a child sensor to a (possibly empty) top-level sensor xml. */
    fun addSensor(sensor: String?, id: String, curve: String = LINEAR): String {
        if (sensor.isNullOrBlank() || topId(sensor) == null) return single(id, curve)
        if (id in sensorIds(sensor)) return sensor  // already there
        val child = """<ChildSensor id="$id"><curve>$curve</curve></ChildSensor>"""
        return when (val top = topId(sensor)) {
            // already a list: append before its closing tag
            "sensorslist" -> {
                val close = sensor.lastIndexOf("</params>")
                if (close < 0) sensor else sensor.substring(0, close) + child + sensor.substring(close)
            }
            else -> {
                // promote single -> sensorslist, preserving the existing sensor
                // (its old id attribute is dropped from the opening tag, the
                // other attributes move onto the ChildSensor)
                val match = topParams.find(sensor)!!
                val opening = match.value.removePrefix("<params").removeSuffix(">")
                    .replace(Regex("""\s*\bid="[^"]*""""), "")
                val inner = sensor.substring(match.range.last + 1,
                    sensor.lastIndexOf("</params>").takeIf { it >= match.range.last + 1 } ?: sensor.length)
                val promoted =
                    """<ChildSensor id="$top"$opening>$inner</ChildSensor>"""
                """<!DOCTYPE params><params id="sensorslist">$promoted$child</params>"""
            }
        }
    }

    /** removes a child sensor; returns the remaining xml, or null when empty. */
    fun removeSensor(sensor: String?, id: String): String? {
        if (sensor.isNullOrBlank()) return null
        return when (val top = topId(sensor) ?: return null) {
            "sensorslist" -> childSensor.replace(sensor) { m ->
                if (m.groupValues[1] == id) "" else m.value
            }.let { if (sensorIds(it).isEmpty()) null else it }
            else -> if (top == id) null else sensor
        }
    }

    /** sets the curve of one sensor inside a sensor xml (single or sensorslist). */
    fun setSensorCurve(sensor: String, id: String, curve: String): String? = when (val top = topId(sensor)) {
        null -> null
        "sensorslist" -> {
            val m = childSensor.findAll(sensor).firstOrNull { it.groupValues[1] == id }
            if (m == null) null else sensor.replaceRange(m.range, childWithCurve(m.value, curve))
        }
        else -> if (top == id) {
            // single-sensor xml: append the curve if the element is absent
            if (curveTag.containsMatchIn(sensor)) {
                curveTag.replaceFirst(sensor, Regex.escapeReplacement("""<curve>$curve</curve>"""))
            } else {
                val close = sensor.lastIndexOf("</params>")
                if (close < 0) null else
                    sensor.substring(0, close) + """<curve>$curve</curve>""" + sensor.substring(close)
            }
        } else null
    }

    private fun childWithCurve(element: String, curve: String): String {
        // a self-closed <ChildSensor .../> gets its self-close dropped and the
        // curve appended; otherwise the curve is replaced or inserted
        val trimmed = element.trimEnd()
        return if (trimmed.endsWith("/>") && !trimmed.contains("</ChildSensor>")) {
            trimmed.removeSuffix("/>").trimEnd() + """><curve>$curve</curve></ChildSensor>"""
        } else if (curveTag.containsMatchIn(element)) {
            curveTag.replaceFirst(element, Regex.escapeReplacement("""<curve>$curve</curve>"""))
        } else {
            element.replace("</ChildSensor>", """<curve>$curve</curve></ChildSensor>""")
        }
    }

    /** moves child sensor [id] to the front of a sensorslist; any other xml
     *  is returned unchanged. */
    fun moveFirst(sensor: String, id: String): String {
        if (topId(sensor) != "sensorslist") return sensor
        val all = childSensor.findAll(sensor).toList()
        val target = all.firstOrNull { it.groupValues[1] == id } ?: return sensor
        if (all.first().range == target.range) return sensor
        val without = sensor.removeRange(target.range)
        val insertAt = childSensor.find(without)?.range?.first ?: return sensor
        return without.substring(0, insertAt) + target.value + without.substring(insertAt)
    }

    /** curve string of one sensor ([LINEAR] when it has none), or null when
     *  the sensor is not present. */
    fun sensorCurve(sensor: String?, id: String): String? {
        if (sensor == null) return null
        return when (topId(sensor) ?: return null) {
            "sensorslist" -> childSensor.findAll(sensor).firstOrNull { it.groupValues[1] == id }
                ?.let { curveTag.find(it.value)?.groupValues?.get(1)?.trim() ?: LINEAR }
            else -> if (topId(sensor) == id) firstCurve(sensor) ?: LINEAR else null
        }
    }

    /** the sensor xml with every curve replaced by the common curve, when
     *  one applies (see commonCurve). */
    fun effectiveSensorXml(xml: String, id: String): String? {
        val sensor = sensorXml(xml, id) ?: return null
        val curve = commonCurve(xml, id) ?: return sensor
        return curveTag.replace(sensor) { "<curve>$curve</curve>" }
    }

    /**
     * The shared `<id>commonCurve`, trimmed; null when `<id>UseSameCurve`
     * is false or the curve is absent or blank.
     */
    fun commonCurve(xml: String, id: String): String? {
        // <id>UseSameCurve defaults to true when absent
        if (!KppXml.getBool(xml, "${id}UseSameCurve", true)) return null
        return KppXml.get(xml, "${id}commonCurve")?.trim()?.takeIf(String::isNotEmpty)
    }

    /** writes the `<id>Sensor` param. */
    fun writeSensor(xml: String, id: String, sensor: String): String =
        KppXml.set(xml, "${id}Sensor", sensor)

    // ==================================================================
    // strength / jitter models
    // ==================================================================

    /** strength of an option: unchecked reads as [unchecked]; a missing
     *  Value param reads as [max]. */
    fun readStrength(xml: String, id: String, unchecked: Double, max: Double = 1.0): Double =
        if (isChecked(xml, id)) KppXml.getDouble(xml, "${id}Value") ?: max else unchecked

    /** writes strength and checkbox; enabling a previously unchecked option
     *  also sets its UseCurve to false. */
    fun writeStrength(xml: String, id: String, value: Double, enable: Boolean): String {
        if (!isCheckable(id)) return KppXml.set(xml, "${id}Value", KppXml.fmt(value))
        if (!enable) {
            var out = KppXml.set(xml, pressureKey(id), "false")
            return KppXml.set(out, "${id}Value", KppXml.fmt(value))
        }
        val wasInactive = !isChecked(xml, id)
        var out = KppXml.set(xml, pressureKey(id), "true")
        out = KppXml.set(out, "${id}Value", KppXml.fmt(value))
        if (wasInactive) out = KppXml.set(out, "${id}UseCurve", "false")
        return out
    }

    /** writes jitter value and checkbox; the sensor and curve are kept when
     *  disabling, so they survive re-enabling. */
    fun writeJitter(xml: String, id: String, value: Double, enable: Boolean): String {
        var out = KppXml.set(xml, "${id}Value", KppXml.fmt(value))
        out = KppXml.set(out, pressureKey(id), enable.toString())
        // enabling makes sure a "fuzzy" sensor is present and its curve used,
        // unless the option was already checked with a fuzzy sensor
        if (enable) {
            val existing = sensorXml(out, id)
            val keepsDisabledCurve = isChecked(xml, id) && "fuzzy" in sensorIds(existing)
            if (!keepsDisabledCurve) {
                // previously checked: add fuzzy to the existing sensors;
                // otherwise start over with a single fuzzy sensor
                out = KppXml.set(out, "${id}UseCurve", "true")
                val withSensor = if (isChecked(xml, id)) addSensor(existing, "fuzzy")
                                 else single("fuzzy")
                out = writeSensor(out, id, withSensor)
            }
        }
        return out
    }

}
