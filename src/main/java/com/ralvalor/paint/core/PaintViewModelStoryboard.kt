/*
 * Keeps the view model's SRT storyboard state in step with the native core, and imports an SRT
 * file as a new animated layer. The sync reads the stored layout flag, fps, cue text and track
 * index from revision assets once, guarded by `probed`. After that, each call re-resolves the
 * track by its stable layer id and rebuilds `frames`. The import reads and validates the file on
 * the IO dispatcher, then inside `runCore` creates the layer and its keyframes, undoing the work
 * on failure, and writes the same assets the sync reads. If the storyboard `generation` changes
 * mid-import, that import's results are dropped.
 */
package com.ralvalor.paint.core

import android.net.Uri
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import com.ralvalor.paint.model.SrtImportException
import com.ralvalor.paint.model.SrtStoryboard
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun PaintViewModel.syncStoryboardFromNative() {
    val state = anim.storyboard
    if (!state.probed) {
        // Only an asset that decodes to exactly "single-frame" turns the mode on; a missing asset
        // means false.
        state.singleFrameMode = RalvalorCoreBridge.revAssetBytes("ralvalor.anim.storyboard.srt.layout")
            ?.decodeToString() == "single-frame"
        // A stored value is used only if it parses into 1..240; otherwise the current framerate is
        // clamped, so a stored "0" with framerate 500 gives 240.
        state.fps = RalvalorCoreBridge.revAssetBytes("ralvalor.anim.storyboard.srt.fps")
            ?.decodeToString()
            ?.toIntOrNull()
            ?.takeIf { it in 1..240 }
            ?: anim.framerate.coerceIn(1, 240)
        // An empty asset gives no cues, and any decode or parse failure also gives no cues instead
        // of throwing.
        state.cues = runCatching {
            RalvalorCoreBridge.revAssetBytes("ralvalor.anim.storyboard.srt")
                ?.takeIf { it.isNotEmpty() }
                ?.let { SrtStoryboard.decode(it) }
                ?.let(SrtStoryboard::parse)
                .orEmpty()
        }.getOrDefault(emptyList())
        // A stored track index is never checked against layer names; it only has to fall in range
        // below.
        val storedTrack = RalvalorCoreBridge.revAssetBytes("ralvalor.anim.storyboard.srt.track")
            ?.decodeToString()
            ?.toIntOrNull()
        // Fallback when no index was stored: with cues present, take the highest layer at index 1
        // or above whose name equals a known name or extends it after a space, e.g. "SRT
        // storyboard 2". Without a match this is -1.
        val legacyTrack = state.cues.takeIf { itCues ->
            itCues.isNotEmpty()
        }?.let {
            val legacyNames = setOf("SRT 分镜", "SRT storyboard")
            (1 until RalvalorCoreBridge.layerCount()).lastOrNull { layer ->
                val current = RalvalorCoreBridge.layerName(layer)
                legacyNames.any { name ->
                    current == name || current.startsWith("$name ")
                }
            } ?: -1
        } ?: -1
        val trackIndex = storedTrack ?: legacyTrack
        // Layer 0 and out-of-range indices are rejected, which leaves `trackId` as it was.
        if (trackIndex in 1 until RalvalorCoreBridge.layerCount()) {
            state.trackId = RalvalorCoreBridge.layerId(trackIndex)
        }
        // Set even when no track was found, so the assets are read only once per probe.
        state.probed = true
    }
    // Must run first, because the frames below index `keyframeCache` and `lastFrameHold` by
    // `trackIndex`.
    syncStoryboardTrackFromNative()
    // Single-frame mode builds shots from the track's keyframes, with a last-frame hold that
    // defaults to 1. Otherwise frames come from the cue times at `fps`, and a failure there gives
    // an empty list.
    state.frames = if (state.singleFrameMode) {
        SrtStoryboard.resizedShots(
            state.cues,
            anim.keyframeCache[state.trackIndex].orEmpty(),
            anim.lastFrameHold[state.trackIndex] ?: 1,
        )
    } else runCatching {
        SrtStoryboard.frames(state.cues, state.fps)
    }.getOrDefault(emptyList())
}

/**
 * Layer indices shift when layers are reordered, so the index is looked up again from the stored
 * id. The index asset is rewritten only when it changes, including to -1 once the layer is gone.
 */
