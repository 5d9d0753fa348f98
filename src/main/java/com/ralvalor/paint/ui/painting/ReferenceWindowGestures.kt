package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.ralvalor.paint.core.PaintViewModel

/**
 * 参考图窗口的触控手势，每个手势交给 [ReferenceWindowGesture] 处理。
 */

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.referenceWindowGestures(
    vm: PaintViewModel, haptic: HapticFeedback, density: Density,
    lastTapTimeMs: MutableLongState,
    // State objects (not .value); .value is read at event time.
    isEyedropping: MutableState<Boolean>,
    eyedropperInitialColor: MutableState<Color>,
    eyedropperScreenPos: MutableState<Offset>,
    viewportSize: MutableState<IntSize>,
    currentPlacedImages: State<List<PlacedReferenceImage>>,
    currentLayoutSize: State<Size>,
    eyedropperCurrentColor: MutableState<Color>,
) = awaitEachGesture(ReferenceWindowGesture(vm, haptic, density, lastTapTimeMs, isEyedropping, eyedropperInitialColor, eyedropperScreenPos, viewportSize, currentPlacedImages, currentLayoutSize, eyedropperCurrentColor))
