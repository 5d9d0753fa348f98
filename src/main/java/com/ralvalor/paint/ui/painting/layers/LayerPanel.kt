/*
 * Builds the full layer panel and the layer filter card. LayerPanel reads vm.layerPanelDetailId to
 * choose between the layer list and one layer's settings page. It stores a layer id rather than an
 * index, so the settings page follows its layer when the layer's index changes. LayerListPage
 * creates the selection, reveal and drag state holders once and hands the same objects to both the
 * row content factory and the list's drag handler, so both read and write the same values.
 * LayerFilterCard is shown while vm.filterTargetIndices is non-null; the panel's filter buttons
 * set that list, and closing the card sets it back to null.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.openShadingAssist
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.addGroupLayer
import com.ralvalor.paint.core.addLayer
import com.ralvalor.paint.core.clearLayer
import com.ralvalor.paint.core.duplicateLayer
import com.ralvalor.paint.core.mergeDown
import com.ralvalor.paint.core.removeLayer
import com.ralvalor.paint.core.renameLayer
import com.ralvalor.paint.core.setLayerAlphaInherited
import com.ralvalor.paint.core.setLayerBlendMode
import com.ralvalor.paint.core.setLayerClipped
import com.ralvalor.paint.core.setLayerLocked
import com.ralvalor.paint.core.setLayerOpacity
import com.ralvalor.paint.core.toggleLayerVisible
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.PinButton
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.evadablePanelContent
import com.ralvalor.paint.ui.components.evadablePanelSurface
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.painting.quicklayer.collectLayers
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt

/** The layer blend modes, by group: basic, darken, lighten, contrast, inversion, component. */
internal val layerBlendModes = listOf(
    "normal", "erase",
    "multiply", "darken", "color_burn", "linear_burn",
    "screen", "lighten", "color_dodge", "linear_dodge", "add", "glow",
    "overlay", "soft_light", "hard_light", "vivid_light", "linear_light", "pin_light",
    "difference", "exclusion", "subtract", "divide",
    "hue", "saturation", "color", "luminosity_sai", "value",
)

/**
 * Icons for the settings page's blend mode list. Several modes share one drawable, for example
 * color_burn and linear_burn. Six modes have no entry here: glow, overlay, vivid_light,
 * linear_light, pin_light and exclusion. A lookup through iconFor gives those the normal icon.
 */
private val blendModeIcons = mapOf(
    "normal" to R.drawable.ic_blend_normal, "erase" to R.drawable.ic_erase,
    "multiply" to R.drawable.ic_blend_multiply, "darken" to R.drawable.ic_blend_darken,
    "color_burn" to R.drawable.ic_blend_burn, "linear_burn" to R.drawable.ic_blend_burn,
    "screen" to R.drawable.ic_blend_screen, "lighten" to R.drawable.ic_blend_lighten,
    "color_dodge" to R.drawable.ic_blend_dodge, "linear_dodge" to R.drawable.ic_blend_add, "add" to R.drawable.ic_blend_add,
    "soft_light" to R.drawable.ic_blend_softlight, "hard_light" to R.drawable.ic_blend_hardlight,
    "difference" to R.drawable.ic_blend_difference, "subtract" to R.drawable.ic_blend_subtract,
    "divide" to R.drawable.ic_blend_divide, "hue" to R.drawable.ic_blend_hue,
    "saturation" to R.drawable.ic_blend_saturation, "color" to R.drawable.ic_blend_color,
    "luminosity_sai" to R.drawable.ic_blend_value, "value" to R.drawable.ic_blend_value,
)

/** The shown name of blend mode [op] ("diff" is the old name of "difference"). */
internal fun blendModeResId(op: String): Int = when (op) {
    "erase" -> R.string.blend_erase
    "multiply" -> R.string.blend_multiply
    "darken" -> R.string.blend_darken
    "color_burn" -> R.string.blend_color_burn
    "linear_burn" -> R.string.blend_linear_burn
    "screen" -> R.string.blend_screen
    "lighten" -> R.string.blend_lighten
    "color_dodge" -> R.string.blend_color_dodge
    "linear_dodge" -> R.string.blend_linear_dodge
    "add" -> R.string.blend_add
    "glow" -> R.string.blend_glow
    "overlay" -> R.string.blend_overlay
    "soft_light" -> R.string.blend_soft_light
    "hard_light" -> R.string.blend_hard_light
    "vivid_light" -> R.string.blend_vivid_light
    "linear_light" -> R.string.blend_linear_light
    "pin_light" -> R.string.blend_pin_light
    "difference", "diff" -> R.string.blend_difference
    "exclusion" -> R.string.blend_exclusion
    "subtract" -> R.string.blend_subtract
    "divide" -> R.string.blend_divide
    "hue" -> R.string.blend_hue
    "saturation" -> R.string.blend_saturation
    "color" -> R.string.blend_color
    "luminosity_sai" -> R.string.blend_luminosity_sai
    "value" -> R.string.blend_value
    else -> R.string.blend_normal
}

