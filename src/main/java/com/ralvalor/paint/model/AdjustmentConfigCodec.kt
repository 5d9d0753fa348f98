package com.ralvalor.paint.model

import android.util.Base64
import org.json.JSONObject

/** Settings of an adjustment layer: the filter, up to four parameters and, for curves / gradient map, its LUT. */
data class AdjustmentConfig(
    val filterId: Int,
    val p1: Double = 0.0,
    val p2: Double = 0.0,
    val p3: Double = 0.0,
    val p4: Double = 0.0,
    val lut: ByteArray? = null,
)

/** JSON form of [AdjustmentConfig] as stored with an adjustment layer. */
object AdjustmentConfigCodec {
    fun encodeJson(c: AdjustmentConfig): String = JSONObject().apply {
        put("filterId", c.filterId)
        put("p1", c.p1); put("p2", c.p2); put("p3", c.p3); put("p4", c.p4)
        c.lut?.let { put("lut", Base64.encodeToString(it, Base64.NO_WRAP)) }
    }.toString()

    /** Null when [json] is not a stored config. */
    fun decodeJson(json: String): AdjustmentConfig? = try {
        val o = JSONObject(json)
        if (!o.has("filterId")) null else AdjustmentConfig(
            filterId = o.getInt("filterId"),
            p1 = o.optDouble("p1", 0.0), p2 = o.optDouble("p2", 0.0),
            p3 = o.optDouble("p3", 0.0), p4 = o.optDouble("p4", 0.0),
            lut = o.optString("lut", "").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.NO_WRAP) },
        )
    } catch (_: Exception) {
        null
    }
}
