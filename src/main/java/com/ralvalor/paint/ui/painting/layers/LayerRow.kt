/*
 * Draws one row of the layer list. LayerRow places a fixed action drawer at the row's right end
 * and lays LayerRowContent over it; the content shifts horizontally by revealAnim, and a negative
 * offset uncovers the drawer. Touches go to LayerRowPointerHandler, which receives the row's root
 * position, thresholds converted to pixels, the shared press source, and the callbacks for select,
 * reveal and drag. Each layout reports the row's vertical bounds through onRec, so the list can
 * tell which row a dragging finger is over. LayerRowContent only draws, and it handles the fold
 * arrow and eye taps.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.duplicateLayer
import com.ralvalor.paint.core.mergeDown
import com.ralvalor.paint.core.removeLayer
import com.ralvalor.paint.core.thumbFor
import com.ralvalor.paint.core.toggleLayerVisible
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/** Height of a row of the layer panel's list. */
internal val LayerRowHeight = 52.dp

/**
 * One row of the full layer panel. A tap selects the layer (or opens its settings when it is
 * already selected), a swipe right adds it to the selection, a swipe left reveals its actions
 * (duplicate, merge down, delete), and a long press starts dragging it (LayerRowGesture).
 */
@Composable
internal fun LayerRow(
    vm: PaintViewModel,
    layer: PaintViewModel.LayerUiState,
    isSel: Boolean,
    isCollapsed: Boolean,
    onClearRev: () -> Unit,
    revealOpen: Boolean,
    onReveal: () -> Unit,
    onHideReveal: () -> Unit,
    onRec: (Float, Float) -> Unit,
    onDStart: (Float, Float) -> Unit,
    onDMove: (Float, Float) -> Unit,
    onDEnd: () -> Unit,
    groupDropHere: Boolean,
    dimForGroupMerge: Boolean,
    onSel: () -> Unit,
    onTapRev: () -> Unit,
    isMulti: Boolean,
    onRenameLayer: (Int, String) -> Unit,
    itemMod: Modifier,
    hasChild: Boolean,
    openAncestorDepths: Set<Int>,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val viewConfiguration = LocalViewConfiguration.current
    // The content's horizontal offset in pixels: 0 is closed, and negative values slide the
    // content left over the drawer.
    val revealAnim = remember { Animatable(0f) }
    // Shared with the pointer handler. The pressed state it reports drives the row's press
    // highlight.
    val rowInteraction = remember { MutableInteractionSource() }
    val pressed by rowInteraction.collectIsPressedAsState()
    // The row's root position, updated on layout and read by the pointer handler.
    val rowLeft = remember { mutableFloatStateOf(0f) }
    val rowTop = remember { mutableFloatStateOf(0f) }
    // drawerPx matches the drawer's 132dp width. At density 3, drawerPx is 396px,
    // selectThresholdPx is 144px and selectMaxPx is 192px.
    val drawerPx = with(density) { 132.dp.roundToPx() }
    val selectThresholdPx = with(density) { 48.dp.roundToPx() }
    val selectMaxPx = with(density) { 64.dp.roundToPx() }
    // A reveal closed from elsewhere (another row revealed, a tap on a row, a drag) slides this row back.
    LaunchedEffect(revealOpen) { if (!revealOpen && revealAnim.value < 0f) revealAnim.animateTo(0f) }
    // While a drag is active, a row marked dimForGroupMerge is drawn at 35% alpha. Otherwise it is
    // fully opaque.
    Box(
        itemMod
            .fillMaxWidth()
            .height(LayerRowHeight)
            .onGloballyPositioned { c ->
                val p = c.positionInRoot()
                rowLeft.floatValue = p.x
                rowTop.floatValue = p.y
                // Reports top and bottom in root coordinates. A row at y = 300 with a height of
                // 130px reports (300, 430).
                onRec(p.y, p.y + c.size.height)
            }
            .graphicsLayer { alpha = if (dimForGroupMerge && vm.activeLayerDrag != null) 0.35f else 1f },
    ) {
        // Composed first, so it lies under the content. Three 44dp actions make the 132dp width
        // that drawerPx matches.
        Row(Modifier.align(Alignment.CenterEnd).width(132.dp).fillMaxHeight()) {
            // Each action closes the reveal first, then acts on the row's layer index.
            RevealAction(R.drawable.ic_copy, stringResource(R.string.layer_op_duplicate), morandi.accent) { onHideReveal(); vm.duplicateLayer(layer.index) }
            RevealAction(R.drawable.ic_merge_down, stringResource(R.string.shortcut_def_layer_merge_down), morandi.icon) { onHideReveal(); mergeDown(vm, layer.index) }
            RevealAction(R.drawable.ic_trash, stringResource(R.string.layer_op_delete_layer), Color(0xFFD9534F)) { onHideReveal(); removeLayer(vm, layer.index) }
        }
        // Highlight priority, from highest: group drop target, selected, multi-selected, pressed,
        // plain.
        val bg = when {
            groupDropHere -> morandi.accent.copy(alpha = 0.30f)
            isSel -> morandi.accent.copy(alpha = 0.18f)
            isMulti -> morandi.accent.copy(alpha = 0.10f)
            pressed -> morandi.panelHi
            else -> morandi.panel
        }
        // The opaque panel colour is painted before the translucent tint so the drawer underneath
        // never shows through. The offset is read inside its lambda, so each animation frame moves
        // the content without recomposing. pointerInput restarts when the layer, the reveal state
        // or a callback changes, so the handler always works from the current values.
        LayerRowContent(
            vm, layer, isSel, isCollapsed, layer.index, onClearRev,
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(revealAnim.value.roundToInt(), 0) }
                .background(morandi.panel)
                .background(bg)
                .pointerInput(layer, revealOpen, onSel, onDStart, onDMove, onDEnd, block = LayerRowPointerHandler(
                    isBg = layer.isBackground, coroutineScope = scope, rowInteraction = rowInteraction, onClick = onSel,
                    revealAnim = revealAnim, viewConfiguration = viewConfiguration, revealed = revealOpen, layer = layer,
                    haptic = haptic, onDragStart = onDStart, onDragPosition = onDMove, onDragEnd = onDEnd,
                    selectThresholdPx = selectThresholdPx, onSelect = onTapRev, drawerPx = drawerPx, onReveal = onReveal,
                    onRevealClose = onHideReveal, rowLeft = rowLeft, rowTop = rowTop, selectMaxPx = selectMaxPx,
                )),
        )
    }
}