/**
 * Falls back to the normal icon for any op missing from modeIcons, so "overlay" gets
 * ic_blend_normal rather than failing.
 */
internal fun iconFor(modeIcons: Map<String, Int>, op: String): Int = modeIcons[op] ?: R.drawable.ic_blend_normal

/**
 * Passes both arguments unchanged to vm.setLayerBlendMode. Nothing here checks that op is one of
 * layerBlendModes.
 */
internal fun applyMode(vm: PaintViewModel, modeIndex: Int, op: String) = vm.setLayerBlendMode(modeIndex, op)

/**
 * The full layer panel: the layer list (drag to reorder, swipe to select or reveal actions, tap
 * to select, tap again for the layer's settings), or one layer's settings. Pinned, it stays open
 * beside the canvas; unpinned, a tap outside closes it.
 */
@Composable
fun LayerPanel(vm: PaintViewModel, onClose: () -> Unit, modifier: Modifier = Modifier, hazeState: HazeState? = null) {
    // Both the global pinning setting and this panel's own flag must be on. With pinning disabled,
    // the panel acts unpinned even while isLayerPanelPinned is still true.
    val isPinned = vm.panelPinningEnabled && vm.isLayerPanelPinned
    // The stored id is resolved to the layer's current index on every composition. If the layer is
    // gone, firstOrNull gives null and the list page shows, even though layerPanelDetailId still
    // holds that id.
    val detailIndex = vm.layerPanelDetailId?.let { id -> vm.layers.firstOrNull { it.id == id }?.index }
    Box(modifier.fillMaxSize()) {
        // When unpinned, a full-size box behind the card takes taps outside the card and closes
        // the panel. It is composed before the card so the card lies above it.
        if (!isPinned) Box(Modifier.fillMaxSize().noRippleClickable(onClose))
        val shape = RoundedCornerShape(16.dp)
        // The card sits at the top end, or the top start in left-hand mode. Only a pinned panel
        // reports its slot. The empty clickable with no indication at the end of the chain gives
        // the card its own tap target, so taps on blank parts of the card stop there and do not
        // close the panel.
        Column(
            Modifier
                .align(if (vm.leftHandMode) Alignment.TopStart else Alignment.TopEnd)
                .padding(top = 64.dp, start = 12.dp, end = 12.dp)
                .then(if (isPinned) Modifier.reportUiSlot(vm, UiPanelSlot.PINNED_LAYER_PANEL) else Modifier)
                .width(300.dp)
                .shadow(16.dp, shape)
                .clip(shape)
                .evadablePanelSurface(vm, UiPanelSlot.PINNED_LAYER_PANEL, shape, opacity = vm.popupPanelOpacity, hazeState = hazeState, isPinned = isPinned)
                .evadablePanelContent(vm, UiPanelSlot.PINNED_LAYER_PANEL)
                .clickable(remember { MutableInteractionSource() }, indication = null) {},
        ) {
            if (detailIndex != null) {
                // Keying on the id drops the page's remembered state when a different layer's
                // settings open.
                key(vm.layerPanelDetailId) { LayerDetailPage(vm, detailIndex, onBack = { vm.layerPanelDetailId = null }) }
            } else {
                // The list reports a position in vm.layers, and the layer's id is stored. An
                // out-of-range position stores null, which keeps the list shown.
                LayerListPage(vm, isPinned, onClose, onOpenDetail = { i -> vm.layerPanelDetailId = vm.layers.getOrNull(i)?.id })
            }
        }
        // Composed after the card, so it draws above the card inside the full-size box.
        LayerDragOverlay(vm)
    }
}

/** The layers to filter: the selected rows, else the current layer. */
internal fun filterTargets(vm: PaintViewModel): List<Int> =
    vm.selectedLayerIndices.filter { it in vm.layers.indices }.sorted().ifEmpty { listOf(vm.currentLayerIndex) }

/**
 * The list page: a header row of actions, then a lazy list of the rows that collectLayers returns.
 * Every drag, reveal and selection holder is remembered here and passed by reference to
 * LayerListItemContent and LayerListDragHandler. Rows therefore see the changes the gesture
 * handler makes without another way to share state.
 */
