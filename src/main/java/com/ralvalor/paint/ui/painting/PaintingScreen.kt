package com.ralvalor.paint.ui.painting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.runAutoSave
import com.ralvalor.paint.core.goHome
import com.ralvalor.paint.core.persistQuickLayerState
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.model.CanvasViewportStep
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.viewFlipMirroredPan
import com.ralvalor.paint.ui.painting.animation.AnimationTimelinePanel
import com.ralvalor.paint.ui.painting.animation.ShiftTraceCapsule
import com.ralvalor.paint.ui.painting.brush.BrushPanel
import com.ralvalor.paint.ui.painting.canvas.CanvasView
import com.ralvalor.paint.ui.painting.canvas.TransformState
import com.ralvalor.paint.ui.painting.panels.ColorPanel
import com.ralvalor.paint.ui.painting.panels.SavedSelectionsPopup
import com.ralvalor.paint.ui.theme.Morandi
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import java.io.File

/**
 * The painting page: the canvas under the top bar, and the page's dialogs. It holds the view
 * transform (zoom, rotation, pan); the view model holds the mirror flags.
 */
@Composable
fun PaintingScreen(vm: PaintViewModel) {
    val zoom = remember { mutableFloatStateOf(1f) }
    val rotation = remember { mutableFloatStateOf(0f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    var fitScale by remember { mutableFloatStateOf(1f) }
    val tfState = remember { TransformState() }
    val hazeState = remember { HazeState() }
    val diffusionWaves = remember { mutableStateListOf<FillDiffusionWave>() }
    var showExitSaveDialog by remember { mutableStateOf(false) }
    var showDiscardConfirmDialog by remember { mutableStateOf(false) }
    val tool = Tool.fromId(vm.currentToolId) ?: Tool.BRUSH
    LaunchedEffect(vm) { vm.runAutoSave() }

    // A flip mirrors the view about the screen's centre, so the pan is mirrored with it.
    val shownFlip = remember { booleanArrayOf(vm.viewFlipX, vm.viewFlipY) }
    LaunchedEffect(vm.viewFlipX, vm.viewFlipY) {
        val fx = vm.viewFlipX != shownFlip[0]
        val fy = vm.viewFlipY != shownFlip[1]
        if (fx || fy) {
            val out = FloatArray(2)
            viewFlipMirroredPan(panX.floatValue, panY.floatValue, rotation.floatValue, fx, fy, out)
            panX.floatValue = out[0]
            panY.floatValue = out[1]
        }
        shownFlip[0] = vm.viewFlipX
        shownFlip[1] = vm.viewFlipY
    }

    fun setView(z: Float, r: Float, px: Float, py: Float) {
        zoom.floatValue = z; rotation.floatValue = r; panX.floatValue = px; panY.floatValue = py
    }

    fun step(s: CanvasViewportStep) {
        s.apply(zoom.floatValue, rotation.floatValue, panX.floatValue, panY.floatValue, vm.isViewTransformLocked)
            ?.let { setView(it.zoom, it.rotation, it.panX, it.panY) }
    }

    // Leaving saves the project: unsaved changes are asked about when the settings say so; a
    // project that has no file yet is written.
    val onBack = {
        val saved = vm.currentProjectPath.isNotEmpty() && File(vm.currentProjectPath).exists()
        when {
            !vm.modified && saved -> goHome(vm)
            vm.modified && vm.promptSaveOnExit -> showExitSaveDialog = true
            else -> saveProject(vm, vm.docName) { goHome(vm) }
        }
    }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Morandi.canvasBg)) {
        CanvasView(
            vm,
            Modifier.fillMaxSize().hazeSource(hazeState),
            zoom = zoom, rotation = rotation, panX = panX, panY = panY,
            flipX = vm.viewFlipX, flipY = vm.viewFlipY,
            fitScale = fitScale, onFitScale = { fitScale = it },
            onTransform = { z, r, px, py -> setView(z, r, px, py) },
            tool = tool, tfState = tfState,
            fillTolerance = vm.fillTolerance,
            drawingGuidePanelOpen = vm.drawingGuidePanelOpen,
        )
        // The layer and settings panels and the quick windows (PaintingQuickWindows) join here.
        TopBar(
            Modifier.align(if (vm.leftHandMode) Alignment.TopStart else Alignment.TopEnd),
            vm = vm,
            onBack = onBack,
            onRotateCw = { step(CanvasViewportStep.ROTATE_CW) },
            onRotateCcw = { step(CanvasViewportStep.ROTATE_CCW) },
            onZoomIn = { step(CanvasViewportStep.ZOOM_IN) },
            onZoomOut = { step(CanvasViewportStep.ZOOM_OUT) },
            onLayers = { vm.quickLayerWindowOpen = !vm.quickLayerWindowOpen; vm.persistQuickLayerState() },
            onSettings = {},
        )
        if (vm.anim.enabled && vm.anim.panelOpen) {
            AnimationTimelinePanel(vm, Modifier.align(Alignment.BottomCenter))
        }
        ShiftTraceCapsule(vm, Modifier.align(Alignment.TopCenter))
        if (vm.savedSelectionsPopupOpen) {
            SavedSelectionsPopup(vm, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        }
        if (vm.brushPanelOpen) BrushPanel(vm, onClose = { vm.brushPanelOpen = false })
        PaintingQuickWindows(vm, hazeState, onOpenFullLayerPanel = {}, onOpenLayerDetails = {})
        // The colour panel stays on the page while pinned; its colour dropped on the canvas fills there.
        if (vm.panelPinningEnabled && vm.isColorPanelPinned) {
            ColorPanel(
                vm, onClose = { vm.isColorPanelPinned = false }, opacity = vm.popupPanelOpacity, hazeState = hazeState,
                onColorDropStart = {}, onColorDropEnd = { colorDropFill(vm, it, diffusionWaves) },
            )
        }
        FillDiffusionWaves(diffusionWaves)
        PaintingGlobalDialogs(
            vm,
            showExitSaveDialog = showExitSaveDialog,
            showDiscardConfirmDialog = showDiscardConfirmDialog,
            onCloseExitSaveDialog = { showExitSaveDialog = false },
            onDiscardFromExitSave = { showExitSaveDialog = false; showDiscardConfirmDialog = true },
            onCloseDiscardConfirmDialog = { showDiscardConfirmDialog = false },
        )
    }
}
