/*
 * Drags a floating window by updating the view model's quick brush X and Y. When a drag starts, an
 * unset axis is centred from the measured or default size. The position is saved when the drag
 * ends or is cancelled.
 */
package com.ralvalor.paint.ui.painting.quickbrush

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.ralvalor.paint.core.PaintViewModel

class QuickBrushEditorDragHandler(private val defaultW: Float, private val defaultH: Float, private val vm: PaintViewModel, private val screenWidthPx: Float, private val screenHeightPx: Float, private val windowSizeState: MutableState<IntSize>) : PointerInputEventHandler {
  
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(onDragStart = { it: Offset ->
        val w = windowSizeState.value.width.takeIf { it > 0 }?.toFloat() ?: defaultW
        val h = windowSizeState.value.height.takeIf { it > 0 }?.toFloat() ?: defaultH
        // 首次拖动时（坐标为负）自动初始化到屏幕中心
        if (vm.quickBrushWindowX < 0f) {
            vm.quickBrushWindowX = ((screenWidthPx - w) / 2f).coerceAtLeast(0f)
        }
        if (vm.quickBrushWindowY < 0f) {
            vm.quickBrushWindowY = ((screenHeightPx - h) / 2f).coerceAtLeast(0f)
        }
    }, onDragEnd = { vm.persistQuickBrushState() }, onDragCancel = { vm.persistQuickBrushState() }) { change, delta ->
        change.consume()
        // Each coordinate grows by the delta and is clamped at 0, so dragging past the left or top
        // edge stops there instead of going negative.
        vm.quickBrushWindowX = (vm.quickBrushWindowX + delta.x).coerceAtLeast(0f)
        vm.quickBrushWindowY = (vm.quickBrushWindowY + delta.y).coerceAtLeast(0f)
    }
  }
}
