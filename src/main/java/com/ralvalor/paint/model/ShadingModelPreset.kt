/*
 * Model presets with a file name, a default byte size and a normal-map flag; fromId returns
 * DEPTH_ANYTHING for any id.
 */
package com.ralvalor.paint.model

enum class ShadingModelPreset(
    val id: String,
    val fileName: String,
    val defaultSizeBytes: Long,
    val isNormalMap: Boolean,
) {
    DEPTH_ANYTHING("depth_anything", "depth_anything_v2_small.onnx", 35615956L, false);

    companion object {
        fun fromId(id: String): ShadingModelPreset = DEPTH_ANYTHING
    }
}
