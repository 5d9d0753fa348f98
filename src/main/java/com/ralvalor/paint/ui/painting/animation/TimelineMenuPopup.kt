/*
 * Builds the timeline's popup menus for a single keyframe cell and for a whole layer track,
 * turning each choice into a call on PaintViewModel's animation and layer functions.
 * FrameMenuPopup and TrackMenuPopup each build a list of label/action pairs from the menu state
 * and the view model. From that list's length they size a Popup, clamp its position, spring it
 * into view and draw each entry with FrameMenuItem. Copy and Cut write the file-level
 * frameClipboard, which a later FrameMenuPopup reads to decide whether to offer Paste. Every tap
 * dismisses the menu before its action runs.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationAddBlankKeyframeAt
import com.ralvalor.paint.core.animationClearLayerMarker
import com.ralvalor.paint.core.animationCopyCurrentFrameTo
import com.ralvalor.paint.core.animationFramesToLayers
import com.ralvalor.paint.core.animationGenerateInbetween
import com.ralvalor.paint.core.animationRemoveKeyframe
import com.ralvalor.paint.core.animationSeek
import com.ralvalor.paint.core.animationSetKeyframeTag
import com.ralvalor.paint.core.animationSetLayerMarker
import com.ralvalor.paint.core.clearLayer
import com.ralvalor.paint.core.copyLayer
import com.ralvalor.paint.core.frameThumbKey
import com.ralvalor.paint.core.removeLayer
import com.ralvalor.paint.core.setCurrentLayer
import com.ralvalor.paint.ui.theme.morandi

import kotlin.math.roundToInt

/**
 * Layer and time of the last copied or cut keyframe, shared by every menu for the life of the
 * process and null until the first Copy or Cut. Only the coordinates are stored, so Paste copies
 * whatever keyframe is at that layer and time when Paste runs.
 */
internal var frameClipboard: Pair<Int, Int>? = null

/**
 * One tappable menu row whose background fades to a tint while pressed and back to transparent. A
 * destructive row uses the same fixed color for its text and its press tint. A badge adds a pill
 * at the row's end and makes the label semi-bold.
 */
