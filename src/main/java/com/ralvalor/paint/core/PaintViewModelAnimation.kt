package com.ralvalor.paint.core

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.viewModelScope
import com.ralvalor.paint.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Animation: the timeline's calls. Keyframes live in the engine (per animated layer, a bitmap per
// frame time, the last one held for a number of frames); anim mirrors them for the timeline
// (syncAnimationFromNative) after each change.

/** Key of a frame's thumbnail and tag: layer index in the high half, frame time in the low half. */
fun frameThumbKey(layer: Int, time: Int): Long = (layer.toLong() shl 32) or (time.toLong() and 0xFFFFFFFFL)

/** The track the timeline acts on: the one tapped, else the current layer. */
fun selectedTrackIndex(vm: PaintViewModel): Int =
    if (vm.anim.selectedTrack >= 0) vm.anim.selectedTrack else vm.currentLayerIndex

/** Last frame playback shows: the end of the longest animated layer. */
fun playbackEndFrame(vm: PaintViewModel): Int = vm.anim.length - 1

fun getPreviousFrameReference(anim: AnimationState): Boolean = anim.previousFrameReference

/** Reads the engine's animation (on, frame rate, time, keyframes and holds) into [PaintViewModel.anim]. */
internal fun PaintViewModel.syncAnimationFromNative() {
    anim.enabled = RalvalorCoreBridge.animationEnabled()
    anim.framerate = RalvalorCoreBridge.animationFramerate()
    anim.currentTime = RalvalorCoreBridge.animationCurrentTime()
    val keys = HashMap<Int, List<Int>>()
    val holds = HashMap<Int, Int>()
    for (i in 0 until RalvalorCoreBridge.layerCount()) {
        val k = RalvalorCoreBridge.animationKeyframes(i)
        if (k.isEmpty()) continue
        keys[i] = k.toList()
        holds[i] = RalvalorCoreBridge.layerLastFrameHold(i)
    }
    anim.keyframeCache = keys
    anim.lastFrameHold = holds
    anim.length = keys.maxOfOrNull { (i, k) -> k.last() + (holds[i] ?: 1) }?.coerceAtLeast(1) ?: 1
    syncStoryboardFromNative()
    refreshLayerThumbs(false)
}

/** Draws each keyframe's thumbnail again; [force] redraws those already there too. */
internal fun PaintViewModel.refreshLayerThumbs(force: Boolean) {
    val old = if (force) emptyMap() else anim.frameThumbImages
    val w = 56
    val h = 40
    anim.frameThumbImages = anim.keyframeCache.flatMap { (layer, times) -> times.map { layer to it } }.associate { (layer, t) ->
        val key = frameThumbKey(layer, t)
        key to (old[key] ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            RalvalorCoreBridge.renderKeyframeThumb(layer, t, it)
        }.asImageBitmap())
    }
}

/** An edit that isn't a stroke: the canvas is drawn again from the engine. */
internal fun PaintViewModel.onPaintingActivity() {
    scheduleRender(true)
}

/** Runs [block] (several keyframe changes) as one undo step. */
private inline fun animationEdit(block: () -> Unit) {
    RalvalorCoreBridge.beginUndoMacro("animation")
    try {
        block()
    } finally {
        RalvalorCoreBridge.endUndoMacro()
    }
}

/** After the engine's keyframes changed: the timeline, thumbnails and canvas follow. */
private fun PaintViewModel.commitAnimationChange() {
    modified = true
    anim.frameThumbImages = emptyMap()
    syncAnimationFromNative()
    scheduleRender(true)
}

// ── Playhead and playback ──

fun animationSeek(vm: PaintViewModel, time: Int) {
    val t = time.coerceAtLeast(0)
    RalvalorCoreBridge.setAnimationCurrentTime(t, true)
    vm.anim.currentTime = t
    if (vm.anim.shiftTraceActive) vm.loadShiftTraceFrames()
    vm.scheduleRender()
}

@JvmName("animationSeekOf")
fun PaintViewModel.animationSeek(time: Int) = animationSeek(this, time)

