/*
 * Converts BrushParams to and from JSONObject by delegating to LegacyBrushParamsCodec. Encoding
 * passes an empty string as the codec's first argument, and both directions declare JSONException.
 */
package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.LegacyBrushParamsCodec
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON round-trip for [BrushParams], delegating to [LegacyBrushParamsCodec].
 */
object OfficialBpJson {

    @Throws(JSONException::class)
    fun toJson(p: BrushParams): JSONObject = LegacyBrushParamsCodec.encode("", p)

    @Throws(JSONException::class)
    fun fromJson(o: JSONObject): BrushParams = LegacyBrushParamsCodec.decode(o)
}