@Composable
private fun LayerListPage(vm: PaintViewModel, isPinned: Boolean, onClose: () -> Unit, onOpenDetail: (Int) -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.layer_title), color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        ReIconButton(R.drawable.ic_plus, stringResource(R.string.quick_layer_new), { vm.addLayer() }, size = 30.dp, iconSize = 16.dp)
        ReIconButton(R.drawable.ic_folder_plus, stringResource(R.string.layer_add_group), { vm.addGroupLayer() }, size = 30.dp, iconSize = 16.dp)
        // This flag is local to the header. The 3D model sheet is composed only while it is true,
        // and the sheet's dismiss callback clears it.
        var show3DPicker by remember { mutableStateOf(false) }
        ReIconButton(R.drawable.ic_square_plus, stringResource(R.string.layer_3d_picker_title), { show3DPicker = true }, size = 30.dp, iconSize = 16.dp)
        if (show3DPicker) Model3DPickerSheet(vm) { show3DPicker = false }
        // Opens the filter card. filterTargets keeps the selected indices that still exist,
        // sorted; if none are left, it uses the current layer. For example, with 8 layers and
        // selection {5, 2, 9}, the targets are [2, 5].
        ReIconButton(R.drawable.ic_image_adjust, stringResource(R.string.canvas_action_filters), { vm.filterTargetIndices = filterTargets(vm) }, size = 30.dp, iconSize = 16.dp)
        // Shading assist shades the current layer's line art onto a new layer.
        ReIconButton(R.drawable.ic_moon, stringResource(R.string.shading_assist_title), { vm.openShadingAssist() }, size = 30.dp, iconSize = 16.dp)
        // The pin button appears only when pinning is enabled. It flips this panel's own flag.
        if (vm.panelPinningEnabled) PinButton(isPinned) { vm.isLayerPanelPinned = !vm.isLayerPanelPinned }
        PanelCloseButton(onClick = onClose)
    }
    Box(Modifier.fillMaxWidth().height(0.6.dp).background(morandi.border.copy(alpha = 0.35f)))

    // The rows actually shown. They are recomputed only when vm.layers or vm.collapsedGroupNames
    // changes, so folding or unfolding a group rebuilds the list.
    val displayList = remember(vm.layers, vm.collapsedGroupNames) { collectLayers(vm, 0, vm.layers.size, -1) }
    // The row height in whole pixels, which the drag handler uses to map finger positions to rows.
    // For example, 52dp at density 2.5 is 130px.
    val rowPx = with(density) { LayerRowHeight.roundToPx() }
    val listState = rememberLazyListState()
    // Seeded from the current layer. The effect below copies vm.currentLayerIndex into it again
    // each time that index changes. Between those changes, the row content can set it on its own.
    val selectedIndex = remember { mutableStateOf(vm.currentLayerIndex) }
    LaunchedEffect(vm.currentLayerIndex) { selectedIndex.value = vm.currentLayerIndex }
    // The single row whose action drawer is open, or null. One holder means only one index can be
    // marked revealed at a time.
    val revealedIndex = remember { mutableStateOf<Int?>(null) }
    val dragOver = remember { mutableStateOf<Pair<Int, DropMode>?>(null) }
    // draggingFrom, dragTargetIdx and previewDropIdx start at -1, which lies outside every valid
    // index.
    val draggingFrom = remember { mutableIntStateOf(-1) }
    // Filled from each row's onRec with that row's top and bottom in root coordinates. The drag
    // handler tests the finger against these bounds.
    val rowBounds = remember { mutableStateMapOf<Int, Pair<Float, Float>>() }
    val dragStartX = remember { mutableFloatStateOf(0f) }
    val dragStartY = remember { mutableFloatStateOf(0f) }
    // The list's own root position and width. They are updated on every layout, so root-coordinate
    // finger positions can be turned into list-relative ones.
    val listTop = remember { mutableFloatStateOf(0f) }
    val listLeft = remember { mutableFloatStateOf(0f) }
    val listWidth = remember { mutableFloatStateOf(0f) }
    val dragFingerX = remember { mutableFloatStateOf(0f) }
    val dragFingerY = remember { mutableFloatStateOf(0f) }
    val dragTargetIdx = remember { mutableIntStateOf(-1) }
    val previewDropIdx = remember { mutableIntStateOf(-1) }
    val onRenameLayer: (Int, String) -> Unit = { i, name -> vm.renameLayer(i, name) }
    // Resolved here because stringResource can only run in composition. The drag handler runs
    // outside composition and needs this message ready.
    val pinchMergedMsg = stringResource(R.string.shortcut_def_layer_merge_down)
    // Built anew on each composition from the current displayList and the shared holders.
    val itemContent = LayerListItemContent(
        displayList, displayList, vm.collapsedGroupNames, vm, displayList, rowPx, density, listState,
        onOpenDetail, onRenameLayer, selectedIndex, revealedIndex, dragOver, draggingFrom, rowBounds,
        dragStartX, dragStartY, listTop, listLeft, listWidth, dragFingerX, dragFingerY, dragTargetIdx, previewDropIdx,
    )
    // Height is capped at 420dp, and the list scrolls past that.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .onGloballyPositioned { c ->
                val p = c.positionInRoot()
                listLeft.floatValue = p.x
                listTop.floatValue = p.y
                listWidth.floatValue = c.size.width.toFloat()
            }
            .pointerInput(displayList, rowPx, block = LayerListDragHandler(
                displayList, rowPx, vm, context, haptic, pinchMergedMsg, draggingFrom, displayList, density,
                vm.collapsedGroupNames, listState, rowBounds, dragTargetIdx, dragOver, dragFingerX, listLeft,
                dragFingerY, listTop, dragStartX, previewDropIdx, dragStartY, listWidth,
            )),
    ) {
        // Items are keyed by layer id, so a row keeps its remembered state, such as its reveal
        // offset, when layers move.
        items(
            count = displayList.size,
            key = LayerItemKey({ _, l -> l.id }, displayList),
            contentType = LayerItemContentType(displayList),
        ) { i -> itemContent.invoke(this, i) }
    }
}

