/*
 * Lets the user drag the floating quick brush window, whose X and Y live in the view model. On
 * drag start, any axis still negative is centred, preferring the measured size over the defaults.
 * Moves add each delta, and the position is saved once, on drag end or cancel.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.ralvalor.paint.core.PaintViewModel

class QuickBrushDragHandler(private val defaultW: Float, private val defaultH: Float, private val vm: PaintViewModel, private val screenWidthPx: Float, private val screenHeightPx: Float, private val windowSizeState: MutableState<IntSize>) : PointerInputEventHandler {
  
  override suspend fun PointerInputScope.invoke() {
    // onDragStart runs before any move is delivered, so centring is done before the first delta is
    // added to a negative coordinate.
    detectDragGestures(onDragStart = { it: Offset ->
        val w = windowSizeState.value.width.takeIf { it > 0 }?.toFloat() ?: defaultW
        val h = windowSizeState.value.height.takeIf { it > 0 }?.toFloat() ?: defaultH
        // 首次拖动时（坐标为负）自动初始化到屏幕中心
        if (vm.quickBrushWindowX < 0f) {
            vm.quickBrushWindowX = ((screenWidthPx - w) / 2f).coerceAtLeast(0f)
        }
        if (vm.quickBrushWindowY < 0f) {
            // For a 1920 px screen and an unmeasured window with defaultH 600, Y becomes (1920 −
            // 600) / 2 = 660.
            vm.quickBrushWindowY = ((screenHeightPx - h) / 2f).coerceAtLeast(0f)
        }
    }, onDragEnd = { vm.persistQuickBrushState() }, onDragCancel = { vm.persistQuickBrushState() }) { change: PointerInputChange, delta: Offset ->
        change.consume()
        // Deltas add up, kept at or above 0 so a negative position still means uninitialized; the
        // position is persisted only on drag end or cancel, not on each move.
        vm.quickBrushWindowX = (vm.quickBrushWindowX + delta.x).coerceAtLeast(0f)
        vm.quickBrushWindowY = (vm.quickBrushWindowY + delta.y).coerceAtLeast(0f)
    }
  }
}
