/*
 * Extension functions on PaintViewModel compute a shading preview and then apply shading to the
 * drawing. openShadingAssist renders the current layer, and a reference line layer when one is
 * chosen, into downscaled bitmaps on Dispatchers.Default. It estimates depth when a model file
 * exists and turns the depth, or the base bitmap alone, into a normal field, then renders a shaded
 * preview. Depth, normals and bitmaps are cached on the view model, so later light or config
 * changes redo only the stages they affect. Bitmaps are handed to the view model through
 * Dispatchers.Main blocks, and each tracked job is cancelled before it is replaced.
 * closeShadingAssist drops the cache, and applyShadingAssist repeats the pipeline at full canvas
 * size and stamps the result onto a new layer.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import com.ralvalor.paint.model.LayerNodeType
import com.ralvalor.paint.model.ShadingAssistConfig
import com.ralvalor.paint.model.ShadingModelPreset
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Installs a rendered shading-assist preview on [model], recycling the one it
 * replaces. If [scope] is no longer active, the new preview is recycled instead.
 */
internal fun applyShadingAssistPreview(
    scope: CoroutineScope,
    result: Bitmap?,
    model: PaintViewModel,
) {
    // The new result is recycled here because nothing else holds it yet, and the preview already
    // installed is left in place.
    if (!scope.isActive) {
        result?.recycle()
        return
    }

    // The old preview is recycled first because its reference is lost once the field is
    // overwritten.
    model.shadingAssistPreviewBitmap?.recycle()
    model.shadingAssistPreviewBitmap = result
}

