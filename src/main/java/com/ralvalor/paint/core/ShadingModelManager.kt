package com.ralvalor.paint.core

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralvalor.paint.model.ModelStatus
import com.ralvalor.paint.model.ShadingModelPreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The depth model of the shading assist: which model is active (a downloaded preset or an
 * imported custom file), its download and its status.
 */
object ShadingModelManager {
    private const val PREFS = "shading_model_prefs"

    /**
     * Setting (in [PREFS]) with the base URL the model files are fetched from; the model's file
     * name is appended. When unset there is no mirror and a download fails.
     */
    const val KEY_MIRROR_BASE = "mirror_base_url"

    var status: ModelStatus by mutableStateOf(ModelStatus.NotDownloaded)
        private set

    var currentPreset: ShadingModelPreset = ShadingModelPreset.DEPTH_ANYTHING
    @set:JvmName("setIsCustomActive")
    var isCustomActive: Boolean = false

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var downloadJob: Job? = null
    private var mirrorBase: String? = null

    fun setModelStatus(s: ModelStatus) { status = s }

    fun setCustomActive(active: Boolean) { isCustomActive = active }

    fun getModelDir(context: Context): File = File(context.filesDir, "models").apply { mkdirs() }

    private fun customFile(context: Context) = File(getModelDir(context), "custom_shading.onnx")

    private fun presetFile(context: Context, preset: ShadingModelPreset) = File(getModelDir(context), preset.fileName)

    private fun loadPrefs(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        currentPreset = ShadingModelPreset.fromId(p.getString("selected_preset", currentPreset.id) ?: currentPreset.id)
        isCustomActive = p.getBoolean("use_custom", false)
        mirrorBase = p.getString(KEY_MIRROR_BASE, null)?.takeIf { it.isNotBlank() }
    }

    /** The model file to run: the custom one when chosen and present, else the preset's download; null if neither. */
    fun getActiveModelFile(context: Context): File? {
        loadPrefs(context)
        val custom = customFile(context)
        if (isCustomActive && custom.isFile && custom.length() > 0) return custom
        return presetFile(context, currentPreset).takeIf { it.isFile && it.length() > 0 }
    }

    /** Re-reads the settings and files and sets [status] (unless a download is running). */
    fun checkStatus(context: Context) {
        if (status is ModelStatus.Downloading && downloadJob?.isActive == true) return
        val f = getActiveModelFile(context)
        status = if (f == null) ModelStatus.NotDownloaded
        else ModelStatus.Ready(f.absolutePath, isCustomActive && f == customFile(context), f.name, if (isCustomActive && f == customFile(context)) null else currentPreset)
    }

    fun getMirrorsForPreset(preset: ShadingModelPreset): List<String> =
        mirrorBase?.let { listOf(it.trimEnd('/') + "/" + preset.fileName) } ?: emptyList()

    fun selectPreset(preset: ShadingModelPreset, context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("selected_preset", preset.id).putBoolean("use_custom", false).apply()
        currentPreset = preset
        isCustomActive = false
        checkStatus(context)
    }

    fun selectCustomModel(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("use_custom", true).apply()
        isCustomActive = true
        checkStatus(context)
    }

    suspend fun importCustomModel(context: Context, uri: Uri): Result<File> = importCustomModelFile(context, uri)

    /** Downloads (or copies from the bundled assets) [preset]'s model; status follows its progress. */
    fun startDownload(context: Context, preset: ShadingModelPreset, onSuccess: () -> Unit, onError: (String) -> Unit) {
        if (downloadJob?.isActive == true) return
        loadPrefs(context)
        val dir = getModelDir(context)
        status = ModelStatus.Downloading(0, 0L, preset.defaultSizeBytes)
        downloadJob = scope.launch {
            runShadingModelDownload(
                context.applicationContext, preset, File(dir, preset.fileName + ".part"),
                File(dir, preset.fileName), preset.defaultSizeBytes, onSuccess, onError,
            )
        }
    }

    fun cancelDownload() { downloadJob?.cancel() }

    fun publishProgress(percent: Int, read: Long, total: Long) {
        status = ModelStatus.Downloading(percent, read, total)
    }

    fun reportDownloadSuccess(file: File, name: String, preset: ShadingModelPreset, onSuccess: () -> Unit) =
        markDownloadReady(file, name, preset, onSuccess)

    fun reportDownloadError(e: Exception, onError: (String) -> Unit) = markDownloadFailed(e, onError)

    fun discardPartialDownload() = markDownloadDiscarded()

    fun onDownloadCancelled() = markDownloadCancelled()
}

/** An imported model becomes the active one. */
internal fun notifyCustomModelImported(file: File) {
    ShadingModelManager.setModelStatus(ModelStatus.Ready(file.absolutePath, true, file.name, null))
}
