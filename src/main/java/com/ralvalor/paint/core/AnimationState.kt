package com.ralvalor.paint.core

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Observable UI state of the animation timeline (PaintViewModel.anim).
 */
class AnimationState {
    var enabled by mutableStateOf(false)
    var panelOpen by mutableStateOf(false)
    var toolbarExpanded by mutableStateOf(false)
    var isPlaying by mutableStateOf(false)
    var loopPlayback by mutableStateOf(true)
    var framerate by mutableIntStateOf(12)
    var length by mutableIntStateOf(1)
    var currentTime by mutableIntStateOf(0)

    /** Track (layer index) the timeline acts on; -1 follows the current layer. */
    var selectedTrack by mutableIntStateOf(-1)
    var isMultiSelectMode by mutableStateOf(false)
    var selectedFrames by mutableStateOf<Set<Int>>(emptySet())
    var manualKeyframes by mutableStateOf(false)
    var previousFrameReference by mutableStateOf(false)

    /** Keyframe times per layer index. */
    var keyframeCache by mutableStateOf<Map<Int, List<Int>>>(emptyMap())
    /** Frames the last keyframe of a layer (by index) is held for. */
    var lastFrameHold by mutableStateOf<Map<Int, Int>>(emptyMap())
    var keyframeTags by mutableStateOf<Map<Long, Int>>(emptyMap())
    var frameThumbImages by mutableStateOf<Map<Long, ImageBitmap>>(emptyMap())
    var showThumbnails by mutableStateOf(true)
    var timelineCollapsedGroups by mutableStateOf<Set<String>>(emptySet())
    var backgroundLayerIndex by mutableIntStateOf(-1)
    var foregroundLayerIndex by mutableIntStateOf(-1)
    var audioWaveform by mutableStateOf(FloatArray(0))
    var framesToLayersTotal by mutableIntStateOf(0)

    var scrollPx by mutableFloatStateOf(0f)
    var frameWidthPx by mutableFloatStateOf(48f)
    var viewportWidthPx by mutableIntStateOf(0)

    var onionSkin by mutableStateOf(false)
    var isTemporaryOnionSkin by mutableStateOf(false)
    var isFlipPeeking by mutableStateOf(false)
    var onionColorBackward by mutableIntStateOf(0xFFE05A5A.toInt())
    var onionColorForward by mutableIntStateOf(0xFF4C9F70.toInt())
    var onionOpacity by mutableIntStateOf(128)
    var onionTint by mutableIntStateOf(50)

    var shiftTraceActive by mutableStateOf(false)
    var shiftTraceTarget by mutableStateOf(ShiftTraceTarget.PREV)
    var shiftTraceGestureMode by mutableStateOf(ShiftTraceGestureMode.ALIGN_FRAME)
    var shiftTracePrevBitmap by mutableStateOf<Bitmap?>(null)
    var shiftTraceNextBitmap by mutableStateOf<Bitmap?>(null)
    var shiftTracePrevTransform by mutableStateOf(ShiftTransform())
    var shiftTraceNextTransform by mutableStateOf(ShiftTransform())

    val storyboard = StoryboardState()
}