fun PaintViewModel.openShadingAssist() {
    // An empty canvas, a missing current layer or a group layer leaves the dialog closed.
    if (coreW <= 0 || coreH <= 0) return
    val layerIdx = currentLayerIndex
    val layer = layers.firstOrNull { it.index == layerIdx }
    if (layer == null || layer.isGroup) return

    ShadingModelManager.checkStatus(appContext)

    // Keep the previous reference layer if still usable, else pick a layer named like line art,
    // else the nearest visible plain layer above the current one.
    val previousId = shadingAssistConfig.referenceLineLayerId
    // The previous reference is kept only if it is not the current layer and still exists as a
    // non-group PAINT layer.
    val previousStillValid = previousId != null && previousId != layerIdx
            && layers.any { it.index == previousId && !it.isGroup && it.nodeType == LayerNodeType.PAINT }
    val refLineId = if (previousStillValid) previousId else {
        val namedLine = layers.firstOrNull {
            it.index != layerIdx && !it.isGroup && it.nodeType == LayerNodeType.PAINT
                    && (it.name.contains("\u7ebf", ignoreCase = true) || it.name.contains("line", ignoreCase = true))
        }
        // Example: with current layer 3 and visible plain layers 1, 4 and 6, the fallback picks 4,
        // the lowest index above 3. If none qualifies, refLineId is null and no line bitmap is
        // used.
        if (namedLine != null) namedLine.index
        else layers.filter { it.index > layerIdx && !it.isGroup && it.nodeType == LayerNodeType.PAINT && it.visible }
            .minByOrNull { it.index }?.index
    }
    shadingAssistConfig = shadingAssistConfig.copy(referenceLineLayerId = refLineId)

    // Example: a 2048x1024 canvas gives scale 0.25 and a 512x256 preview. A 100x40 canvas keeps
    // scale 1, but the 64 px floor makes it 100x64.
    val maxDim = maxOf(coreW, coreH).coerceAtLeast(1)
    val scale = if (maxDim > 512) 512f / maxDim else 1f
    val targetW = (coreW * scale).toInt().coerceAtLeast(64)
    val targetH = (coreH * scale).toInt().coerceAtLeast(64)

    shadingAssistDialogOpen = true
    shadingAssistIsProcessing = true

    // Both jobs are cancelled so that a run still in flight cannot publish its bitmaps or cached
    // fields over this one.
    shadingAssistComputeJob?.cancel()
    shadingAssistRenderJob?.cancel()
    shadingAssistComputeJob = viewModelScope.launch(Dispatchers.Default) {
        val baseBmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val baseOk = renderLayerPixels(layerIdx, baseBmp)
        // On a failed render or a cancellation, the finish step still runs on the main thread and
        // receives baseOk.
        if (!baseOk || !isActive) {
            baseBmp.recycle()
            withContext(Dispatchers.Main, OpenShadingAssistFinish(this@openShadingAssist, baseOk, null).asBlock())
            return@launch
        }
        // The base bitmap goes to the view model, while the preview starts as a separate mutable
        // copy of it. That way closeShadingAssist can recycle the preview and the base
        // independently.
        withContext(Dispatchers.Main, OpenShadingAssistSetBaseBitmap(this@openShadingAssist, baseBmp, null).asBlock())
        withContext(Dispatchers.Main) {
            shadingAssistPreviewBitmap = baseBmp.copy(Bitmap.Config.ARGB_8888, true)
        }

        var lineBmp: Bitmap? = null
        if (refLineId != null) {
            val lineTmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
            val lineOk = renderLayerPixels(refLineId, lineTmp)
            // A line layer that fails to render is recycled and treated as no line reference at
            // all.
            if (lineOk) lineBmp = lineTmp else lineTmp.recycle()
        }
        // The line bitmap is wrapped in a Ref so the main-thread step receives it by reference.
        val lineRef = Ref.ObjectRef<Bitmap?>().also { it.element = lineBmp }
        withContext(Dispatchers.Main, OpenShadingAssistSetLineBitmap(this@openShadingAssist, lineRef, null).asBlock())

        val modelFile = ShadingModelManager.getActiveModelFile(appContext)
        var modelMissing = false
        // Depth is tried only when an active model file exists. A null result despite a file sets
        // modelMissing, which is passed on as the fallback flag.
        val rawDepth = if (modelFile != null) {
            ShadingAssistEngine.estimateRawDepth(baseBmp, lineBmp, modelFile, targetW).also {
                if (it == null) modelMissing = true
            }
        } else {
            null
        }
        // This check follows the depth estimate, the slowest step, so a cancelled run does not
        // overwrite the cached depth.
        if (!isActive) {
            return@launch
        }
        // The cached depth lets updateShadingConfig rebuild normals after a smoothness change
        // without estimating depth again.
        shadingAssistRawDepth = rawDepth

        // Without depth, the normals are derived from the base bitmap alone.
        val normalField = if (rawDepth != null) {
            ShadingAssistEngine.computeNormalFieldFromDepth(rawDepth, shadingAssistConfig.volumeSmoothness)
        } else {
            ShadingAssistEngine.generateCspNormalField(baseBmp, shadingAssistConfig.volumeSmoothness, targetW)
        }
        // triggerShadingPreviewRender reads this cached field whenever light or other render-only
        // settings change.
        shadingAssistNormalField = normalField

        val shadedBmp = ShadingAssistEngine.renderShadingBitmap(
            normalField, baseBmp, lineBmp, shadingAssistConfig, targetW, targetH
        )

        val fallback = Ref.BooleanRef().also { it.element = modelMissing }
        withContext(Dispatchers.Main, OpenShadingAssistSetPreview(shadedBmp, this@openShadingAssist, fallback, null).asBlock())
    }
}

/**
 * Light direction affects only rendering, so the cached normal field is reused.
 */
fun PaintViewModel.updateShadingLight(azimuth: Float, elevation: Float) {
    shadingAssistConfig = shadingAssistConfig.copy(lightAzimuthDeg = azimuth, lightElevationDeg = elevation)
    triggerShadingPreviewRender()
}

