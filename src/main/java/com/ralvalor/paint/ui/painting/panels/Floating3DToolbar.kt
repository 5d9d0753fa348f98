/*
 * Shows a draggable, animated toolbar for the current 3D layer and sends each tap to the view
 * model. Mode buttons, zoom controls, the render-style menu and the overflow menu all read from
 * one layer snapshot, `vm.currentLayer3DState`. Changes go through `vm` properties or the core
 * extension functions. The toolbar's drag offset and the open or closed state of its two menus are
 * local Compose state. The view model holds everything else, so the toolbar redraws whenever those
 * values change. `CompactModeIconButton` gives every icon the same 32dp circular look with an
 * active highlight.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.extract3DOutlines
import com.ralvalor.paint.core.rasterize3DLayer
import com.ralvalor.paint.core.reset3DView
import com.ralvalor.paint.core.reset3DZoom
import com.ralvalor.paint.core.set3DRenderMode
import com.ralvalor.paint.core.zoom3DModel
import com.ralvalor.paint.model.Interaction3DMode
import com.ralvalor.paint.model.RenderMode3D
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.components.ReDropdownMenuItem
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt

/**
 * Composes nothing when there is no current 3D layer state. Otherwise it wraps the whole toolbar
 * in an `AnimatedVisibility` driven by `vm.isCurrentLayer3D`. Every action reads `layer` as
 * captured in this composition, so the layer ids passed to extract and rasterize come from this
 * snapshot.
 */