/** Plays from the playhead at the frame rate; at the end it starts over when looping, else stops. */
fun PaintViewModel.animationTogglePlay() {
    if (anim.isPlaying) {
        animationPause()
        return
    }
    anim.isPlaying = true
    RalvalorCoreBridge.setOnionSkinSuppressed(true)
    if (anim.currentTime >= playbackEndFrame(this)) animationSeek(0)
    animationPlayJob = viewModelScope.launch {
        while (isActive && anim.isPlaying) {
            delay(1000L / anim.framerate.coerceAtLeast(1))
            val next = anim.currentTime + 1
            if (next > playbackEndFrame(this@animationTogglePlay)) {
                if (!anim.loopPlayback) break
                animationSeek(0)
            } else {
                animationSeek(next)
            }
        }
        anim.isPlaying = false
        RalvalorCoreBridge.setOnionSkinSuppressed(anim.shiftTraceActive)
    }
}

fun PaintViewModel.animationPause() {
    animationPlayJob?.cancel()
    animationPlayJob = null
    if (!anim.isPlaying) return
    anim.isPlaying = false
    RalvalorCoreBridge.setOnionSkinSuppressed(anim.shiftTraceActive)
}

fun PaintViewModel.animationToggleLoop() {
    anim.loopPlayback = !anim.loopPlayback
}

/** Shows the previous frame while held ([animationEndFlipPeek] goes back). */
fun PaintViewModel.animationStartFlipPeek() {
    anim.isFlipPeeking = true
    RalvalorCoreBridge.setAnimationCurrentTime((anim.currentTime - 1).coerceAtLeast(0), true)
    scheduleRender()
}

fun PaintViewModel.animationEndFlipPeek() {
    anim.isFlipPeeking = false
    RalvalorCoreBridge.setAnimationCurrentTime(anim.currentTime, true)
    scheduleRender()
}

// ── Onion skin ──

/** Gives the engine the onion skin the settings ask for: off, one frame each way, or the previous frame only as reference. */
fun PaintViewModel.animationApplyOnionSkin() {
    val on = anim.onionSkin || anim.isTemporaryOnionSkin
    val prev = if (on || anim.previousFrameReference) 1 else 0
    val next = if (on) 1 else 0
    RalvalorCoreBridge.setOnionSkin(prev, next, anim.onionColorBackward, anim.onionColorForward, anim.onionOpacity)
    scheduleRender()
}

fun PaintViewModel.animationStartTemporaryOnionSkin() {
    anim.isTemporaryOnionSkin = true
    animationApplyOnionSkin()
}

fun PaintViewModel.animationEndTemporaryOnionSkin() {
    anim.isTemporaryOnionSkin = false
    animationApplyOnionSkin()
}

fun animationSetPreviousFrameReference(vm: PaintViewModel, on: Boolean) {
    vm.anim.previousFrameReference = on
    vm.animationApplyOnionSkin()
}

@JvmName("animationSetPreviousFrameReferenceOf")
fun PaintViewModel.animationSetPreviousFrameReference(on: Boolean) = animationSetPreviousFrameReference(this, on)

fun animationSetManualKeyframes(vm: PaintViewModel, on: Boolean) {
    vm.anim.manualKeyframes = on
    if (!on) animationSetPreviousFrameReference(vm, false)
}

// ── Shift and trace ──