fun PaintViewModel.updateShadingConfig(newConfig: ShadingAssistConfig, reloadLineart: Boolean = false) {
    // A new line layer, a model toggle or a smoothness change before a recompute has finished needs
    // new depth. A smoothness change with cached depth only rebuilds normals. Anything else just
    // re-renders the existing field.
    val lineLayerChanged = reloadLineart || (shadingAssistIsProcessing && newConfig.volumeSmoothness != shadingAssistConfig.volumeSmoothness) ||
        newConfig.referenceLineLayerId != shadingAssistConfig.referenceLineLayerId
    // The new config is stored before the base-bitmap check, so it is kept even when no preview
    // exists. openShadingAssist starts from it next time.
    val modelChanged = newConfig.useAiModel != shadingAssistConfig.useAiModel
    val smoothnessChanged = newConfig.volumeSmoothness != shadingAssistConfig.volumeSmoothness
    shadingAssistConfig = newConfig
    val baseBmp = shadingAssistBaseBitmap
    // Without a live base bitmap there is nothing to recompute, so only the config changes.
    if (baseBmp == null || baseBmp.isRecycled) return

    if (!lineLayerChanged && !modelChanged) {
        val depth = shadingAssistRawDepth
        // Example: with cached depth, moving smoothness from 0.3 to 0.6 reruns only
        // computeNormalFieldFromDepth and rendering, not depth estimation.
        if (smoothnessChanged && depth != null) {
            shadingAssistComputeJob?.cancel()
            shadingAssistComputeJob = viewModelScope.launch(Dispatchers.Default) {
                val newField = ShadingAssistEngine.computeNormalFieldFromDepth(depth, newConfig.volumeSmoothness)
                if (!isActive) {
                    return@launch
                }
                shadingAssistNormalField = newField
                val shadedBmp = ShadingAssistEngine.renderShadingBitmap(
                    newField, baseBmp, shadingAssistLineBitmap, shadingAssistConfig, baseBmp.width, baseBmp.height
                )
                // Passing the withContext scope means a run cancelled during the switch recycles
                // its result instead of installing it.
                withContext(Dispatchers.Main) { applyShadingAssistPreview(this, shadedBmp, this@updateShadingConfig) }
            }
            return
        }
        triggerShadingPreviewRender()
        return
    }

    shadingAssistComputeJob?.cancel()
    shadingAssistIsProcessing = true
    shadingAssistComputeJob = viewModelScope.launch(Dispatchers.Default) {
        // The line bitmap is rendered again, at the base bitmap's size, only when the line layer
        // changed or a reload was requested.
        if (lineLayerChanged) {
            var newLineBmp: Bitmap? = null
            if (newConfig.referenceLineLayerId != null) {
                val tmp = Bitmap.createBitmap(baseBmp.width, baseBmp.height, Bitmap.Config.ARGB_8888)
                if (renderLayerPixels(newConfig.referenceLineLayerId, tmp)) {
                    newLineBmp = tmp
                } else {
                    tmp.recycle()
                }
            }
            withContext(Dispatchers.Main, UpdateShadingConfigSetLineBitmap(this@updateShadingConfig, newLineBmp, null).asBlock())
        }
        // The cached line bitmap is read after the main-thread step, so it already reflects the
        // line just rendered.
        val lineBmp = shadingAssistLineBitmap

        val mFile = ShadingModelManager.getActiveModelFile(appContext)
        var modelMissing = false
        // Unlike openShadingAssist, depth here also requires useAiModel. With the model off,
        // normals always come from the base bitmap.
        val rawDepth = if (mFile != null && newConfig.useAiModel) {
            ShadingAssistEngine.estimateRawDepth(baseBmp, lineBmp, mFile, baseBmp.width).also {
                if (it == null) modelMissing = true
            }
        } else {
            null
        }
        if (!isActive) {
            return@launch
        }
        shadingAssistRawDepth = rawDepth

        val newField = if (rawDepth != null) {
            ShadingAssistEngine.computeNormalFieldFromDepth(rawDepth, newConfig.volumeSmoothness)
        } else {
            ShadingAssistEngine.generateCspNormalField(baseBmp, newConfig.volumeSmoothness, baseBmp.width)
        }
        shadingAssistNormalField = newField

        val shadedBmp = ShadingAssistEngine.renderShadingBitmap(
            newField, baseBmp, lineBmp, shadingAssistConfig, baseBmp.width, baseBmp.height
        )
        val fallback = Ref.BooleanRef().also { it.element = modelMissing }
        withContext(Dispatchers.Main, UpdateShadingConfigSetPreview(shadedBmp, this@updateShadingConfig, fallback, null).asBlock())
    }
}

/**
 * Nothing is rendered until both a normal field and a live base bitmap are cached. Each call
 * cancels the previous render, so rapid slider changes only finish the latest one.
 */
private fun PaintViewModel.triggerShadingPreviewRender() {
    val currentField = shadingAssistNormalField ?: return
    val baseBmp = shadingAssistBaseBitmap ?: return
    if (baseBmp.isRecycled) return
    shadingAssistRenderJob?.cancel()
    shadingAssistRenderJob = viewModelScope.launch(Dispatchers.Default) {
        val shadedBmp = ShadingAssistEngine.renderShadingBitmap(
            currentField, baseBmp, shadingAssistLineBitmap, shadingAssistConfig, baseBmp.width, baseBmp.height
        )
        // A cancelled render recycles its own bitmap and leaves the current preview untouched.
        if (!isActive) {
            shadedBmp?.recycle()
            return@launch
        }
        withContext(Dispatchers.Main, TriggerShadingPreviewRenderSetPreview(shadedBmp, this@triggerShadingPreviewRender, null).asBlock())
    }
}

