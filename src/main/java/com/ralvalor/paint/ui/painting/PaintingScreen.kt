/*
 * Composes the painting page as a single Box whose children draw in order, so the canvas is at the
 * bottom and the dialogs are on top. The view transform lives here as float states shared with the
 * canvas, the crop overlay and the quick-shape editor, which write back through setView; the tool
 * comes from vm.currentToolId. Effects keep the transform session, view flips, fit requests and
 * keyboard shortcuts in step with the view model. Back leaves by going home, asking, or saving
 * first. Full screen hides every bar and panel guarded by the ui flag, but not the edit menu, the
 * ink waves or the dialogs.
 */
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.applyCanvasAdjust
import com.ralvalor.paint.core.applyTool
import com.ralvalor.paint.core.beginTransform
import com.ralvalor.paint.core.cancelCanvasAdjust
import com.ralvalor.paint.core.cancelTransform
import com.ralvalor.paint.core.commitTransform
import com.ralvalor.paint.core.isCanvasAdjustActive
import com.ralvalor.paint.core.chooseTool
import com.ralvalor.paint.core.closeCanvasEditMenu
import com.ralvalor.paint.core.runAutoSave
import com.ralvalor.paint.core.goHome
import com.ralvalor.paint.core.persistQuickLayerState
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.core.selectPolygon
import com.ralvalor.paint.model.CanvasViewportStep
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.viewFlipMirroredPan
import com.ralvalor.paint.ui.painting.animation.AnimationTimelinePanel
import com.ralvalor.paint.ui.painting.animation.ShiftTraceCapsule
import com.ralvalor.paint.ui.painting.brush.BrushPanel
import com.ralvalor.paint.ui.painting.canvas.CanvasAdjustOverlay
import com.ralvalor.paint.ui.painting.canvas.CanvasView
import com.ralvalor.paint.ui.painting.canvas.QuickShapeEditor
import com.ralvalor.paint.ui.painting.canvas.TransformState
import com.ralvalor.paint.ui.painting.layers.LayerFilterCard
import com.ralvalor.paint.ui.painting.layers.LayerPanel
import com.ralvalor.paint.ui.painting.panels.ColorPanel
import com.ralvalor.paint.ui.painting.panels.CropPanel
import com.ralvalor.paint.ui.painting.panels.EncloseFillPanel
import com.ralvalor.paint.ui.painting.panels.LiquifyPanel
import com.ralvalor.paint.ui.painting.panels.PickerLayerSourceBar
import com.ralvalor.paint.ui.painting.panels.SelectionFloatPanel
import com.ralvalor.paint.ui.painting.panels.SavedSelectionsPopup
import com.ralvalor.paint.ui.painting.panels.AllToolsPanel
import com.ralvalor.paint.ui.painting.panels.SettingsPanel
import com.ralvalor.paint.ui.painting.panels.TransformPanel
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
    // The zoom, rotation and pan are held as state objects, not delegated values, so the same
    // objects go to CanvasView, CanvasAdjustOverlay and QuickShapeEditor, which read them
    // directly.
    val zoom = remember { mutableFloatStateOf(1f) }
    val rotation = remember { mutableFloatStateOf(0f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    // Reported by the canvas through onFitScale and passed on to the overlays that map screen to
    // canvas.
    var fitScale by remember { mutableFloatStateOf(1f) }
    // One transform session for the page; beginTransform, commitTransform and cancelTransform all
    // work on this object.
    val tfState = remember { TransformState() }
    // The canvas is the haze source; the panels get this state for their backdrop.
    val hazeState = remember { HazeState() }
    // Filled by colorDropFill and drawn by FillDiffusionWaves near the end of the Box.
    val diffusionWaves = remember { mutableStateListOf<FillDiffusionWave>() }
    // These flags are plain remembered state: they survive recomposition but start again as false
    // whenever the page is composed anew.
    var showExitSaveDialog by remember { mutableStateOf(false) }
    var showDiscardConfirmDialog by remember { mutableStateOf(false) }
    var showAllTools by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showColorPanel by remember { mutableStateOf(false) }
    var showEditMenuCustomize by remember { mutableStateOf(false) }
    // One flag is shared by all six selection tools, so switching between them keeps the
    // properties open or closed.
    var selectionPropsOpen by remember { mutableStateOf(false) }
    // The polygon selection's points, placed by taps on the canvas until the panel finishes them.
    val polyPoints = remember { mutableStateListOf<Offset>() }
    // An unknown tool id falls back to the brush.
    val tool = Tool.fromId(vm.currentToolId) ?: Tool.BRUSH
    // The liquify brush, set in its panel and used by the canvas.
    var liquifyStrength by remember { mutableFloatStateOf(0.9f) }
    // Remembered on the page, so the values survive switching tools but start again at 0.9
    // strength, 0.5 hardness, mode 0 and size 60 when the page is recomposed from scratch.
    var liquifyHardness by remember { mutableFloatStateOf(0.5f) }
    var liquifyMode by remember { mutableIntStateOf(0) }
    var liquifyBrushSize by remember { mutableFloatStateOf(60f) }
    // Runs while the page is composed and is cancelled when it leaves; a different view model
    // restarts it.
    LaunchedEffect(vm) { vm.runAutoSave() }
    // A request for a settings tab (the timeline's Export chip) opens the settings panel on it.
    LaunchedEffect(vm.targetSettingsTab) { if (vm.targetSettingsTab != null) showSettings = true }
    // The transform tool lifts the current layer when chosen; leaving the tool applies it.
    LaunchedEffect(tool) {
        // The active check keeps a second begin from happening while a session is open, and keeps
        // commit from running when none is open.
        if (tool == Tool.TRANSFORM && !tfState.active) vm.beginTransform(tfState)
        else if (tool != Tool.TRANSFORM && tfState.active) vm.commitTransform(tfState)
    }

    // A flip mirrors the view about the screen's centre, so the pan is mirrored with it.
    val shownFlip = remember { booleanArrayOf(vm.viewFlipX, vm.viewFlipY) }
    // shownFlip holds the flags the pan already reflects. A change is found by comparing against
    // it, e.g. toggling only flipX gives fx true and fy false; on the first run both match and the
    // pan is left alone.
    LaunchedEffect(vm.viewFlipX, vm.viewFlipY) {
        val fx = vm.viewFlipX != shownFlip[0]
        val fy = vm.viewFlipY != shownFlip[1]
        if (fx || fy) {
            // Receives the mirrored pan as x then y.
            val out = FloatArray(2)
            viewFlipMirroredPan(panX.floatValue, panY.floatValue, rotation.floatValue, fx, fy, out)
            panX.floatValue = out[0]
            panY.floatValue = out[1]
        }
        // Records the flags now shown, so the next toggle is compared against them.
        shownFlip[0] = vm.viewFlipX
        shownFlip[1] = vm.viewFlipY
    }

    // Writes all four view values together; gestures, overlays, fit and steps all go through it.
    fun setView(z: Float, r: Float, px: Float, py: Float) {
        zoom.floatValue = z; rotation.floatValue = r; panX.floatValue = px; panY.floatValue = py
    }

    // Fit canvas (a gesture's action) resets the view: no zoom, rotation or pan on the fit scale.
    LaunchedEffect(vm.fitCanvasRequested) {
        // The request is cleared in either case, so a fit asked for while the view is locked is
        // dropped, not kept for later.
        if (vm.fitCanvasRequested && !vm.isViewTransformLocked) setView(1f, 0f, 0f, 0f)
        vm.fitCanvasRequested = false
    }

    // The step gets the lock flag; a null result leaves the view as it is.
    fun step(s: CanvasViewportStep) {
        s.apply(zoom.floatValue, rotation.floatValue, panX.floatValue, panY.floatValue, vm.isViewTransformLocked)
            ?.let { setView(it.zoom, it.rotation, it.panX, it.panY) }
    }

    // The page's keyboard shortcuts, for the keys no control took (MainActivity passes them on).
    DisposableEffect(vm) {
        // Installed while the page is composed and removed on dispose; the handler gets step for
        // view keys and a callback that opens the colour panel.
        vm.shortcutKeyHandler = { runShortcutKey(vm, KeyEvent(it), ::step) { showColorPanel = true } }
        onDispose { vm.shortcutKeyHandler = null }
    }

    // Leaving saves the project: unsaved changes are asked about when the settings say so; a
    // project that has no file yet is written.
    val onBack = {
        val saved = vm.currentProjectPath.isNotEmpty() && File(vm.currentProjectPath).exists()
        when {
            // Order matters: an unmodified project with an existing file goes home. A modified one
            // asks only when promptSaveOnExit is set. Anything else is saved first, which includes
            // an unmodified project whose path is empty or whose file is missing.
            !vm.modified && saved -> goHome(vm)
            vm.modified && vm.promptSaveOnExit -> showExitSaveDialog = true
            else -> saveProject(vm, vm.docName) { goHome(vm) }
        }
    }
    // System back and the top bar share the same onBack.
    BackHandler(onBack = onBack)

    // Children draw in order, so every later panel and dialog lies over the canvas.
    Box(Modifier.fillMaxSize().background(Morandi.canvasBg)) {
        // The canvas reads the view states and writes them back through onTransform; polygon taps
        // add or remove points in polyPoints.
        CanvasView(
            vm,
            Modifier.fillMaxSize().hazeSource(hazeState),
            zoom = zoom, rotation = rotation, panX = panX, panY = panY,
            flipX = vm.viewFlipX, flipY = vm.viewFlipY,
            fitScale = fitScale, onFitScale = { fitScale = it },
            onTransform = { z, r, px, py -> setView(z, r, px, py) },
            tool = tool, tfState = tfState,
            polyPoints = polyPoints, onPolyPoint = { polyPoints += it }, onPolyPopPoint = { polyPoints.removeLastOrNull() },
            fillTolerance = vm.fillTolerance,
            drawingGuidePanelOpen = vm.drawingGuidePanelOpen,
            liquifyStrength = liquifyStrength, liquifyHardness = liquifyHardness, liquifyMode = liquifyMode, liquifyBrushSize = liquifyBrushSize,
        )
        // A canvas crop or resize session (the Canvas tab) edits its box over the canvas.
        if (vm.isCanvasAdjustActive) {
            // The crop box is the rectangle at cropX and cropY with the target size, e.g. cropX
            // 100 and targetWidth 800 give left 100 and right 900.
            CanvasAdjustOverlay(vm, zoom = zoom, rotation = rotation, panX = panX, panY = panY, fitScale = fitScale)
            val s = vm.canvasAdjustState
            Box(Modifier.align(Alignment.BottomCenter)) {
                CropPanel(Rect(s.cropX.toFloat(), s.cropY.toFloat(), (s.cropX + s.targetWidth).toFloat(), (s.cropY + s.targetHeight).toFloat()),
                    onApply = { vm.applyCanvasAdjust() }, onCancel = { vm.cancelCanvasAdjust() }, vm = vm, hazeState = hazeState)
            }
        }
        // A stroke held into a quick shape is edited by its handles until committed.
        if (vm.activeQuickShape != null) {
            // The editor can move the view while its handles are dragged, through the same
            // setView.
            QuickShapeEditor(
                vm, zoom = zoom, rotation = rotation, panX = panX, panY = panY, fitScale = fitScale,
                onViewTransform = { z, r, px, py -> setView(z, r, px, py) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Full screen (a gesture's action) hides the page's bars, rails and windows, leaving the canvas.
        val ui = !vm.isFullscreen
        // The tool rail over the slider rail, on the hand side; the current tool's options below.
        if (ui) Column(
            Modifier.align(if (vm.leftHandMode) Alignment.TopEnd else Alignment.TopStart).fillMaxHeight()
                .padding(start = 8.dp, end = 8.dp, top = 56.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The rail sits on the side opposite the top bar; weight with fill false lets the rail
            // shrink so the slider rail below keeps its room.
            ToolRail(vm, tool, showAllTools, onTool = { vm.chooseTool(it) }, onOpenBrush = { vm.brushPanelOpen = true },
                onAllTools = { showAllTools = !showAllTools }, modifier = Modifier.weight(1f, fill = false))
            SliderRail(vm)
        }
        // Each branch returns a composable lambda, which is why the braces are doubled; tools
        // without options give null and no panel.
        val toolOptions: (@Composable () -> Unit)? = when (tool) {
            Tool.PICKER -> { { PickerLayerSourceBar(tool, vm, hazeState) } }
            Tool.ENCLOSE_FILL -> { { EncloseFillPanel(vm, hazeState = hazeState) } }
            // Finish hands over a copy of the points and then clears the list, so the list the
            // selection got is not emptied afterwards.
            Tool.SELECT_RECT, Tool.SELECT_ELLIPSE, Tool.SELECT_POLYGON, Tool.LASSO, Tool.MAGICWAND, Tool.SELECT_SIMILAR -> { {
                SelectionFloatPanel(
                    vm = vm, tool = tool, propsOpen = selectionPropsOpen, onToggleProps = { selectionPropsOpen = !selectionPropsOpen },
                    onDrag = { _, _ -> }, hazeState = hazeState, polyPoints = polyPoints,
                    onPolyFinish = { vm.selectPolygon(polyPoints.toList()); polyPoints.clear() },
                    onPolyUndo = { polyPoints.removeLastOrNull() }, onPolyCancel = { polyPoints.clear() },
                )
            } }
            // Done or cancel ends the transform, and the brush is taken up again.
            Tool.TRANSFORM -> { { TransformPanel(vm, tfState, hazeState = hazeState,
                onCommit = { vm.commitTransform(tfState); vm.applyTool(Tool.BRUSH.id) },
                onCancel = { vm.cancelTransform(tfState); vm.applyTool(Tool.BRUSH.id) }) } }
            // The liquify values are passed as value and setter pairs: strength, mode, size and
            // hardness.
            Tool.LIQUIFY -> { { LiquifyPanel(vm, liquifyStrength, { liquifyStrength = it }, liquifyMode, { liquifyMode = it },
                liquifyBrushSize, { liquifyBrushSize = it }, liquifyHardness, { liquifyHardness = it }, hazeState) } }
            else -> null
        }
        // Each tool's panel is its own ToolFloatPanel; the host only places it.
        if (ui && toolOptions != null) Box(Modifier.align(Alignment.BottomCenter)) { toolOptions() }
        // The layer and settings panels and the quick windows (PaintingQuickWindows) join here.
        if (ui) TopBar(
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
        if (ui && showAllTools) {
            AllToolsPanel(vm, tool, onTool = { vm.chooseTool(it) }, onOpenBrush = { vm.brushPanelOpen = true }, onClose = { showAllTools = false },
                opacity = vm.popupPanelOpacity)
        }
        // Opening filters stores the chosen layer indices on the view model.
        if (ui && showSettings) SettingsPanel(vm, onClose = { showSettings = false }, opacity = vm.popupPanelOpacity,
            onOpenFilters = { vm.filterTargetIndices = it })
        // This menu has no ui check, so it also shows in full screen.
        if (vm.canvasEditMenuOpen) {
            CanvasEditMenu(vm, onDismiss = { vm.closeCanvasEditMenu() },
                onCustomize = { vm.closeCanvasEditMenu(); showEditMenuCustomize = true })
        }
        if (showEditMenuCustomize) CanvasEditMenuCustomizeDialog(vm) { showEditMenuCustomize = false }
        // The timeline needs both the animation enabled and its panel open.
        if (ui && vm.anim.enabled && vm.anim.panelOpen) {
            AnimationTimelinePanel(vm, Modifier.align(Alignment.BottomCenter))
        }
        if (ui) ShiftTraceCapsule(vm, Modifier.align(Alignment.TopCenter))
        if (ui && vm.savedSelectionsPopupOpen) {
            SavedSelectionsPopup(vm, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        }
        if (ui && vm.brushPanelOpen) BrushPanel(vm, onClose = { vm.brushPanelOpen = false })
        // Opening the full layer panel clears any detail id, while opening details sets one, so
        // LayerPanel opens in the matching view.
        if (ui) PaintingQuickWindows(
            vm, hazeState,
            onOpenFullLayerPanel = { vm.layerPanelDetailId = null; vm.layerPanelOpen = true },
            onOpenLayerDetails = { vm.layerPanelDetailId = it; vm.layerPanelOpen = true },
        )
        // Closing the panel also clears the detail id.
        if (ui && vm.layerPanelOpen) LayerPanel(vm, onClose = { vm.layerPanelOpen = false; vm.layerPanelDetailId = null })
        if (ui) LayerFilterCard(vm)
        // The colour panel (its shortcut shows it) stays on the page while pinned; its colour dropped on the canvas fills there.
        if (ui && (showColorPanel || (vm.panelPinningEnabled && vm.isColorPanelPinned))) {
            // Closing also unpins, so a pinned panel does not reappear. The Boolean from
            // colorDropFill is not used, so a drop off the canvas does nothing visible.
            ColorPanel(
                vm, onClose = { showColorPanel = false; vm.isColorPanelPinned = false }, opacity = vm.popupPanelOpacity, hazeState = hazeState,
                onColorDropStart = {}, onColorDropEnd = { colorDropFill(vm, it, diffusionWaves) },
            )
        }
        // Drawn after the panels, so the waves show over them, and not hidden in full screen.
        FillDiffusionWaves(diffusionWaves)
        // Drawn last, on top of everything. Discarding from the save prompt closes it and opens
        // the discard confirmation in its place.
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
