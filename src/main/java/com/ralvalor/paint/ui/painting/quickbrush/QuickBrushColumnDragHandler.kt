/*
 * Moves a floating window by dragging, keeping its position in the view model. When a drag starts,
 * an axis that is still negative is centred on the screen, using the measured window size. Each
 * move adds the drag delta, and both drag end and cancel persist the position.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.ralvalor.paint.core.PaintViewModel

class QuickBrushColumnDragHandler(private val defaultW: Float, private val defaultH: Float, private val vm: PaintViewModel, private val screenWidthPx: Float, private val screenHeightPx: Float, private val windowSizeState: MutableState<IntSize>) : PointerInputEventHandler {
  
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(onDragStart = { it: Offset ->
        val w = windowSizeState.value.width.takeIf { it > 0 }?.toFloat() ?: defaultW
        val h = windowSizeState.value.height.takeIf { it > 0 }?.toFloat() ?: defaultH
        // 首次拖动时（坐标为负）自动初始化到屏幕中心
        if (vm.quickBrushWindowX < 0f) {
            // For a 1080 px screen and a 400 px window this gives (1080 − 400) / 2 = 340. A window
            // wider than the screen gives 0.
            vm.quickBrushWindowX = ((screenWidthPx - w) / 2f).coerceAtLeast(0f)
        }
        if (vm.quickBrushWindowY < 0f) {
            vm.quickBrushWindowY = ((screenHeightPx - h) / 2f).coerceAtLeast(0f)
        }
    }, onDragEnd = { vm.persistQuickBrushState() }, onDragCancel = { vm.persistQuickBrushState() }) { change, delta ->
        change.consume()
        // The raw delta is added each move, kept at or above 0 so a negative position still
        // means uninitialized; state is persisted only when the drag ends or is cancelled.
        vm.quickBrushWindowX = (vm.quickBrushWindowX + delta.x).coerceAtLeast(0f)
        vm.quickBrushWindowY = (vm.quickBrushWindowY + delta.y).coerceAtLeast(0f)
    }
  }
}