fun PaintViewModel.closeShadingAssist() {
    shadingAssistDialogOpen = false
    // Jobs are cancelled, and the bitmaps they read are recycled only after those jobs have finished.
    val computeJob = shadingAssistComputeJob
    val renderJob = shadingAssistRenderJob
    computeJob?.cancel()
    shadingAssistComputeJob = null
    renderJob?.cancel()
    shadingAssistRenderJob = null
    // Clearing depth and normals at once makes later config or light updates find nothing cached
    // and return early.
    shadingAssistRawDepth = null
    shadingAssistNormalField = null
    // Each field is nulled before its bitmap is recycled, so no new render picks up a bitmap that
    // is about to be recycled.
    val preview = shadingAssistPreviewBitmap
    shadingAssistPreviewBitmap = null
    val base = shadingAssistBaseBitmap
    shadingAssistBaseBitmap = null
    val line = shadingAssistLineBitmap
    shadingAssistLineBitmap = null
    // This runs on viewModelScope's main dispatcher. join waits until the cancelled jobs have
    // actually stopped reading the bitmaps.
    viewModelScope.launch {
        computeJob?.join()
        renderJob?.join()
        preview?.recycle()
        base?.recycle()
        line?.recycle()
    }
}

fun PaintViewModel.applyShadingAssist(onComplete: () -> Unit = {}) {
    val layerIdx = currentLayerIndex
    // The processing flag blocks re-entry, including while a preview computation is still marked
    // as processing. The layer index is captured before the flag check and the launch.
    if (coreW <= 0 || coreH <= 0 || shadingAssistIsProcessing) return
    shadingAssistIsProcessing = true
    shadingAssistComputeJob?.cancel()

    shadingAssistComputeJob = viewModelScope.launch(Dispatchers.Default) {
        // Unlike the preview, this pass renders at the full canvas size.
        val w = coreW
        val h = coreH
        val sketchBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val sketchOk = renderLayerPixels(layerIdx, sketchBmp)
        if (!sketchOk || !isActive) {
            sketchBmp.recycle()
            // A layer that renders nothing gets the need-layer toast; a cancelled run ends silently.
            val finish = if (sketchOk) ApplyShadingAssistFinish(this@applyShadingAssist, null)
            else ApplyShadingAssistNeedLayerToast(this@applyShadingAssist, null)
            withContext(Dispatchers.Main, finish.asBlock())
            return@launch
        }

        val refLineId = shadingAssistConfig.referenceLineLayerId
        var lineBmp: Bitmap? = null
        if (refLineId != null) {
            val lineTmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val lineOk = renderLayerPixels(refLineId, lineTmp)
            if (lineOk) lineBmp = lineTmp else lineTmp.recycle()
        }

        val mFile = ShadingModelManager.getActiveModelFile(appContext)
        // Here a requested model with no file aborts with a toast, whereas the preview falls back
        // to the base-bitmap normals.
        if (mFile == null && shadingAssistConfig.useAiModel) {
            sketchBmp.recycle()
            lineBmp?.recycle()
            withContext(Dispatchers.Main, ApplyShadingAssistModelMissingToast(this@applyShadingAssist, null).asBlock())
            return@launch
        }
        // Example: a 3000x2000 canvas with downsampleTargetSize 1024 gives fullRes 1024, and
        // 300x200 gives 512. coerceIn throws if downsampleTargetSize is below 512.
        val fullRes = minOf(w, h).coerceIn(512, shadingAssistConfig.downsampleTargetSize)
        val rawDepth = if (mFile != null && shadingAssistConfig.useAiModel) {
            ShadingAssistEngine.estimateRawDepth(sketchBmp, lineBmp, mFile, fullRes)
        } else {
            null
        }
        if (!isActive) {
            sketchBmp.recycle()
            lineBmp?.recycle()
            return@launch
        }

        val normalField = if (rawDepth != null) {
            ShadingAssistEngine.computeNormalFieldFromDepth(rawDepth, shadingAssistConfig.volumeSmoothness)
        } else {
            ShadingAssistEngine.generateCspNormalField(sketchBmp, shadingAssistConfig.volumeSmoothness, fullRes)
        }

        val shadingResult = ShadingAssistEngine.renderShadingBitmap(
            normalField, sketchBmp, lineBmp, shadingAssistConfig, w, h
        )
        // The inputs are recycled once the shaded bitmap exists, because nothing later reads them.
        sketchBmp.recycle()
        lineBmp?.recycle()

        // A null result and a cancellation both reset the processing flag and show the failure
        // toast.
        if (shadingResult == null || !isActive) {
            shadingResult?.recycle()
            withContext(Dispatchers.Main) {
                shadingAssistIsProcessing = false
                Toast.makeText(appContext, "\u9634\u5f71\u751f\u6210\u5931\u8d25", Toast.LENGTH_LONG).show()
            }
            return@launch
        }

        // The bitmap returned by swapRedAndBlueForStamp is what gets stamped, and the finally
        // block recycles it even if stamping throws.
        val resultSwapped = ImageImportHelper.swapRedAndBlueForStamp(shadingResult)

        // Core calls run first. onDone then refreshes the layer UI, closes the assist (freeing
        // preview bitmaps), shows success and calls onComplete.
        runCore(false, onDone = {
            clearLayerSelection()
            notifyLayerChanged(structureChanged = true)
            closeShadingAssist()
            Toast.makeText(appContext, R.string.shading_assist_toast_success, Toast.LENGTH_SHORT).show()
            onComplete()
        }) {
            val shadingLayerName = appContext.getString(R.string.shading_assist_layer_name)
            RalvalorCoreBridge.addLayer(shadingLayerName)
            // The index is read after addLayer, so the blend mode and clipping apply to the layer
            // just added.
            val newIdx = RalvalorCoreBridge.currentLayerIndex()
            // Multiply blending lets the shading darken the layers beneath rather than cover them.
            RalvalorCoreBridge.setLayerBlendMode(newIdx, "multiply")
            RalvalorCoreBridge.setLayerClipped(newIdx, true)
            try {
                RalvalorCoreBridge.stampBitmap(0, 0, resultSwapped)
            } finally {
                resultSwapped.recycle()
            }
        }
    }
}