@Composable
fun Floating3DToolbar(
    vm: PaintViewModel,
    modifier: Modifier = Modifier
) {
    // The early return comes before any `remember` call. If the state becomes null, the toolbar
    // leaves composition and its drag offset and menu flags are lost, so it comes back at its
    // starting position.
    val layer = vm.currentLayer3DState ?: return
    // Pixel offset added by dragging, relative to where `modifier` places the toolbar. It starts
    // at zero each time the toolbar enters composition.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    var showStyleMenu by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }

    // `offset` comes before `pointerInput`, so the drag hit area moves with the toolbar. The
    // lambda form of `offset` reads the offsets while placing the toolbar, so a drag moves it
    // without rebuilding the row.
    AnimatedVisibility(
        visible = vm.isCurrentLayer3D,
        modifier = modifier
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            .pointerInput(Unit) {
                // The `Unit` key keeps one gesture detector for the toolbar's whole lifetime. This
                // works because the handler writes to state rather than holding stale values.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Drag deltas add up without limit, so the toolbar can be dragged partly or
                    // fully off screen.
                    offsetX += dragAmount.x
                    offsetY += dragAmount.y
                }
            },
        enter = fadeIn(initialAlpha = 0f) + slideInVertically(initialOffsetY = { it / 2 }),
        exit = fadeOut(targetAlpha = 0f) + slideOutVertically(targetOffsetY = { it / 2 })
    ) {
        // `shadow` comes before `clip` so the shadow is drawn outside the rounded shape instead of
        // being cut away. The border uses the same 22dp shape so it follows the clipped edge.
        Box(
            modifier = Modifier
                .shadow(10.dp, RoundedCornerShape(22.dp), ambientColor = Color.Black.copy(alpha = 0.2f))
                .clip(RoundedCornerShape(22.dp))
                .background(morandi.panel.copy(alpha = 0.94f))
                .border(1.dp, morandi.border.copy(alpha = 0.35f), RoundedCornerShape(22.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 3D Badge
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(morandi.accent.copy(alpha = 0.16f))
                        .padding(horizontal = 7.dp, vertical = 5.dp)
                ) {
                    Text(
                        text = "3D",
                        color = morandi.accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }

                // The extra 2dp adds to the row's 2dp spacing, so the badge sits 6dp from the
                // first mode button.
                Spacer(Modifier.width(2.dp))

                // Interaction Modes
                CompactModeIconButton(
                    icon = R.drawable.ic_rotate_cw,
                    tooltip = stringResource(R.string.layer_3d_mode_rotate),
                    active = vm.active3DInteractionMode == Interaction3DMode.ROTATE
                ) { vm.active3DInteractionMode = Interaction3DMode.ROTATE }

                // Each mode button only assigns its own mode, so tapping an already active mode
                // leaves it active.
                CompactModeIconButton(
                    icon = R.drawable.ic_move,
                    tooltip = stringResource(R.string.layer_3d_mode_pan),
                    active = vm.active3DInteractionMode == Interaction3DMode.PAN
                ) { vm.active3DInteractionMode = Interaction3DMode.PAN }

                CompactModeIconButton(
                    icon = R.drawable.ic_sun,
                    tooltip = stringResource(R.string.layer_3d_mode_light),
                    active = vm.active3DInteractionMode == Interaction3DMode.LIGHT
                ) { vm.active3DInteractionMode = Interaction3DMode.LIGHT }

                // The bone mode button appears only for rigged layers.
                if (layer.isRigged) {
                    CompactModeIconButton(
                        icon = R.drawable.ic_author,
                        tooltip = stringResource(R.string.layer_3d_mode_bone),
                        active = vm.active3DInteractionMode == Interaction3DMode.BONE
                    ) {
                        // Unlike the other modes, bone mode toggles: tapping it while active
                        // returns to ROTATE. For example, BONE becomes ROTATE, and PAN becomes
                        // BONE.
                        vm.active3DInteractionMode =
                            if (vm.active3DInteractionMode == Interaction3DMode.BONE) Interaction3DMode.ROTATE
                            else Interaction3DMode.BONE
                    }
                }

                // Separator
                Box(modifier = Modifier
                    .height(18.dp)
                    .width(1.dp)
                    .background(morandi.border.copy(alpha = 0.4f))
                    .padding(horizontal = 1.dp))

                // Zoom Controls
                CompactModeIconButton(
                    icon = R.drawable.ic_minus,
                    tooltip = stringResource(R.string.layer_3d_zoom_out),
                    active = false
                ) { vm.zoom3DModel(1f / 1.15f) }

                // Shows the layer's zoom as a whole percent and resets zoom when tapped. The minus
                // and plus buttons pass reciprocal factors, 1/1.15 (about 0.87) and 1.15.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { vm.reset3DZoom() }
                        .padding(horizontal = 3.dp, vertical = 2.dp)
                ) {
                    // For example, zoom 1.15 shows "115%" and zoom 0.8696 rounds to "87%".
                    Text("${(layer.zoom * 100f).roundToInt()}%", color = morandi.text, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }

                CompactModeIconButton(
                    icon = R.drawable.ic_plus,
                    tooltip = stringResource(R.string.layer_3d_zoom_in),
                    active = false
                ) { vm.zoom3DModel(1.15f) }

                // Separator
                Box(modifier = Modifier
                    .height(18.dp)
                    .width(1.dp)
                    .background(morandi.border.copy(alpha = 0.4f))
                    .padding(horizontal = 1.dp))

                // Style Dropdown
                Box(contentAlignment = Alignment.TopStart) {
                    // A `when` used as a value must cover every `RenderMode3D` entry, so adding a
                    // render mode fails to compile until it gets an icon here and a label below.
                    val styleIcon = when (layer.renderMode) {
                        RenderMode3D.CLAY -> R.drawable.ic_circle
                        RenderMode3D.SHADING -> R.drawable.ic_contrast
                        RenderMode3D.WIREFRAME -> R.drawable.ic_grid
                    }
                    // Tapping only opens the menu, and the menu's dismiss callback closes it. The
                    // button stays highlighted while the menu is open.
                    CompactModeIconButton(
                        icon = styleIcon,
                        tooltip = stringResource(
                            when (layer.renderMode) {
                                RenderMode3D.CLAY -> R.string.layer_3d_style_clay
                                RenderMode3D.SHADING -> R.string.layer_3d_style_shading
                                RenderMode3D.WIREFRAME -> R.string.layer_3d_style_wireframe
                            }
                        ),
                        active = showStyleMenu
                    ) { showStyleMenu = true }
                    // The `TopStart` parent Box anchors the menu to this button.
                    ReDropdownMenu(showStyleMenu, { showStyleMenu = false }, Modifier.width(150.dp)) {
                        // Each item closes the menu before changing the mode. The `active` flag
                        // marks the layer's current mode, so picking the current mode simply sets
                        // it again.
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_style_clay), {
                            showStyleMenu = false
                            vm.set3DRenderMode(RenderMode3D.CLAY)
                        }, icon = R.drawable.ic_circle, active = layer.renderMode == RenderMode3D.CLAY)
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_style_shading), {
                            showStyleMenu = false
                            vm.set3DRenderMode(RenderMode3D.SHADING)
                        }, icon = R.drawable.ic_contrast, active = layer.renderMode == RenderMode3D.SHADING)
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_style_wireframe), {
                            showStyleMenu = false
                            vm.set3DRenderMode(RenderMode3D.WIREFRAME)
                        }, icon = R.drawable.ic_grid, active = layer.renderMode == RenderMode3D.WIREFRAME)
                    }
                }

                // Pose Rigging (if rigged)
                if (layer.isRigged) {
                    // For rigged layers, toggles the pose panel flag on `vm` and highlights the
                    // button while the panel is shown.
                    CompactModeIconButton(
                        icon = R.drawable.ic_sliders,
                        tooltip = stringResource(R.string.layer_3d_pose_rigging),
                        active = vm.show3DPosePanel
                    ) { vm.show3DPosePanel = !vm.show3DPosePanel }
                }
                // More Dropdown
                Box(contentAlignment = Alignment.TopStart) {
                    // Opens the overflow menu. As with the style menu, dismissing or choosing an
                    // item closes it.
                    CompactModeIconButton(
                        icon = R.drawable.ic_dots_vertical,
                        tooltip = stringResource(R.string.common_more),
                        active = showMoreMenu
                    ) { showMoreMenu = true }
                    // Reset has no layer argument. Extract and rasterize take `layer.layerId` from
                    // the snapshot captured in this composition.
                    ReDropdownMenu(showMoreMenu, { showMoreMenu = false }, Modifier.width(160.dp)) {
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_mode_reset), {
                            showMoreMenu = false
                            vm.reset3DView()
                        }, icon = R.drawable.ic_refresh)
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_extract_outline), {
                            showMoreMenu = false
                            vm.extract3DOutlines(layer.layerId)
                        }, icon = R.drawable.ic_magicwand)
                        ReDropdownMenuItem(stringResource(R.string.layer_3d_rasterize), {
                            showMoreMenu = false
                            vm.rasterize3DLayer(layer.layerId)
                        }, icon = R.drawable.ic_layers)
                    }
                }
            }
        }
    }
}

/**
 * Draws a 32dp circular tap target with a 16dp icon. An active button gets an accent tint and a
 * 22% accent fill, and an inactive one uses the normal icon color on a transparent background.
 * `tooltip` is only used as the icon's content description, so it reaches accessibility services
 * but is never displayed.
 */
@Composable
private fun CompactModeIconButton(
    icon: Int,
    tooltip: String,
    active: Boolean,
    onClick: () -> Unit
) {
    val background = if (active) morandi.accent.copy(alpha = 0.22f) else Color.Transparent
    val tint = if (active) morandi.accent else morandi.icon

    // `clip` comes before `background` and `clickable`, so both the fill and the press feedback
    // stay inside the circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick)
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = tooltip,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
    }
}
