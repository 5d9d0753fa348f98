/*
 * Places, drags and frames the floating quick windows. QuickWindowPlace holds the kept x and y
 * properties and the window's measured size. From these it works out the window's left and top
 * edges, and it centres a window that has no place yet. The offset modifier reads those edges at
 * placement, and the drag modifier writes new coordinates back into the same properties.
 * QuickWindowFrame feeds each measured size back into the place, so the centring uses the real
 * size instead of the default.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.reportUiSlot
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt
import kotlin.reflect.KMutableProperty0

/**
 * Where a quick window stands: its kept place ([x], [y]), or while it has none (negative) the middle
 * of the screen for its measured size (the default size before its first layout).
 */
internal class QuickWindowPlace(
    val x: KMutableProperty0<Float>,
    val y: KMutableProperty0<Float>,
    val defaultW: Float,
    val defaultH: Float,
    val screenWidthPx: Float,
    val screenHeightPx: Float,
    val windowSize: MutableState<IntSize>,
) {
    /**
     * The measured width is used once it is known; before the first layout, the default width
     * stands in. A negative x means the window has no kept place, so it is centred. For example,
     * with a screen width of 1080 and a window width of 400, it starts at 340. A window wider than
     * the screen starts at 0.
     */
    fun left(): Float {
        val w = if (windowSize.value.width > 0) windowSize.value.width.toFloat() else defaultW
        return if (x.get() >= 0f) x.get() else ((screenWidthPx - w) / 2f).coerceAtLeast(0f)
    }

    /**
     * Works the same way as left(), but vertically, using the height, y and the screen height.
     */
    fun top(): Float {
        val h = if (windowSize.value.height > 0) windowSize.value.height.toFloat() else defaultH
        return if (y.get() >= 0f) y.get() else ((screenHeightPx - h) / 2f).coerceAtLeast(0f)
    }
}

/**
 * Screen and default sizes are turned from dp into pixels. windowSize is remembered, so the
 * measured size carries over between recompositions, even though a new QuickWindowPlace object is
 * built on each one.
 */
@Composable
internal fun rememberQuickWindowPlace(x: KMutableProperty0<Float>, y: KMutableProperty0<Float>, defaultW: Dp, defaultH: Dp): QuickWindowPlace {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val windowSize = remember { mutableStateOf(IntSize.Zero) }
    return with(density) {
        QuickWindowPlace(x, y, defaultW.toPx(), defaultH.toPx(), configuration.screenWidthDp.dp.toPx(),
            configuration.screenHeightDp.dp.toPx(), windowSize)
    }
}

/**
 * left() and top() are read inside the offset lambda. This means a new windowSize or a moved place
 * changes where the window is placed.
 */
internal fun Modifier.quickWindowOffset(place: QuickWindowPlace): Modifier =
    offset { IntOffset(place.left().roundToInt(), place.top().roundToInt()) }

/** A header that moves the window; a window with no place yet starts from the middle, and the place is kept when let go. */
internal fun Modifier.quickWindowDrag(place: QuickWindowPlace, persist: () -> Unit): Modifier = pointerInput(Unit) {
    // At drag start, the current edges are written into x and y. This turns a centred window's
    // negative coordinates into real ones; without this step, the first delta would be added to
    // the negative marker. x and y are kept at 0 or more, and persist runs only when the drag ends
    // or is cancelled, not on every move.
    detectDragGestures(
        onDragStart = { place.x.set(place.left()); place.y.set(place.top()) },
        onDragEnd = persist,
        onDragCancel = persist,
    ) { change, delta ->
        change.consume()
        place.x.set((place.x.get() + delta.x).coerceAtLeast(0f))
        place.y.set((place.y.get() + delta.y).coerceAtLeast(0f))
    }
}

/** A quick window's panel: its slot reported, its size kept in [width] and [height], the panel surface. */
@Composable
internal fun QuickWindowFrame(
    model: PaintViewModel,
    slot: UiPanelSlot,
    place: QuickWindowPlace,
    width: KMutableProperty0<Float>,
    height: KMutableProperty0<Float>,
    hazeState: HazeState?,
    popupOpacity: Float,
    modifier: Modifier = Modifier,
    contentPadding: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same 16dp shape is used for the shadow, the clip and the panel surface, so all three
    // share one outline.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .reportUiSlot(model, slot)
            .onSizeChanged {
                // The size is taken before the content padding is applied, so it includes the
                // padding. It updates windowSize, which the centring in left() and top() relies
                // on, and it also writes into the width and height properties.
                place.windowSize.value = it
                width.set(it.width.toFloat())
                height.set(it.height.toFloat())
            }
            .shadow(14.dp, shape)
            .clip(shape)
            .evadablePanelSurface(model, slot, shape, alpha = popupOpacity, hazeState = hazeState)
            .evadablePanelContent(model, slot)
            .padding(contentPadding),
        content = content,
    )
}
