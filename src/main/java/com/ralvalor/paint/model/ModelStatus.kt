/*
 * Describes the model as one of four states: not downloaded, downloading with percent and byte
 * counts, ready with path, file name, custom flag and optional preset, or failed with a message.
 */
package com.ralvalor.paint.model

sealed class ModelStatus {
    /** 模型不可用。 */
    object NotDownloaded : ModelStatus()

    /** 模型下载中,携带进度百分比与字节数。 */
    data class Downloading(
        val progressPercent: Int,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : ModelStatus()

    /** 模型已就绪,携带模型路径。 */
    data class Ready(
        val modelPath: String,
        val isCustom: Boolean,
        val fileName: String,
        val preset: ShadingModelPreset? = null
    ) : ModelStatus()

    /** 模型出错,携带错误信息。 */
    data class Error(val message: String) : ModelStatus()
}