/** One layer's settings: name, opacity, visibility, lock, clipping, alpha lock, the actions, and the blend mode. */
@Composable
private fun LayerDetailPage(vm: PaintViewModel, index: Int, onBack: () -> Unit) {
    // If the index no longer points at a layer, the page draws nothing.
    val layer = vm.layers.getOrNull(index) ?: return
    val haptic = LocalHapticFeedback.current
    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        ReIconButton(R.drawable.ic_arrow_left, stringResource(R.string.back), onBack, size = 30.dp, iconSize = 16.dp)
        Text(stringResource(R.string.layer_settings_title), color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The draft name is remembered per layer id. Edits survive recomposition and reset only
        // when another layer's page shows.
        var name by remember(layer.id) { mutableStateOf(layer.name) }
        // Blank drafts and drafts equal to the current name are ignored. The comparison uses the
        // untrimmed draft, so "Sketch " against "Sketch" still renames, to the trimmed "Sketch".
        val submit = { if (name.isNotBlank() && name != layer.name) vm.renameLayer(index, name.trim()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The key handler is given the draft's non-blank state, submit, and an action that
            // restores the current layer name.
            BasicTextField(
                name, { name = it }, singleLine = true,
                textStyle = TextStyle(color = morandi.text, fontSize = 13.sp), cursorBrush = SolidColor(morandi.accent),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).background(morandi.panelHi).padding(8.dp)
                    .onPreviewKeyEvent(RenameKeyHandler(name.isNotBlank(), submit, { name = layer.name })),
            )
            ReIconButton(R.drawable.ic_check, stringResource(R.string.common_rename), submit, size = 30.dp, iconSize = 16.dp)
        }
        // The slider moves only this local draft. The view model gets one setLayerOpacity call
        // when the slider is released, not one per move. The label follows the draft, so 0.456
        // shows "46%".
        var opacity by remember(layer.id) { mutableFloatStateOf(layer.opacity.toFloat()) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.gradient_opacity), color = morandi.subText, fontSize = 11.sp, modifier = Modifier.width(64.dp))
            ReSlider(opacity, { opacity = it }, Modifier.weight(1f), onValueRelease = { vm.setLayerOpacity(index, opacity.toDouble()) })
            Text("${(opacity * 100).roundToInt()}%", color = morandi.text, fontSize = 11.sp, modifier = Modifier.width(40.dp).padding(start = 6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DetailToggle(R.drawable.ic_eye, stringResource(if (layer.visible) R.string.layer_hide else R.string.layer_show), layer.visible) { vm.toggleLayerVisible(index) }
            DetailToggle(R.drawable.ic_lock, stringResource(R.string.layer_op_lock), layer.locked) { vm.setLayerLocked(index, !layer.locked) }
            // At index 0 the tap does nothing, so the bottom layer cannot be clipped. The toggle
            // is still shown.
            DetailToggle(R.drawable.ic_clip, stringResource(R.string.layer_op_clip), layer.clipped) { if (index > 0) vm.setLayerClipped(index, !layer.clipped) }
            DetailToggle(R.drawable.ic_alpha_inherit, stringResource(R.string.layer_op_alpha_inherit), layer.alphaInherited) { vm.setLayerAlphaInherited(index, !layer.alphaInherited) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Duplicate, merge down and delete return to the list, since the shown layer may move
            // or disappear. Clear and filters keep the page open, and filters targets only this
            // layer.
            DetailToggle(R.drawable.ic_copy, stringResource(R.string.layer_op_duplicate), false) { vm.duplicateLayer(index); onBack() }
            DetailToggle(R.drawable.ic_merge_down, stringResource(R.string.shortcut_def_layer_merge_down), false) { mergeDown(vm, index); onBack() }
            DetailToggle(R.drawable.ic_erase, stringResource(R.string.clear), false) { clearLayer(vm, index) }
            DetailToggle(R.drawable.ic_trash, stringResource(R.string.layer_op_delete_layer), false) { removeLayer(vm, index); onBack() }
            DetailToggle(R.drawable.ic_image_adjust, stringResource(R.string.canvas_action_filters), false) { vm.filterTargetIndices = listOf(index) }
        }
        Text(stringResource(R.string.brush_blend_mode), color = morandi.subText, fontSize = 11.sp)
    }
    // A fixed 220dp list of every blend mode. Each item gets the layer's current mode, the layer
    // index and the icon map.
    LazyColumn(Modifier.fillMaxWidth().height(220.dp).padding(bottom = 8.dp)) {
        items(
            count = layerBlendModes.size,
            key = BlendModeItemKey({ it }, layerBlendModes),
            contentType = BlendModeContentType(BlendModeNoKey, layerBlendModes),
        ) { i -> BlendModeItemContent(layerBlendModes, i, layer.blendMode, haptic, vm, index, blendModeIcons) }
    }
}

/**
 * A 44×34dp tile. When on, it tints its background and icon with the accent. The action tiles pass
 * false, so they never highlight.
 */
@Composable
private fun DetailToggle(icon: Int, label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp, 34.dp).clip(RoundedCornerShape(8.dp))
            .background(if (on) morandi.accent.copy(alpha = 0.2f) else morandi.panelHi).noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), label, Modifier.size(16.dp), tint = if (on) morandi.accent else morandi.icon)
    }
}

