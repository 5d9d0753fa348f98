package com.ralvalor.paint.ui.painting

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.chooseTool
import com.ralvalor.paint.core.closeCanvasEditMenu
import com.ralvalor.paint.core.runAutoSave
import com.ralvalor.paint.core.goHome
import com.ralvalor.paint.core.persistQuickLayerState
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.model.CanvasViewportStep
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.viewFlipMirroredPan
import com.ralvalor.paint.ui.painting.canvas.CanvasView
import com.ralvalor.paint.ui.painting.canvas.TransformState
import com.ralvalor.paint.ui.painting.panels.AllToolsPanel
import com.ralvalor.paint.ui.painting.panels.SettingsPanel
import com.ralvalor.paint.ui.painting.panels.ToolFloatPanel
import com.ralvalor.paint.ui.painting.quicklayer.QuickLayerWindow
import com.ralvalor.paint.ui.theme.Morandi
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
    var showExitSaveDialog by remember { mutableStateOf(false) }
    var showDiscardConfirmDialog by remember { mutableStateOf(false) }
    var showAllTools by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showEditMenuCustomize by remember { mutableStateOf(false) }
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
            Modifier.fillMaxSize(),
            zoom = zoom, rotation = rotation, panX = panX, panY = panY,
            flipX = vm.viewFlipX, flipY = vm.viewFlipY,
            fitScale = fitScale, onFitScale = { fitScale = it },
            onTransform = { z, r, px, py -> setView(z, r, px, py) },
            tool = tool, tfState = tfState,
            fillTolerance = vm.fillTolerance,
            drawingGuidePanelOpen = vm.drawingGuidePanelOpen,
        )
        // The tool rail over the slider rail, on the hand side; the current tool's options below.
        Column(
            Modifier.align(if (vm.leftHandMode) Alignment.TopEnd else Alignment.TopStart).fillMaxHeight()
                .padding(start = 8.dp, end = 8.dp, top = 56.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ToolRail(vm, tool, showAllTools, onTool = { vm.chooseTool(it) }, onOpenBrush = {},
                onAllTools = { showAllTools = !showAllTools }, modifier = Modifier.weight(1f, fill = false))
            SliderRail(vm)
        }
        val toolOptions: (@Composable () -> Unit)? = when (tool) {
            else -> null
        }
        if (toolOptions != null) ToolFloatPanel(Modifier.align(Alignment.BottomCenter), vm) { toolOptions() }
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
            onSettings = { showSettings = true },
        )
        if (showAllTools) {
            AllToolsPanel(vm, tool, onTool = { vm.chooseTool(it) }, onOpenBrush = {}, onClose = { showAllTools = false },
                opacity = vm.popupPanelOpacity)
        }
        if (showSettings) SettingsPanel(vm, onClose = { showSettings = false }, opacity = vm.popupPanelOpacity)
        if (vm.canvasEditMenuOpen) {
            CanvasEditMenu(vm, onDismiss = { vm.closeCanvasEditMenu() },
                onCustomize = { vm.closeCanvasEditMenu(); showEditMenuCustomize = true })
        }
        if (showEditMenuCustomize) CanvasEditMenuCustomizeDialog(vm) { showEditMenuCustomize = false }
        if (vm.quickLayerWindowOpen) {
            QuickLayerWindow(
                vm,
                onClose = { vm.quickLayerWindowOpen = false; vm.persistQuickLayerState() },
                onOpenFullLayerPanel = {},
            )
        }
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