/**
 * This turns runCore's callback into a suspension. The target bitmap is filled on the core's side,
 * and the Boolean reports success.
 */
private suspend fun PaintViewModel.renderLayerPixels(layerIndex: Int, target: Bitmap): Boolean =
    suspendCancellableCoroutine { cont ->
        runCore(false) {
            // Fall back to the thumbnail renderer when the native canvas call is unavailable.
            val ok = try {
                RalvalorCoreBridge.renderLayerCanvas(layerIndex, target)
            } catch (e: UnsatisfiedLinkError) {
                RalvalorCoreBridge.renderLayerThumb(layerIndex, target)
            }
            // The resume is skipped if the caller was cancelled while the core was rendering.
            if (cont.isActive) {
                cont.resume(ok)
            }
        }
    }

fun PaintViewModel.switchShadingModelPreset(preset: ShadingModelPreset) {
    // reloadLineart set to true forces a new line render and a new depth estimate with the newly
    // selected model.
    ShadingModelManager.selectPreset(preset, appContext)
    updateShadingConfig(shadingAssistConfig, reloadLineart = true)
}

fun PaintViewModel.switchShadingCustomModel() {
    ShadingModelManager.selectCustomModel(appContext)
    updateShadingConfig(shadingAssistConfig, reloadLineart = true)
}

/** The main-thread steps (the OpenShadingAssist*, UpdateShadingConfig*, ApplyShadingAssist* classes) as withContext blocks. */
@Suppress("UNCHECKED_CAST")
private fun Any.asBlock() = this as suspend CoroutineScope.() -> Unit

/**
 * This Java-friendly wrapper takes the view model as a plain parameter.
 */
@JvmName("closeShadingAssistOf")
fun closeShadingAssist(vm: PaintViewModel) = vm.closeShadingAssist()

/** [enabled] switches the depth model on or off; the depth is estimated again either way. */
@JvmName("updateShadingConfigOf")
fun updateShadingConfig(vm: PaintViewModel, newConfig: ShadingAssistConfig, enabled: Boolean) =
    vm.updateShadingConfig(newConfig.copy(useAiModel = enabled), reloadLineart = true)