internal fun PaintViewModel.syncStoryboardTrackFromNative() {
    val state = anim.storyboard
    // Nothing to resolve before the first probe or without a track id.
    if (!state.probed || state.trackId == 0L) return
    val index = (0 until RalvalorCoreBridge.layerCount())
        .firstOrNull { RalvalorCoreBridge.layerId(it) == state.trackId } ?: -1
    if (index != state.trackIndex) {
        state.trackIndex = index
        RalvalorCoreBridge.storeRevAsset("ralvalor.anim.storyboard.srt.track", index.toString().toByteArray(Charsets.UTF_8))
    }
}

/**
 * True only for the layer whose id matches the storyboard track, and only while cues exist.
 */
internal fun PaintViewModel.isStoryboardTrackOnRenderThread(layer: Int): Boolean =
    anim.storyboard.cues.isNotEmpty() &&
        anim.storyboard.trackId != 0L &&
        RalvalorCoreBridge.layerId(layer) == anim.storyboard.trackId

internal fun PaintViewModel.animationImportSrt(uri: Uri) {
    val state = anim.storyboard
    // An import is refused while another SRT or media import runs, or when animation is off.
    if (state.importing || isImportingMedia || !anim.enabled) return
    // Captured so each later step can detect that the storyboard moved on.
    val generation = state.generation
    state.importing = true
    isImportingMedia = true
    animationPause()
    viewModelScope.launch {
        val imported = try {
            withContext(Dispatchers.IO) {
                val raw = appContext.contentResolver.openInputStream(uri)
                    ?.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // Copies in chunks and aborts before writing a chunk that would push
                            // the total past 1048576 bytes; exactly 1048576 still passes.
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (output.size() + read > 1048576) {
                                    throw SrtImportException(SrtImportException.Reason.TOO_LARGE)
                                }
                                output.write(buffer, 0, read)
                            }
                        }.toByteArray()
                    } ?: throw IOException("Cannot open subtitle")
                val cues = SrtStoryboard.parse(SrtStoryboard.decode(raw))
                // The re-encoded form is what gets stored, so its size is checked against the same
                // limit.
                val encoded = SrtStoryboard.encode(cues)
                if (encoded.size > 1048576) {
                    throw SrtImportException(SrtImportException.Reason.TOO_LARGE)
                }
                cues to encoded
            }
        } catch (error: Exception) {
            // The media flag is always released, but the storyboard flag and toast belong to the
            // current generation only. Cancellation is rethrown without a toast.
            isImportingMedia = false
            if (generation == state.generation) {
                state.importing = false
                if (error !is CancellationException) {
                    showActionToast(error.srtErrorResource())
                }
            }
            if (error is CancellationException) throw error
            return@launch
        }
        if (generation != state.generation) {
            isImportingMedia = false
            return@launch
        }
        // Set inside the core block and read by `onDone` to pick success handling or the failure
        // toast.
        var committed = false
        var trackIndex = -1
        var failureResource = R.string.srt_error_import
        var committedFps = state.fps
        runCore(true, onDone = {
            isImportingMedia = false
            if (generation != state.generation) return@runCore
            state.importing = false
            if (committed) {
                anim.selectedTrack = trackIndex
                anim.selectedFrames = emptySet()
                modified = true
                hasPendingMajorOp = true
                onPaintingActivity()
                // Scrolls the timeline so the playhead, moved to the first shot, stays in view.
                anim.scrollPx = anim.currentTime * anim.frameWidthPx
                anim.toolbarExpanded = false
                layerRevision++
                refreshLayerThumbs(true)
                showActionToast(R.string.srt_import_success)
            } else {
                showActionToast(failureResource)
            }
        }) {
            // Returning here leaves `committed` false, so `onDone` shows the generic failure.
            if (generation != state.generation || !RalvalorCoreBridge.animationEnabled()) return@runCore
            committedFps = RalvalorCoreBridge.animationFramerate()
            val shots = SrtStoryboard.oneFrameShots(imported.first)
            val sourceLayer = RalvalorCoreBridge.currentLayerIndex()
            val sourceTime = RalvalorCoreBridge.animationCurrentTime()
            // The layer, time and count are recorded so a failure can restore them and confirm
            // exactly one layer was added.
            val originalLayerCount = RalvalorCoreBridge.layerCount()
            var insertedTrackId: Long? = null
            val created = try {
                RalvalorCoreBridge.setCurrentLayer(0)
                RalvalorCoreBridge.addLayer(appContext.getString(R.string.srt_layer_name))
                check(RalvalorCoreBridge.layerCount() == originalLayerCount + 1)
                val inserted = RalvalorCoreBridge.currentLayerIndex()
                val trackId = RalvalorCoreBridge.layerId(inserted)
                insertedTrackId = trackId
                // 已存在 depth==0 的图层时，把新图层移到最后一个这样的图层之上。
                val backgroundLayerDepth = 0
                // Lower indices are checked too, but the new layer is moved only when a depth-0
                // layer sits above it.
                val backgroundAbove = (0 until RalvalorCoreBridge.layerCount())
                    .lastOrNull { layer ->
                        layer != inserted && RalvalorCoreBridge.layerDepth(layer) == backgroundLayerDepth
                    }
                if (backgroundAbove != null && backgroundAbove > inserted) {
                    check(RalvalorCoreBridge.moveLayerAbove(inserted, backgroundAbove))
                }
                // Moving the layer changes indices, so the track is found again by its id.
                val track = (0 until RalvalorCoreBridge.layerCount())
                    .first { RalvalorCoreBridge.layerId(it) == trackId }
                RalvalorCoreBridge.setCurrentLayer(track)
                check(RalvalorCoreBridge.enableLayerAnimation(track))
                // 用 undo 宏把逐个 addKeyframe 合并为一条撤销记录。
                RalvalorCoreBridge.beginUndoMacro(appContext.getString(R.string.srt_import_title))
                try {
                    // The first rejected keyframe aborts via `check`; `finally` still closes the
                    // undo macro.
                    shots.forEach { frame ->
                        check(RalvalorCoreBridge.addKeyframe(track, frame.start))
                    }
                } finally {
                    RalvalorCoreBridge.endUndoMacro()
                }
                trackIndex = track
                true
            } catch (e: Exception) {
                Log.e("RP_SRT", "Storyboard creation failed", e)
                false
            }
            // Rollback removes the inserted layer, found by id, only if one was created. It then
            // restores the prior layer and time and resyncs.
            if (!created) {
                (0 until RalvalorCoreBridge.layerCount())
                    .firstOrNull {
                        insertedTrackId != null &&
                            RalvalorCoreBridge.layerId(it) == insertedTrackId
                    }
                    ?.let { RalvalorCoreBridge.removeLayer(it) }
                RalvalorCoreBridge.setCurrentLayer(sourceLayer)
                RalvalorCoreBridge.setAnimationCurrentTime(sourceTime, false)
                syncLayersFromNative()
                syncAnimationFromNative()
                return@runCore
            }
            state.cues = imported.first
            state.fps = committedFps
            state.singleFrameMode = true
            state.trackId = RalvalorCoreBridge.layerId(trackIndex)
            // -1 differs from any real index, so the next track sync stores the index asset for
            // this layer.
            state.trackIndex = -1
            state.probed = true
            // The same keys `syncStoryboardFromNative` reads, so a later probe restores this
            // storyboard.
            RalvalorCoreBridge.storeRevAsset(
                "ralvalor.anim.storyboard.srt.layout",
                "single-frame".toByteArray(Charsets.UTF_8),
            )
            RalvalorCoreBridge.storeRevAsset("ralvalor.anim.storyboard.srt", imported.second)
            RalvalorCoreBridge.storeRevAsset(
                "ralvalor.anim.storyboard.srt.fps",
                committedFps.toString().toByteArray(Charsets.UTF_8),
            )
            RalvalorCoreBridge.setAnimationCurrentTime(shots.first().start, false)
            syncLayersFromNative()
            syncAnimationFromNative()
            committed = true
        }
    }
}

/**
 * `SrtImportException` reasons get specific messages; any other exception, such as the IOException
 * above, gets the generic one.
 */
private fun Exception.srtErrorResource(): Int = when ((this as? SrtImportException)?.reason) {
    SrtImportException.Reason.INVALID -> R.string.srt_error_invalid
    SrtImportException.Reason.TOO_LARGE -> R.string.srt_error_large
    SrtImportException.Reason.OVERLAP -> R.string.srt_error_overlap
    SrtImportException.Reason.FRAME_COLLISION -> R.string.srt_error_frames
    null -> R.string.srt_error_import
}