@Composable
internal fun FrameMenuItem(
    text: String, textColor: Color = morandi.text,
    isDestructive: Boolean = false, badge: String? = null, onTap: () -> Unit
) {
    // Remembered so the pressed state survives recomposition; it goes to clickable with a null
    // indication, so the animated background is the only press feedback.
    val src0 = remember { MutableInteractionSource() }
    val pressed0 = src0.collectIsPressedAsState().value
    val itemBase = Color.Transparent
    val bgc0 by androidx.compose.animation.animateColorAsState(
        if (pressed0) {
            if (isDestructive) Color(0xFFE55D42).copy(alpha = 0.16f) else
                morandi.accent.copy(alpha = 0.16f)
        } else itemBase,
        spring(stiffness = 600f),
        label = "menuItemBg",
    )
    // Modifier order matters: the outer padding sits outside the clip, leaving a gap around the
    // rounded highlight, while the inner padding comes after clickable, so the whole highlighted
    // area is the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 1.dp)
            .clip(RoundedCornerShape(8.dp)).background(bgc0)
            .clickable(src0, null, onClick = onTap).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            color = if (isDestructive) Color(0xFFE55D42) else textColor,
            fontSize = 12.5.sp,
            fontWeight = if (isDestructive || badge != null) FontWeight.SemiBold
            else FontWeight.Medium
        )
        if (badge != null) {
            // The weighted spacer takes the leftover width and pushes the badge to the trailing
            // edge; this works only because the row fills the menu width.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .background(morandi.accent.copy(alpha = 0.2f))
                    .padding(horizontal = 5.dp, vertical = 1.5.dp)
            ) {
                Text(badge, color = morandi.accent, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Menu for one timeline cell. When menu.onBlock is true the cell holds a keyframe, and the menu
 * shows a color-tag row plus keyframe actions. Otherwise only Paste can appear, so the item list
 * may be empty. The list is rebuilt on each composition, and the actions capture the state seen
 * then.
 */
@Composable
internal fun FrameMenuPopup(
    menu: FrameMenuState, vm: PaintViewModel, canvasWpx: Float,
    trackAreaTopInWindow: Float = 0f, rowPx: Float,
    haptics: HapticFeedback, onDismiss: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    val menuW = 160.dp
    // Copied into a local because a mutable top-level var can't be smart-cast to non-null in the
    // checks below.
    val clipboard = frameClipboard
    // Paste is offered only in the stored layer's menu, while that layer still has a keyframe at the
    // stored time: the engine copies keyframes within one layer. A null clipboard or an unknown
    // layer gives false.
    val canPaste = clipboard != null && clipboard.first == menu.layer &&
        (vm.anim.keyframeCache[clipboard.first]?.contains(clipboard.second) ?: false)
    val resInbetween = stringResource(R.string.timeline_inbetween)
    val resAddFrame = stringResource(R.string.timeline_new_frame)
    val resDuplicate = stringResource(R.string.timeline_duplicate_frame)
    val resCopy = stringResource(R.string.timeline_copy_frame)
    val resCut = stringResource(R.string.timeline_cut_frame)
    val resPaste = stringResource(R.string.timeline_paste_frame)
    val resDelete = stringResource(R.string.timeline_delete_frame)
    // Insertion order is display order: In-between, New frame, Duplicate, Copy, Cut, Paste,
    // Delete.
    val items: List<Pair<String, () -> Unit>> = buildList {
        if (menu.onBlock) {
            val keys = vm.anim.keyframeCache[menu.layer] ?: emptyList()
            // indexOf returns -1 when menu.time is not in the cache, which fails the check below.
            val idx = keys.indexOf(menu.time)
            // In-betweening needs a following keyframe on the same layer.
            if (idx >= 0 && idx + 1 < keys.size) {
                add(resInbetween to {
                    animationGenerateInbetween(vm, menu.layer, menu.time)
                })
            }
            add(resAddFrame to {
                // The new blank keyframe goes at the time right after the pressed cell.
                animationAddBlankKeyframeAt(vm, menu.layer, menu.time + 1)
            })
            add(resDuplicate to {
                // The target is the first free time after the cell. For example, with keys [3, 4,
                // 5, 8] and menu.time 3, the search starts at 4, skips 4 and 5, and copies to 6;
                // the seek then moves the playhead there.
                val dst = nextFreeSlot(vm, menu.layer, menu.time + 1)
                animationCopyCurrentFrameTo(
                    vm,
                    dst, menu.layer, true, menu.time
                )
                animationSeek(vm, dst)
            })
            add(resCopy to {
                // Only coordinates are stored; the haptic tick is the only confirmation Copy
                // gives.
                frameClipboard = menu.layer to menu.time
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            })
            add(resCut to {
                // The clipboard is written before the removal, so it still names the removed time.
                // Paste is offered again only when keyframeCache lists a keyframe at that time.
                frameClipboard = menu.layer to menu.time
                animationRemoveKeyframe(vm, menu.layer, menu.time)
            })
        }
        if (canPaste) {
            // Reads the same value as the snapshot above, because both reads happen in one
            // composition.
            frameClipboard?.let { cb ->
                val srcTime = cb.second
                // The destination is fixed when the menu is composed, not when the item is tapped.
                // On a block it is the first free time after menu.time; on an empty cell it is
                // menu.time itself. The clipboard's layer is menu.layer (see canPaste), which the
                // copy goes into.
                val dst = if (menu.onBlock) nextFreeSlot(vm, menu.layer, menu.time + 1) else menu.time
                add(resPaste to {
                    animationCopyCurrentFrameTo(
                        vm,
                        dst, menu.layer, false, srcTime
                    )
                    animationSeek(vm, dst)
                })
            }
        }
        // Added last so Delete sits at the bottom; its destructive styling is chosen below by
        // matching the label.
        if (menu.onBlock) add(resDelete to { animationRemoveKeyframe(vm, menu.layer, menu.time) })
    }

    val density = androidx.compose.ui.platform.LocalDensity.current
    val screenH = with(density) {
        androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp.dp.toPx()
    }
    val menuWPx = with(density) { menuW.toPx() }
    // Height estimate used only for placement: 32dp per item, 14dp of padding, and 36dp for the
    // tag row on blocks. For example, six items on a block give 6*32+14+36 = 242dp. The real
    // height comes from the content.
    val menuHPx = with(density) { ((items.size * 32 + 14 + if (menu.onBlock) 36 else 0).dp.toPx()) }
    // The upper bounds use coerceAtLeast(margin) so they never fall below the lower bound when the
    // menu plus margins is taller than the screen or wider than the canvas; coerceIn throws when
    // max < min.
    val margin = with(density) { 8.dp.toPx() }
    // Center above the anchor, kept inside the canvas width and the screen height.
    val adjustedX = (menu.anchorX - menuWPx / 2f).coerceIn(margin, (canvasWpx - menuWPx - margin).coerceAtLeast(margin))
    // anchorY is relative to the track area, so adding trackAreaTopInWindow gives a window
    // position to clamp against the screen. The value is then converted back. For example, top
    // 600, anchorY 40, height 242 and margin 8 give 390 in the window, which becomes an offset of
    // -210, above the track area.
    val adjustedY = (trackAreaTopInWindow + (menu.anchorY - menuHPx - margin)).coerceIn(margin, (screenH - menuHPx - margin).coerceAtLeast(margin)) - trackAreaTopInWindow

    // Starts at 0 and is animated to 1 once per entry into composition. With damping 0.72 the
    // spring overshoots a little before settling.
    val scaleAnim = remember { Animatable(0f) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        scaleAnim.animateTo(1f, androidx.compose.animation.core.spring(
            dampingRatio = 0.72f,
            stiffness = 550f
        ))
    }

    // Not focusable, so the popup leaves focus where it is; an outside tap calls onDismiss.
    Popup(
        alignment = Alignment.TopStart, offset = IntOffset(adjustedX.roundToInt(), adjustedY.roundToInt()),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false, dismissOnClickOutside = true)
    ) {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    // Scale goes from 0.85 to 1.0 around the bottom center, so the menu grows out
                    // of the anchor beneath it; the overshoot can push the scale briefly past 1.
                    val s = 0.85f + 0.15f * scaleAnim.value
                    scaleX = s; scaleY = s
                    alpha = scaleAnim.value
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
                .shadow(
                    16.dp, shape,
                    ambientColor = Color.Black.copy(alpha = 0.35f),
                    spotColor = Color.Black.copy(alpha = 0.45f)
                )
                .clip(shape).background(morandi.panelHi.copy(alpha = 0.96f))
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f))
                    ), shape
                )
                .width(menuW).padding(horizontal = 2.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            if (menu.onBlock) {
                // Tags are looked up by frameThumbKey(layer, time); a missing entry counts as tag
                // 0.
                val key = frameThumbKey(menu.layer, menu.time)
                val currentTag = vm.anim.keyframeTags[key] ?: 0
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(androidx.compose.ui.res.stringResource(R.string.timeline_color_tag), color = morandi.subText, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Index 0 is a muted no-tag swatch; the index is what
                        // animationSetKeyframeTag stores.
                        for ((tagIndex, tagColor) in listOf(
                            0 to morandi.subText.copy(alpha = 0.35f), 1 to Color(0xFFE55D42), 2 to Color(0xFF3F77B0), 3 to Color(0xFF4FA06B)
                        )) {
                            val isSelected = currentTag == tagIndex
                            // Called inside the loop, each animation state is tied to its
                            // position; this stays stable because the list always holds four
                            // entries.
                            val scale = androidx.compose.animation.core.animateFloatAsState(if (isSelected) 1.15f else 1f, label = "tagScale")
                            // Dismisses the menu, makes the layer current, then sets the tag;
                            // tapping the selected swatch sets the same tag again.
                            Box(modifier = Modifier.size(17.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value }.clip(CircleShape).background(tagColor).clickable { onDismiss(); setCurrentLayer(vm, menu.layer); animationSetKeyframeTag(vm, menu.layer, menu.time, tagIndex) }, contentAlignment = Alignment.Center) {
                                if (isSelected) Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(Color.White))
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.fillMaxWidth().height(0.8.dp).background(morandi.border.copy(alpha = 0.5f)).padding(bottom = 2.dp))
            }
            // Destructive style and the AI badge are picked by comparing label text, so another
            // resource with the same text would get the same styling. Each tap dismisses the menu,
            // makes the menu's layer current, then runs the action.
            items.forEach { (label, action) ->
                FrameMenuItem(label, isDestructive = label == resDelete, badge = if (label == resInbetween) "AI" else null) { onDismiss(); setCurrentLayer(vm, menu.layer); action() }
            }
        }
    }
}