@Composable
private fun RevealAction(icon: Int, label: String, tint: Color, onClick: () -> Unit) {
    // A 44dp-wide cell across the row's full height, so three cells fill the drawer exactly.
    Box(Modifier.width(44.dp).fillMaxHeight().noRippleClickable(onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), label, Modifier.size(18.dp), tint = tint)
    }
}

/**
 * What a layer row shows: the group's fold arrow, the thumbnail over a checkerboard, the name with
 * the blend mode and opacity, clip and lock marks, and the eye that shows or hides the layer.
 */
@Composable
internal fun LayerRowContent(
    vm: PaintViewModel,
    layer: PaintViewModel.LayerUiState,
    isSel: Boolean,
    isCollapsed: Boolean,
    index: Int,
    onToggleGroup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Left to right: indent, fold arrow or clip mark, thumbnail, name and subtitle, lock and alpha
    // marks, eye.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Indent grows 14dp per depth level: depth 0 gives 8dp and depth 2 gives 36dp.
        Spacer(Modifier.width((8 + layer.depth * 14).dp))
        // Only groups get the fold arrow, which runs onToggleGroup. The clip mark is shown only
        // for non-group layers.
        if (layer.isGroup) {
            Icon(
                painterResource(if (isCollapsed) R.drawable.ic_chevron else R.drawable.ic_chevron_down),
                stringResource(if (isCollapsed) R.string.layer_expand else R.string.layer_collapse),
                Modifier.size(22.dp).noRippleClickable(onToggleGroup), tint = morandi.icon,
            )
        } else if (layer.clipped) {
            Icon(painterResource(R.drawable.ic_clip), null, Modifier.size(14.dp), tint = morandi.accent)
        }
        Spacer(Modifier.width(4.dp))
        // The border takes the layer's label colour when colorLabel is above 0; otherwise it uses
        // the default border.
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(6.dp))
                .border(1.dp, if (layer.colorLabel > 0) layerLabelColor(layer.colorLabel) else morandi.border, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (layer.isGroup) {
                Icon(painterResource(R.drawable.ic_folder), null, Modifier.size(18.dp), tint = morandi.icon)
            } else {
                LightCheckerboard(Modifier.fillMaxSize())
                // Read so the thumbnail is drawn again after the layers changed.
                vm.layerRevision
                // When thumbFor returns null, only the checkerboard shows.
                vm.thumbFor(index, layer.name)?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                layerDisplayName(layer.name), color = if (isSel) morandi.accent else morandi.text, fontSize = 13.sp,
                fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // For example, a Multiply layer at opacity 0.75 shows "Multiply · 75%". An unknown
            // mode shows the normal mode's name.
            Text(
                "${stringResource(blendModeResId(layer.blendMode))} · ${(layer.opacity * 100).roundToInt()}%",
                color = morandi.subText, fontSize = 10.sp, maxLines = 1,
            )
        }
        if (layer.locked) Icon(painterResource(R.drawable.ic_lock), null, Modifier.size(14.dp), tint = morandi.subText)
        if (layer.alphaInherited) Icon(painterResource(R.drawable.ic_alpha_inherit), null, Modifier.size(14.dp), tint = morandi.subText)
        // A 40dp tap target that toggles visibility by the layer's index, separate from the row's
        // own gesture handling.
        Box(Modifier.size(40.dp).noRippleClickable { vm.toggleLayerVisible(layer.index) }, contentAlignment = Alignment.Center) {
            Icon(
                painterResource(if (layer.visible) R.drawable.ic_layer_visibility_on else R.drawable.ic_layer_visibility_off),
                stringResource(if (layer.visible) R.string.layer_hide else R.string.layer_show),
                Modifier.size(18.dp), tint = if (layer.visible) morandi.icon else morandi.subText,
            )
        }
    }
}