/** The current layer's keyframes before and after the shown one, for the shift-trace overlay. */
private fun PaintViewModel.loadShiftTraceFrames() {
    val layer = selectedTrackIndex(this)
    val keys = anim.keyframeCache[layer].orEmpty()
    val at = keys.lastOrNull { it <= anim.currentTime }
    fun frame(t: Int?) = t?.let {
        Bitmap.createBitmap(docWidth.coerceAtLeast(1), docHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { b -> RalvalorCoreBridge.renderKeyframeThumb(layer, t, b) }
    }
    anim.shiftTracePrevBitmap = frame(keys.lastOrNull { at != null && it < at })
    anim.shiftTraceNextBitmap = frame(keys.firstOrNull { it > (at ?: -1) })
}

fun animationToggleShiftTrace(vm: PaintViewModel) {
    val on = !vm.anim.shiftTraceActive
    vm.anim.shiftTraceActive = on
    vm.anim.shiftTracePrevTransform = ShiftTransform()
    vm.anim.shiftTraceNextTransform = ShiftTransform()
    if (on) {
        vm.loadShiftTraceFrames()
    } else {
        vm.anim.shiftTracePrevBitmap = null
        vm.anim.shiftTraceNextBitmap = null
    }
    RalvalorCoreBridge.setOnionSkinSuppressed(on || vm.anim.isPlaying)
    vm.scheduleRender()
}

@JvmName("animationToggleShiftTraceOf")
fun PaintViewModel.animationToggleShiftTrace() = animationToggleShiftTrace(this)

fun animationResetShiftTrace(vm: PaintViewModel, target: ShiftTraceTarget) {
    if (target == ShiftTraceTarget.PREV) vm.anim.shiftTracePrevTransform = ShiftTransform()
    else vm.anim.shiftTraceNextTransform = ShiftTransform()
}

// ── Keyframes ──

/** Span of the keyframe at [time]: up to the next one, or the hold for the last. */
private fun PaintViewModel.spanOf(layer: Int, time: Int): Int {
    val keys = anim.keyframeCache[layer].orEmpty()
    val next = keys.firstOrNull { it > time } ?: return anim.lastFrameHold[layer] ?: 1
    return next - time
}

/** Makes [layer] animated when it isn't yet (its pixels become frame 0). */
private fun ensureAnimated(layer: Int): Boolean = RalvalorCoreBridge.enableLayerAnimation(layer)

/**
 * A new keyframe on the selected track right after the block under the playhead, blank or (with
 * [duplicate]) a copy of the frame shown; the playhead moves to it.
 */
fun PaintViewModel.animationAddKeyframe(duplicate: Boolean) {
    val layer = selectedTrackIndex(this)
    if (!ensureAnimated(layer)) return
    syncAnimationFromNative()
    val keys = anim.keyframeCache[layer].orEmpty()
    val at = keys.lastOrNull { it <= anim.currentTime }
    val t = if (at == null) anim.currentTime else at + spanOf(layer, at)
    var ok = false
    animationEdit {
        if (t in keys) rippleFrom(layer, t, 1)
        ok = if (duplicate && at != null) RalvalorCoreBridge.copyKeyframe(layer, at, t) else RalvalorCoreBridge.addKeyframe(layer, t)
    }
    if (!ok) return
    commitAnimationChange()
    animationSeek(t)
}

fun animationAddBlankKeyframeAt(vm: PaintViewModel, layer: Int, time: Int) {
    if (!ensureAnimated(layer)) return
    val keys = RalvalorCoreBridge.animationKeyframes(layer)
    animationEdit {
        if (time in keys) rippleFrom(layer, time, 1)
        RalvalorCoreBridge.addKeyframe(layer, time)
    }
    vm.commitAnimationChange()
    animationSeek(vm, time)
}

/** Copies the keyframe at [srcTime] of [layer] to [dst]; [duplicate] makes room there by moving later keys on. */
fun animationCopyCurrentFrameTo(vm: PaintViewModel, dst: Int, layer: Int, duplicate: Boolean, srcTime: Int) {
    animationEdit {
        val ripple = duplicate && dst in RalvalorCoreBridge.animationKeyframes(layer)
        if (ripple) rippleFrom(layer, dst, 1)
        RalvalorCoreBridge.copyKeyframe(layer, if (ripple && srcTime >= dst) srcTime + 1 else srcTime, dst)
    }
    vm.commitAnimationChange()
}

/** Removes the keyframe at [time] of [layer] (a layer keeps its last one). */
fun animationRemoveKeyframe(vm: PaintViewModel, layer: Int, time: Int) {
    if (RalvalorCoreBridge.removeKeyframe(layer, time)) vm.commitAnimationChange()
    vm.anim.selectedFrames = vm.anim.selectedFrames - time
}

/** Removes the keyframe under the playhead on the selected track. */
fun PaintViewModel.animationRemoveKeyframe() {
    val layer = selectedTrackIndex(this)
    val at = anim.keyframeCache[layer].orEmpty().lastOrNull { it <= anim.currentTime } ?: return
    animationRemoveKeyframe(this, layer, at)
}

fun animationSetKeyframeTag(vm: PaintViewModel, layer: Int, time: Int, tag: Int) {
    val key = frameThumbKey(layer, time)
    vm.anim.keyframeTags = if (tag > 0) vm.anim.keyframeTags + (key to tag) else vm.anim.keyframeTags - key
}

/** A keyframe halfway between the one at [time] and the next, mixing the two. */
fun animationGenerateInbetween(vm: PaintViewModel, layer: Int, time: Int) {
    val next = RalvalorCoreBridge.animationKeyframes(layer).firstOrNull { it > time } ?: return
    animationEdit {
        if (next - time < 2) rippleFrom(layer, next, 2 - (next - time))
        val to = RalvalorCoreBridge.animationKeyframes(layer).first { it > time }
        val at = (time + to) / 2
        RalvalorCoreBridge.blendKeyframes(layer, time, to, at, (at - time).toFloat() / (to - time))
    }
    vm.commitAnimationChange()
}

/** Moves every keyframe of [layer] at or after [from] by [by] frames (later ones first when moving on). */
private fun rippleFrom(layer: Int, from: Int, by: Int) {
    if (by == 0) return
    val moving = RalvalorCoreBridge.animationKeyframes(layer).filter { it >= from }
    for (t in if (by > 0) moving.reversed() else moving) RalvalorCoreBridge.moveKeyframe(layer, t, t + by)
}

/** Sets the span of the keyframe at [frameTime] to [span] frames; later keyframes move with it. */
private fun PaintViewModel.resizeSpan(layer: Int, frameTime: Int, span: Int) {
    val s = span.coerceAtLeast(1)
    val keys = RalvalorCoreBridge.animationKeyframes(layer)
    val next = keys.firstOrNull { it > frameTime }
    if (next == null) RalvalorCoreBridge.setLayerLastFrameHold(layer, s)
    else rippleFrom(layer, next, frameTime + s - next)
}

fun PaintViewModel.animationRippleResizeFrame(layer: Int, frameTime: Int, span: Int, onDone: () -> Unit) {
    animationEdit { resizeSpan(layer, frameTime, span) }
    commitAnimationChange()
    onDone()
}

/** Moves the keyframe at [fromTime] into slot [targetSlot] (its place among the layer's keyframes). */
fun animationRippleMoveFrame(vm: PaintViewModel, layer: Int, fromTime: Int, targetSlot: Int, onDone: () -> Unit) {
    val keys = RalvalorCoreBridge.animationKeyframes(layer).toMutableList()
    val from = keys.indexOf(fromTime)
    if (from >= 0 && targetSlot in keys.indices && targetSlot != from) {
        // The frames keep the times in order; each moves to the time of its new slot.
        val spans = keys.mapIndexed { i, t -> (keys.getOrNull(i + 1) ?: (t + RalvalorCoreBridge.layerLastFrameHold(layer))) - t }
        val order = keys.indices.toMutableList().apply { add(targetSlot, removeAt(from)) }
        val park = (keys.last() + 1_000_000)
        animationEdit {
            keys.forEachIndexed { i, t -> RalvalorCoreBridge.moveKeyframe(layer, t, park + i) }
            var t = keys.first()
            order.forEachIndexed { slot, i ->
                RalvalorCoreBridge.moveKeyframe(layer, park + i, t)
                if (slot == order.lastIndex) RalvalorCoreBridge.setLayerLastFrameHold(layer, spans[i]) else t += spans[i]
            }
        }
        vm.commitAnimationChange()
    }
    onDone()
}

// ── Multiple selection and batch edits ──

fun animationToggleFrameSelection(vm: PaintViewModel, frame: Int) {
    val s = vm.anim.selectedFrames
    vm.anim.selectedFrames = if (frame in s) s - frame else s + frame
}

@JvmName("animationToggleFrameSelectionOf")
fun PaintViewModel.animationToggleFrameSelection(frame: Int) = animationToggleFrameSelection(this, frame)

fun animationClearSelectedFrames(vm: PaintViewModel) {
    vm.anim.selectedFrames = emptySet()
}

fun animationSelectAllFrames(vm: PaintViewModel, track: Int) {
    vm.anim.selectedFrames = vm.anim.keyframeCache[track].orEmpty().toSet()
}

fun animationInvertSelectedFrames(vm: PaintViewModel, track: Int) {
    vm.anim.selectedFrames = vm.anim.keyframeCache[track].orEmpty().toSet() - vm.anim.selectedFrames
}

/** The selected keyframes of [track], ascending. */
private fun PaintViewModel.selectedKeys(track: Int): List<Int> =
    anim.keyframeCache[track].orEmpty().filter { it in anim.selectedFrames }

/** Applies [change] to each selected keyframe's span, last first so earlier times stay put; the selection follows its frames. */
private fun PaintViewModel.batchSpans(track: Int, change: (Int) -> Int) {
    val picked = selectedKeys(track)
    if (picked.isEmpty()) return
    val keys = anim.keyframeCache[track].orEmpty()
    animationEdit { for (t in picked.reversed()) resizeSpan(track, t, change(spanOf(track, t))) }
    val after = RalvalorCoreBridge.animationKeyframes(track).toList()
    anim.selectedFrames = picked.map { after[keys.indexOf(it)] }.toSet()
    commitAnimationChange()
}

/** Each selected frame is held for [frames] frames. */
fun animationSetSelectedDuration(vm: PaintViewModel, track: Int, frames: Int) = vm.batchSpans(track) { frames }

/** Each selected frame is held [delta] frames longer (at least 1). */
fun animationBatchAdjustExposure(vm: PaintViewModel, track: Int, delta: Int) = vm.batchSpans(track) { it + delta }

@JvmName("animationBatchAdjustExposureOf")
fun PaintViewModel.animationBatchAdjustExposure(track: Int, delta: Int) = animationBatchAdjustExposure(this, track, delta)

/** Moves the selected keyframes [by] frames where the time is free (not before 0). */
fun animationBatchShiftSelected(vm: PaintViewModel, track: Int, by: Int) {
    val picked = vm.selectedKeys(track)
    if (picked.isEmpty() || by == 0) return
    val moved = HashSet<Int>()
    animationEdit {
        for (t in if (by > 0) picked.reversed() else picked) {
            moved += if (RalvalorCoreBridge.moveKeyframe(track, t, t + by)) t + by else t
        }
    }
    vm.anim.selectedFrames = moved
    vm.commitAnimationChange()
}

/** Puts a copy of each selected keyframe right after it, moving later keyframes on. */
fun animationBatchDuplicateSelected(vm: PaintViewModel, track: Int) {
    animationEdit {
        for (t in vm.selectedKeys(track).reversed()) {
            val span = vm.spanOf(track, t)
            rippleFrom(track, t + 1, span)
            RalvalorCoreBridge.copyKeyframe(track, t, t + span)
        }
    }
    vm.commitAnimationChange()
}

fun animationBatchDeleteSelected(vm: PaintViewModel, track: Int) {
    animationEdit { for (t in vm.selectedKeys(track)) RalvalorCoreBridge.removeKeyframe(track, t) }
    vm.anim.selectedFrames = emptySet()
    vm.commitAnimationChange()
}

/** Each of [frames] (all keyframes when empty) of [layer] becomes a layer of its own above it. */
fun animationFramesToLayers(vm: PaintViewModel, layer: Int, frames: List<Int>) {
    val times = frames.ifEmpty { vm.anim.keyframeCache[layer].orEmpty() }.sorted()
    if (times.isEmpty()) return
    vm.anim.framesToLayersTotal = times.size
    val name = RalvalorCoreBridge.layerName(layer)
    animationEdit { for (t in times.reversed()) RalvalorCoreBridge.keyframeToLayer(layer, t, "$name ${t + 1}") }
    vm.anim.framesToLayersTotal = 0
    vm.commitLayerChanges()
    vm.commitAnimationChange()
}

// ── Background / foreground markers ──

fun animationSetLayerMarker(vm: PaintViewModel, layer: Int, foreground: Boolean) {
    if (RalvalorCoreBridge.animationKeyframes(layer).size > 1) {
        vm.showActionToast(R.string.anim_marker_toast_multi_frame)
        return
    }
    if (foreground) {
        vm.anim.foregroundLayerIndex = layer
        if (vm.anim.backgroundLayerIndex == layer) vm.anim.backgroundLayerIndex = -1
    } else {
        vm.anim.backgroundLayerIndex = layer
        if (vm.anim.foregroundLayerIndex == layer) vm.anim.foregroundLayerIndex = -1
    }
    vm.showActionToast(if (foreground) R.string.anim_marker_toast_foreground else R.string.anim_marker_toast_background)
}

fun animationClearLayerMarker(vm: PaintViewModel, foreground: Boolean) {
    if (foreground) vm.anim.foregroundLayerIndex = -1 else vm.anim.backgroundLayerIndex = -1
    vm.showActionToast(R.string.anim_marker_toast_cleared)
}
