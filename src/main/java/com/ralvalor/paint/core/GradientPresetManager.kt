/*
 * Supplies a fixed list of built-in gradient presets and persists user presets as one JSON array
 * string in the "paint_prefs" SharedPreferences under "custom_gradient_presets_json".
 * loadUserPresets and saveUserPresets mirror each other. Each preset object carries "id", "name"
 * and a "stops" array of {"pos", "color"} objects. Built-ins take their display name from a string
 * resource (nameRes), while user presets carry a literal nameStr.
 */
package com.ralvalor.paint.core

import android.content.Context
import com.ralvalor.paint.R
import com.ralvalor.paint.model.GradientColorStop
import com.ralvalor.paint.model.GradientPreset
import org.json.JSONArray
import org.json.JSONObject

object GradientPresetManager {
    /**
     * All eight presets run their stops in ascending order from 0.0 to 1.0, with three to five
     * stops each. The colors are written as hex literals above Int.MAX_VALUE, which Kotlin types
     * as Long, so toInt() keeps the same 32 bits as a signed Int. For example, 0xFFFFFFFF.toInt()
     * is -1.
     */
    val BUILTIN_PRESETS = listOf(
        GradientPreset(
            id = "sunset_gold",
            nameRes = R.string.gradient_preset_sunset_gold,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF2C0B38.toInt()),
                GradientColorStop(0.35f, 0xFFB82E55.toInt()),
                GradientColorStop(0.7f, 0xFFE88A35.toInt()),
                GradientColorStop(1.0f, 0xFFFFF6A5.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "cyber_neon",
            nameRes = R.string.gradient_preset_cyber_neon,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF0F052A.toInt()),
                GradientColorStop(0.4f, 0xFF8A148D.toInt()),
                GradientColorStop(0.8f, 0xFF00E5FF.toInt()),
                GradientColorStop(1.0f, 0xFFFFFFFF.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "deep_sea_blue",
            nameRes = R.string.gradient_preset_deep_sea_blue,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF021B38.toInt()),
                GradientColorStop(0.35f, 0xFF084B83.toInt()),
                GradientColorStop(0.7f, 0xFF429EA6.toInt()),
                GradientColorStop(1.0f, 0xFFC7EDE8.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "vintage",
            nameRes = R.string.gradient_preset_vintage,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF2B1D0C.toInt()),
                GradientColorStop(0.4f, 0xFF8A5A36.toInt()),
                GradientColorStop(0.75f, 0xFFD4A373.toInt()),
                GradientColorStop(1.0f, 0xFFFAEDCD.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "lava",
            nameRes = R.string.gradient_preset_lava,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF1A0000.toInt()),
                GradientColorStop(0.3f, 0xFF800000.toInt()),
                GradientColorStop(0.6f, 0xFFFF3300.toInt()),
                GradientColorStop(0.85f, 0xFFFFCC00.toInt()),
                GradientColorStop(1.0f, 0xFFFFFFFF.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "dreamy_purple",
            nameRes = R.string.gradient_preset_dreamy_purple,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF3D1635.toInt()),
                GradientColorStop(0.35f, 0xFF8E3B68.toInt()),
                GradientColorStop(0.7f, 0xFFD8829D.toInt()),
                GradientColorStop(1.0f, 0xFFF9EAE1.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "forest_green",
            nameRes = R.string.gradient_preset_forest_green,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF0A2312.toInt()),
                GradientColorStop(0.35f, 0xFF1E522E.toInt()),
                GradientColorStop(0.7f, 0xFF4E9F3D.toInt()),
                GradientColorStop(1.0f, 0xFFD8EBB5.toInt())
            ),
            isBuiltIn = true
        ),
        GradientPreset(
            id = "bw_film",
            nameRes = R.string.gradient_preset_bw_film,
            stops = listOf(
                GradientColorStop(0.0f, 0xFF0D0D0D.toInt()),
                GradientColorStop(0.5f, 0xFF7A7A7A.toInt()),
                GradientColorStop(1.0f, 0xFFF0F0F0.toInt())
            ),
            isBuiltIn = true
        )
    )

    fun loadUserPresets(context: Context): List<GradientPreset> {
        val prefs = context.getSharedPreferences("paint_prefs", Context.MODE_PRIVATE)
        // With nothing saved yet, the result is an empty list rather than an error.
        val jsonStr = prefs.getString("custom_gradient_presets_json", null) ?: return emptyList()
        val list = mutableListOf<GradientPreset>()
        // One try covers the whole parse, so a malformed entry ends it there and only the presets
        // parsed before it are returned. For example, if the second of three entries lacks
        // "stops", only the first comes back.
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.getString("id")
                val name = obj.getString("name")
                val stopsArr = obj.getJSONArray("stops")
                val stops = mutableListOf<GradientColorStop>()
                for (j in 0 until stopsArr.length()) {
                    val sObj = stopsArr.getJSONObject(j)
                    // Positions are stored as JSON doubles and narrowed back to Float here.
                    val pos = sObj.getDouble("pos").toFloat()
                    // Colors were saved as signed Ints, so negative values such as -1 read back as
                    // the same ARGB bits.
                    val color = sObj.getInt("color")
                    stops.add(GradientColorStop(pos, color))
                }
                // Whatever was stored, loaded presets are always marked as not built in.
                list.add(GradientPreset(id = id, nameStr = name, stops = stops, isBuiltIn = false))
            }
        } catch (_: Exception) {}
        return list
    }

    /**
     * The given list replaces the whole stored array, so the caller must pass every user preset it
     * wants to keep.
     */
    fun saveUserPresets(context: Context, presets: List<GradientPreset>) {
        val prefs = context.getSharedPreferences("paint_prefs", Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (preset in presets) {
            val obj = JSONObject()
            obj.put("id", preset.id)
            // A preset without nameStr is saved under the name "Custom", and it loads back with
            // that literal name.
            obj.put("name", preset.nameStr ?: "Custom")
            val stopsArr = JSONArray()
            for (stop in preset.stops) {
                val sObj = JSONObject()
                // Widening the Float gives values such as 0.35f becoming 0.3499999940395355, which
                // narrows back to 0.35f on load.
                sObj.put("pos", stop.position.toDouble())
                sObj.put("color", stop.colorArgb)
                stopsArr.put(sObj)
            }
            obj.put("stops", stopsArr)
            arr.put(obj)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate loadUserPresets already sees the new array.
        prefs.edit().putString("custom_gradient_presets_json", arr.toString()).apply()
    }
}
