package com.ralvalor.paint.ui.painting

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.commitLayerChanges
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.ralvalor.paint.ui.painting.canvas.widgetToImage
import com.ralvalor.paint.ui.theme.parseColor

/**
 * The brush colour dragged out of the colour panel and dropped at [pos] (screen pixels): the engine
 * fills the region of the current layer under it (with [PaintViewModel.fillTolerance]) and an ink
 * wave spreads from the drop. False when the drop is off the canvas.
 */
internal fun colorDropFill(vm: PaintViewModel, pos: Offset, waves: SnapshotStateList<FillDiffusionWave>): Boolean {
    val view = CanvasTouchView.activeTouchView ?: return false
    val bmpW = if (vm.renderW > 0) vm.renderW else vm.docWidth
    val bmpH = if (vm.renderH > 0) vm.renderH else vm.docHeight
    val doc = widgetToImage(
        pos, view.width, view.height, view.canvasPanX, view.canvasPanY, view.canvasZoom, view.canvasFitScale,
        view.canvasRotation, bmpW.coerceAtLeast(1), bmpH.coerceAtLeast(1), vm.docWidth, vm.docHeight, view.canvasFlipX, view.canvasFlipY,
    )
    val color = parseColor(vm.brushColor)
    if (!RalvalorCoreBridge.fillAt(doc.x.toInt(), doc.y.toInt(), vm.fillTolerance, color.toArgb())) return false
    vm.commitLayerChanges()
    waves += FillDiffusionWave(System.nanoTime(), pos, color, Animatable(0f))
    return true
}

/** The ink waves of colour drops: each a ring of its colour growing and fading over 480 ms. */
@Composable
internal fun FillDiffusionWaves(waves: SnapshotStateList<FillDiffusionWave>) {
    waves.forEach { wave -> key(wave.id) { LaunchedEffect(wave.id) { runFillDiffusionWave(wave.anim, waves, wave) } } }
    Canvas(Modifier.fillMaxSize()) {
        waves.forEach { w ->
            val t = w.anim.value
            drawCircle(w.color.copy(alpha = 0.45f * (1f - t)), 24.dp.toPx() + 160.dp.toPx() * t, w.origin)
        }
    }
}