// First time at or after start without a keyframe on the layer, giving up after 512 steps.
private fun nextFreeSlot(model: PaintViewModel, layer: Int, start: Int): Int {
    // If the layer has no cache entry, start is returned at once.
    var t = start; var guard = 0; val keys = model.anim.keyframeCache[layer] ?: emptyList()
    // The loop stops after 512 steps, so the result is at most start+512 and may still be a
    // keyframe if that many times in a row are occupied.
    while (t in keys && guard < 512) { t++; guard++ }; return t
}

/**
 * Menu for a layer track. Its items are a collapse toggle (groups only), background and foreground
 * markers, frames-to-layers, duplicate, clear and delete, so it has six items, or seven for a
 * group.
 */
@Composable
internal fun TrackMenuPopup(
    menu: TrackMenuState, vm: PaintViewModel, canvasWpx: Float,
    trackAreaTopInWindow: Float = 0f, rowPx: Float, onDismiss: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    val menuW = 146.dp
    // Read at composition; Delete stays in the list and shows a toast instead of removing the only
    // layer.
    val canDelete = vm.layers.size > 1
    val resCopy  = stringResource(R.string.layer_op_duplicate)
    val resClear = stringResource(R.string.clear)
    val resDel   = stringResource(R.string.layer_op_delete_layer)
    val resCannotDelete = stringResource(R.string.timeline_cannot_delete_only_layer)
    val resSetBg = stringResource(R.string.anim_marker_set_background)
    val resSetFg = stringResource(R.string.anim_marker_set_foreground)
    val resClearBg = stringResource(R.string.anim_marker_clear_background)
    val resClearFg = stringResource(R.string.anim_marker_clear_foreground)
    // Each marker is one layer index, so a track has the marker when the index equals
    // menu.layerIndex; that choice flips the label and action between set and clear.
    val isBg = vm.anim.backgroundLayerIndex == menu.layerIndex
    val isFg = vm.anim.foregroundLayerIndex == menu.layerIndex

    val trackEntry = vm.layers.firstOrNull { it.index == menu.layerIndex }
    val isGroup = trackEntry?.isGroup == true
    // Collapsed groups are keyed by layer name, not index.
    val isCollapsed = isGroup && vm.anim.timelineCollapsedGroups.contains(menu.layerName)
    val resCollapse = stringResource(R.string.tl_collapse_group)
    val resExpand = stringResource(R.string.tl_expand_group)
    val groupItem = if (isGroup) {
        (if (isCollapsed) resExpand else resCollapse) to {
            // Set plus and minus return new sets, so assigning the property gives observers a new
            // value instead of mutating in place.
            vm.anim.timelineCollapsedGroups = if (isCollapsed) {
                vm.anim.timelineCollapsedGroups - menu.layerName
            } else {
                vm.anim.timelineCollapsedGroups + menu.layerName
            }
        }
    } else null
    val bgItem = (if (isBg) resClearBg else resSetBg) to {
        if (isBg) animationClearLayerMarker(vm, false) else animationSetLayerMarker(vm, menu.layerIndex, false)
    }
    val fgItem = (if (isFg) resClearFg else resSetFg) to {
        if (isFg) animationClearLayerMarker(vm, true) else animationSetLayerMarker(vm, menu.layerIndex, true)
    }
    val resF2L = stringResource(R.string.f2l_menu)
    val f2lItem = resF2L to {
        // Selected frames are used only in multi-select mode; otherwise an empty list is passed.
        val selFrames = if (vm.anim.isMultiSelectMode) vm.anim.selectedFrames.toList() else emptyList()
        animationFramesToLayers(vm, menu.layerIndex, selFrames)
    }

    val items = buildList {
        groupItem?.let { add(it) }
        add(bgItem)
        add(fgItem)
        add(f2lItem)
        add(resCopy  to { copyLayer(vm, menu.layerIndex) })
        add(resClear to { clearLayer(vm, menu.layerIndex) })
        add(resDel   to { if (canDelete) removeLayer(vm, menu.layerIndex) else vm.showActionToast(resCannotDelete, R.drawable.ic_x) })
    }

    val density = androidx.compose.ui.platform.LocalDensity.current
    val screenH = with(density) {
        androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp.dp.toPx()
    }
    val menuWPx = with(density) { menuW.toPx() }
    // 32dp per item plus 12dp padding, with no tag row. For example, a group's seven items give
    // 7*32+12 = 236dp.
    val menuHPx = with(density) { ((items.size * 32 + 12).dp.toPx()) }
    val margin = with(density) { 8.dp.toPx() }
    // Center above the anchor, kept inside the canvas width and the screen height.
    val adjustedX = (menu.anchorX - menuWPx / 2f).coerceIn(margin, (canvasWpx - menuWPx - margin).coerceAtLeast(margin))
    val adjustedY = (trackAreaTopInWindow + (menu.anchorY - menuHPx - margin)).coerceIn(margin, (screenH - menuHPx - margin).coerceAtLeast(margin)) - trackAreaTopInWindow

    val scaleAnim = remember { Animatable(0f) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        scaleAnim.animateTo(1f, androidx.compose.animation.core.spring(
            dampingRatio = 0.72f,
            stiffness = 550f
        ))
    }

    Popup(
        alignment = Alignment.TopStart, offset = IntOffset(adjustedX.roundToInt(), adjustedY.roundToInt()),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false, dismissOnClickOutside = true)
    ) {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    val s = 0.85f + 0.15f * scaleAnim.value
                    scaleX = s; scaleY = s
                    alpha = scaleAnim.value
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
                .shadow(
                    16.dp, shape,
                    ambientColor = Color.Black.copy(alpha = 0.35f),
                    spotColor = Color.Black.copy(alpha = 0.45f)
                )
                .clip(shape).background(morandi.panelHi.copy(alpha = 0.96f))
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f))
                    ), shape
                )
                .width(menuW).padding(horizontal = 2.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            items.forEach { (label, action) ->
                FrameMenuItem(label, isDestructive = label == resDel) {
                    // Unlike the frame menu, this does not call setCurrentLayer before the action.
                    onDismiss(); action()
                }
            }
        }
    }
}