/**
 * The filter card (UiPanelSlot.LAYER_FILTER_ADJUST_CARD) for the layers in
 * vm.filterTargetIndices: the filters, then the chosen filter's page with its preview.
 */
@Composable
fun LayerFilterCard(vm: PaintViewModel, modifier: Modifier = Modifier) {
    // The card exists only while target indices are set; otherwise it composes nothing.
    val indices = vm.filterTargetIndices ?: return
    // The chosen filter resets to none whenever the target list changes.
    var filter by remember(indices) { mutableStateOf<LayerFilterDef?>(null) }
    // A filter shortcut opens the card on its filter's page.
    LaunchedEffect(indices, vm.filterCardFilterId) {
        // The shortcut's id is cleared once read, so it opens the page only once. An id that
        // matches no filter sets filter to null, which shows the filter list.
        vm.filterCardFilterId?.let { id -> filter = layerFilters.find { it.id == id }; vm.filterCardFilterId = null }
    }
    Box(modifier.fillMaxSize()) {
        val shape = RoundedCornerShape(16.dp)
        // Anchored bottom centre at 340dp wide. The empty clickable at the end gives the card its
        // own tap target.
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp).width(340.dp)
                .reportUiSlot(vm, UiPanelSlot.LAYER_FILTER_ADJUST_CARD)
                .shadow(16.dp, shape).clip(shape).background(morandi.panel)
                .clickable(remember { MutableInteractionSource() }, indication = null) {},
        ) {
            val f = filter
            if (f == null) {
                Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    val title = stringResource(R.string.canvas_action_filters)
                    // With more than one target, the title uses the multi-layer format with the
                    // count, for example the filters title and 3.
                    Text(if (indices.size > 1) stringResource(R.string.filter_multi_layers_format, title, indices.size) else title,
                        color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    PanelCloseButton(onClick = { vm.filterTargetIndices = null })
                }
                layerFilters.forEach { def ->
                    Text(stringResource(def.nameRes), color = morandi.text, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().noRippleClickable { filter = def }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
                Spacer(Modifier.height(6.dp))
            } else {
                key(f.id) {
                    // Keyed by filter id, so each filter's page starts with fresh state. Back
                    // returns to the filter list, and done closes the card.
                    FilterAdjustPage(vm, indices, f.id, stringResource(f.nameRes), onBack = { filter = null }, onDone = { vm.filterTargetIndices = null })
                }
            }
        }
    }
}
