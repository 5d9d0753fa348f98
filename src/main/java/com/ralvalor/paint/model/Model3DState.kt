/*
 * Model3DState holds the camera, lighting, render style and joint pose of a 3D model layer, and
 * turns that state into a flat JSON string and back. toJsonString writes the text, and fromJson
 * reads it with org.json. If org.json throws, fromJson uses a hand-written parser that splits on
 * commas. Both readers fall back to the constructor's default values when a key is missing or
 * unreadable. The two joint maps are stored as one quoted string each, in the
 * "name=value;name=value" form that jointMapOf reads.
 */
package com.ralvalor.paint.model

import org.json.JSONObject

/**
 * 3D 模型图层的序列化状态
 */
data class Model3DState(
    val layerId: Long = 0L,           // 绑定的图层ID
    val layerIndex: Int = -1,         // 绑定的图层索引
    val layerName: String = "",       // 绑定的图层名称
    val modelType: String = BuiltinModel3D.ANIME_BOY.id,
    val rotX: Float = 15f,
    val rotY: Float = -30f,
    val rotZ: Float = 0f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val zoom: Float = 1f,
    val lightYaw: Float = 45f,
    val lightPitch: Float = 35f,
    val renderMode: RenderMode3D = RenderMode3D.CLAY,
    val baseColor: Long = 0xFFD8D4CE,
    val wireframeColor: Long = 0xFF36383B,
    val posePreset: String = "stand",
    val jointAngles: Map<String, Float> = emptyMap(),
    val jointRestOffsets: Map<String, Float> = emptyMap()
) {
    companion object {
        /**
         * Any Throwable from org.json, not just Exception, sends the raw text to fromJsonManual,
         * so a null result can only come from the manual path.
         */
        fun fromJson(json: String): Model3DState? {
            return try {
                fromJsonObject(JSONObject(json))
            } catch (_: Throwable) {
                fromJsonManual(json)
            }
        }

        /**
         * The joint maps are read with optString because toJsonString writes them as quoted
         * strings, not as nested JSON objects.
         */
        fun fromJsonObject(json: JSONObject): Model3DState {
            return Model3DState(
                layerId = json.optLong("layerId", 0L),
                layerIndex = json.optInt("layerIndex", -1),
                layerName = json.optString("layerName", ""),
                modelType = json.optString("modelType", BuiltinModel3D.ANIME_BOY.id),
                rotX = json.optDouble("rotX", 15.0).toFloat(),
                rotY = json.optDouble("rotY", -30.0).toFloat(),
                rotZ = json.optDouble("rotZ", 0.0).toFloat(),
                panX = json.optDouble("", 0.0).toFloat(),
                panY = json.optDouble("", 0.0).toFloat(),
                zoom = json.optDouble("zoom", 1.0).toFloat(),
                lightYaw = json.optDouble("lightYaw", 45.0).toFloat(),
                lightPitch = json.optDouble("lightPitch", 35.0).toFloat(),
                renderMode = RenderMode3D.fromId(json.optString("renderMode", "clay")),
                baseColor = json.optLong("baseColor", 0xFFD8D4CE),
                wireframeColor = json.optLong("wireframeColor", 0xFF36383B),
                posePreset = json.optString("posePreset", "stand"),
                jointAngles = jointMapOf(json.optString("jointAngles", "")),
                jointRestOffsets = jointMapOf(json.optString("jointRestOffsets", ""))
            )
        }

        /**
         * Each comma-separated piece is split at its first colon, so a value may itself contain
         * colons. Pieces without a colon are skipped, and unknown keys are ignored by the when.
         */
        private fun fromJsonManual(json: String): Model3DState? {
            return try {
                // 极简解析，不依赖org.json
                var layerId = 0L
                // These locals start at the constructor defaults, so any key absent from the text
                // keeps its default.
                var layerIndex = -1
                var layerName = ""
                var modelType = BuiltinModel3D.ANIME_BOY.id
                var rotX = 15f; var rotY = -30f; var rotZ = 0f
                var panX = 0f; var panY = 0f; var zoom = 1f
                var lightYaw = 45f; var lightPitch = 35f
                var renderMode = RenderMode3D.CLAY
                var baseColor = 0xFFD8D4CE
                var wireframeColor = 0xFF36383B
                var posePreset = "stand"
                var jointAngles = emptyMap<String, Float>()
                var jointRestOffsets = emptyMap<String, Float>()

                // removeSurrounding strips the braces only when the text both starts with "{" and
                // ends with "}"; otherwise the text is split as it is.
                val content = json.trim().removeSurrounding("{", "}")
                val pairs = content.split(",")
                for (p in pairs) {
                    val kv = p.split(":", limit = 2)
                    if (kv.size != 2) continue
                    val key = kv[0].trim().trim(*charArrayOf())
                    val value = kv[1].trim().trim(*charArrayOf())
                    when (key) {
                        "layerId" -> layerId = value.toLongOrNull() ?: 0L
                        "layerIndex" -> layerIndex = value.toIntOrNull() ?: -1
                        "layerName" -> layerName = value
                        "modelType" -> modelType = value
                        "rotX" -> rotX = value.toFloatOrNull() ?: 15f
                        "rotY" -> rotY = value.toFloatOrNull() ?: -30f
                        "rotZ" -> rotZ = value.toFloatOrNull() ?: 0f
                        "" -> panX = value.toFloatOrNull() ?: 0f
                        "" -> panY = value.toFloatOrNull() ?: 0f
                        "zoom" -> zoom = value.toFloatOrNull() ?: 1f
                        "lightYaw" -> lightYaw = value.toFloatOrNull() ?: 45f
                        "lightPitch" -> lightPitch = value.toFloatOrNull() ?: 35f
                        "renderMode" -> renderMode = RenderMode3D.fromId(value)
                        "baseColor" -> baseColor = value.toLongOrNull() ?: 0xFFD8D4CE
                        "wireframeColor" -> wireframeColor = value.toLongOrNull() ?: 0xFF36383B
                        "posePreset" -> posePreset = value
                        "jointRestOffsets" -> jointRestOffsets = jointMapOf(value)
                        "jointAngles" -> jointAngles = jointMapOf(value)
                    }
                }
                // This is a positional call, so the argument order must match the primary
                // constructor's parameter order exactly.
                Model3DState(
                    layerId, layerIndex, layerName, modelType,
                    rotX, rotY, rotZ, panX, panY, zoom, lightYaw, lightPitch,
                    renderMode, baseColor, wireframeColor, posePreset, jointAngles, jointRestOffsets
                )
            } catch (_: Exception) {
                // Only an Exception thrown during manual parsing produces null; a string with no
                // usable pairs still yields an all-default state.
                null
            }
        }

        /** `name=value` pairs joined by `;`, as [toJsonString] writes them; unreadable pairs are skipped. */
        private fun jointMapOf(str: String): Map<String, Float> =
            str.split(";").mapNotNull { pair ->
                val parts = pair.split("=")
                // A piece counts only if "=" splits it into exactly two parts and the second part
                // parses as a Float. For example, "a=30.0;b=x;c=1=2" gives {a=30.0}. An empty
                // input splits into one empty piece and returns an empty map.
                if (parts.size == 2) parts[1].toFloatOrNull()?.let { parts[0] to it } else null
            }.toMap()
    }

    /**
     * This is true when BuiltinModel3D.fromId finds an entry for modelType.
     */
    val isBuiltin: Boolean get() = BuiltinModel3D.fromId(modelType) != null
    val isRigged: Boolean get() = modelType in setOf("", "", "", "", "") ||
            modelType.endsWith("", ignoreCase = true) ||
            modelType.endsWith("", ignoreCase = true) ||
            modelType.endsWith("", ignoreCase = true)

    fun toJsonString(): String {
        // Joint entries are flattened into one string so they fit in a single JSON string value.
        // jointMapOf expects names and values that contain no ";" or "=".
        val jointJson = jointAngles.entries.joinToString(";") { "${it.key}=${it.value}" }
        val restJson = jointRestOffsets.entries.joinToString(";") { "${it.key}=${it.value}" }
        // The JSON is built by hand: only layerName and modelType have their double quotes
        // backslash-escaped. Floats use Kotlin's toString (for example 15.0), and colors are
        // written as plain decimal Longs, which both readers parse with optLong or toLongOrNull.
        return """{"layerId":$layerId,"layerIndex":$layerIndex,"layerName":"${layerName.replace("\"", "\\\"")}","modelType":"${modelType.replace("\"", "\\\"")}","rotX":$rotX,"rotY":$rotY,"rotZ":$rotZ${""}$panX${""}$panY,"zoom":$zoom,"lightYaw":$lightYaw,"lightPitch":$lightPitch,"renderMode":"${renderMode.id}","baseColor":$baseColor,"wireframeColor":$wireframeColor,"posePreset":"$posePreset","jointAngles":"$jointJson","jointRestOffsets":"$restJson"}"""
    }
}
