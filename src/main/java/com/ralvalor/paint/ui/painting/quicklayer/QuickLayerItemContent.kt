/*
 * Draws one row of a compact layer list inside a lazy list and turns taps on that row into changes
 * on the shared PaintViewModel. QuickLayerItemContent holds the list of layer states, the view
 * model, haptics and a callback that opens layer details, and its invoke draws the row at a given
 * position. Each row has a visibility toggle, a thin divider and a main area whose look depends on
 * the layer kind: the background, a group, a mask, a clipped or alpha-inherited layer, or a plain
 * layer. Taps write straight into view-model fields, which feed the next recomposition and so
 * decide the active highlight, the collapse chevron and the visibility icon.
 */
package com.ralvalor.paint.ui.painting.quicklayer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.commitLayerChanges
import com.ralvalor.paint.core.thumbFor
import com.ralvalor.paint.core.toggleLayerVisible
import com.ralvalor.paint.model.LayerNodeType
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.painting.layers.LightCheckerboard
import com.ralvalor.paint.ui.painting.layers.layerDisplayName
import com.ralvalor.paint.ui.painting.layers.layerLabelColor
import com.ralvalor.paint.ui.theme.Motion
import com.ralvalor.paint.ui.theme.morandi

/**
 * Bundles everything a row needs so the lazy list can call an instance directly as item content,
 * given only the item scope and a position.
 */
class QuickLayerItemContent(
    private val items: List<PaintViewModel.LayerUiState>,
    private val vm: PaintViewModel,
    private val haptic: HapticFeedback,
    private val onOpenLayerDetails: (Int) -> Unit
) {
    /**
     * Being an operator, invoke lets an instance be called like a function; index is a position in
     * items and must be in range, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]

        // Local alias for the view model; the click lambdas below capture it and also use it as a
        // remember key.
        val currentVm = vm

        // Active means this row's layer index equals the view model's current layer index;
        // state.index is the layer's own index, which need not match the list position.
        val isActive = state.index == currentVm.currentLayerIndex
        val isGroup = state.isGroup
        val nodeType = state.nodeType

        val interactionSource = remember { MutableInteractionSource() }

        // A colour label of 0 or less means no label, so lc becomes transparent; every branch
        // below that uses lc first checks colorLabel > 0.
        val lc = if (state.colorLabel > 0) layerLabelColor(state.colorLabel) else Color.Transparent
        // Row tint follows a priority: a labelled layer uses its label colour, at alpha 0.26 when
        // active and 0.12 when not; an unlabelled active layer uses the accent at 0.22; anything
        // else is transparent. Changes animate with the enter spring.
        val rowBgColor by animateColorAsState(
            targetValue = when {
                state.colorLabel > 0 -> lc.copy(alpha = if (isActive) 0.26f else 0.12f)
                isActive -> morandi.accent.copy(alpha = 0.22f)
                else -> Color.Transparent
            }, animationSpec = Motion.enterSpring(), label = "rowBgColor"
        )
        // Thumbnail border uses the same priority but is not animated: active gives the label
        // colour or the accent at 0.6 alpha, an inactive labelled layer gives its label at 0.35,
        // and the rest use the theme border.
        val thumbBorderColor = when {
            isActive -> (if (state.colorLabel > 0) lc else morandi.accent).copy(alpha = 0.6f)
            state.colorLabel > 0 -> lc.copy(alpha = 0.35f)
            else -> morandi.border
        }

        // animateItem exists only on LazyItemScope, hence with(scope); insertions and moves spring
        // in while removals fade out with the exit tween.
        Column(
            modifier = with(scope) {
                Modifier
                    .fillMaxWidth()
                    .animateItem(
                        fadeInSpec = Motion.enterSpring(),
                        placementSpec = Motion.enterSpring(),
                        fadeOutSpec = Motion.exitTween()
                    )
            }
        ) {
            // Every row kind shares this fixed 46dp height, with the visibility control, divider
            // and main area laid out left to right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The eye control has its own interaction source, so pressing it gives press
                // feedback to this 28dp box alone and not to the main row area.
                val visInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .fillMaxHeight()
                        .pressScale(visInteractionSource)
                        .clickable(
                            interactionSource = visInteractionSource,
                            indication = null,
                            onClick = remember(haptic, currentVm, state) {
                                {
                                    // Haptic feedback fires first, before the visibility change is
                                    // written to the view model.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // Background visibility is a plain view-model flag set to the
                                    // inverse of the row's visible value and then committed; every
                                    // other layer is handed to toggleLayerVisible with its layer
                                    // index.
                                    if (state.isBackground) {
                                        currentVm.isBackgroundVisible = !state.visible
                                        currentVm.commitLayerChanges()
                                    } else {
                                        toggleLayerVisible(currentVm, state.index)
                                    }
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // When state.visible flips, the eye icon cross-fades; the transition spec is
                    // remembered so the same lambda instance is reused across recompositions.
                    AnimatedContent(
                        targetState = state.visible,
                        transitionSpec = remember<AnimatedContentTransitionScope<Boolean>.() -> ContentTransform> {
                            { fadeIn() togetherWith fadeOut() }
                        },
                        label = "layerVisibilityAnim"
                    ) { visible ->
                        Icon(
                            painter = painterResource(if (visible) R.drawable.ic_layer_visibility_on else R.drawable.ic_layer_visibility_off),
                            contentDescription = if (visible) stringResource(R.string.layer_hide) else stringResource(
                                R.string.layer_show
                            ),
                            modifier = Modifier.size(14.dp),
                            tint = morandi.icon
                        )
                    }
                }

                // Hairline divider, 0.5dp wide, between the eye control and the main area.
                Box(
                    modifier = Modifier
                        .width(0.5.dp)
                        .fillMaxHeight()
                        .background(morandi.border.copy(alpha = 0.15f))
                )

                // weight(1f) gives the main area all the width left after the 28dp eye box and the
                // 0.5dp divider; it carries the animated row tint and the main tap target.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(rowBgColor)
                        .pressScale(interactionSource) // Press scale animation
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = remember(haptic, currentVm, state, onOpenLayerDetails) {
                                {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // A locked background row ignores the tap apart from the
                                    // haptic. An unlocked background sets selectedLayerIndex to
                                    // the background sentinel and opens details with that
                                    // sentinel.
                                    if (state.isBackground) {
                                        if (!state.locked) {
                                            currentVm.selectedLayerIndex =
                                                PaintViewModel.SELECTED_BACKGROUND_INDEX
                                            onOpenLayerDetails(PaintViewModel.SELECTED_BACKGROUND_INDEX)
                                        }
                                    } else {
                                        // A normal layer becomes the current layer, so on the next
                                        // recomposition this row counts as active, and then its
                                        // details open with the same layer index.
                                        currentVm.currentLayerIndex =
                                            state.index; onOpenLayerDetails(
                                        state.index
                                    )
                                    }
                                }
                            }
                        ), contentAlignment = Alignment.CenterStart
                ) {
                    // Active rows get a 2.5dp by 20dp bar at the left edge, rounded only on the
                    // right corners, in the label colour or else the accent.
                    if (isActive) {
                        Box(
                            Modifier
                                .align(Alignment.CenterStart)
                                .width(2.5.dp)
                                .height(20.dp)
                                .clip(RoundedCornerShape(topEnd = 1.5.dp, bottomEnd = 1.5.dp))
                                .background(if (state.colorLabel > 0) lc else morandi.accent)
                        )
                    }

                    // Branches are checked in order: background first, then groups, where either
                    // the isGroup flag or a GROUP node type is enough, then masks, then ordinary
                    // layers. A background row always renders as the background, even if other
                    // flags are set.
                    if (state.isBackground) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The background thumbnail is a plain white 32 by 26dp swatch with the
                            // shared border; no bitmap is looked up for it.
                            Box(
                                modifier = Modifier
                                    .size(32.dp, 26.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.White)
                                    .border(0.5.dp, thumbBorderColor, RoundedCornerShape(4.dp))
                            )

                            // Only the background label dims to subText when inactive; the other
                            // row kinds keep the main text colour and vary only the weight.
                            Text(
                                text = stringResource(R.string.layer_default_background),
                                color = if (isActive) morandi.text else morandi.subText,
                                fontSize = 11.sp,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    } else if (isGroup || nodeType == LayerNodeType.GROUP) {
                        // Collapse state is looked up by the layer's name, not its index, in the
                        // view model's collapsedGroupNames, so groups that share a name share one
                        // collapsed state.
                        val isCollapsed = currentVm.collapsedGroupNames.contains(state.name)
                        // The chevron points at 0 degrees when collapsed and turns to 90 degrees
                        // when expanded, animating with the enter spring.
                        val rotationAngle by animateFloatAsState(
                            targetValue = if (isCollapsed) 0f else 90f,
                            animationSpec = Motion.enterSpring(),
                            label = "chevronRotation"
                        )
                        // The chevron takes the label colour or accent only while its group is
                        // active; otherwise it uses subText.
                        val chevronTint = when {
                            isActive -> if (state.colorLabel > 0) lc else morandi.accent
                            else -> morandi.subText
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The chevron carries its own clickable inside the row's clickable, so
                            // a tap on it goes to the collapse toggle below.
                            Icon(
                                painter = painterResource(R.drawable.ic_chevron),
                                contentDescription = if (isCollapsed) stringResource(R.string.layer_expand) else stringResource(
                                    R.string.layer_collapse
                                ),
                                modifier = Modifier
                                    .size(11.dp)
                                    .rotate(rotationAngle)
                                    .clickable(
                                        onClick = remember(haptic, currentVm, state) {
                                            {
                                                haptic.performHapticFeedback(
                                                    HapticFeedbackType.TextHandleMove
                                                )
                                                // The toggle reads collapsedGroupNames again at tap
                                                // time instead of using the captured isCollapsed.
                                                // Example: with the collection holding A, tapping
                                                // group A's chevron removes A and the group shows as
                                                // expanded; tapping again adds A back.
                                                currentVm.collapsedGroupNames =
                                                    if (currentVm.collapsedGroupNames.contains(state.name))
                                                        currentVm.collapsedGroupNames - state.name
                                                    else currentVm.collapsedGroupNames + state.name
                                            }
                                        }),
                                tint = chevronTint)

                            // The folder icon uses the same active tint rule as the chevron, and
                            // falls back to the plain icon colour when inactive.
                            Icon(
                                painter = painterResource(R.drawable.ic_folder),
                                contentDescription = "Group",
                                modifier = Modifier.size(16.dp),
                                tint = if (isActive) {
                                    if (state.colorLabel > 0) lc else morandi.accent
                                } else {
                                    morandi.icon
                                }
                            )

                            // The group label takes the remaining width through weight(1f) and
                            // ellipsizes at one line.
                            Text(
                                text = layerDisplayName(state.name),
                                modifier = Modifier.weight(1f),
                                color = morandi.text,
                                fontSize = 11.sp,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    } else if (LayerNodeType.isMask(nodeType)) {
                        // Mask rows start with a crop marker that always uses the label colour or
                        // the accent, whether or not the row is active.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_crop),
                                contentDescription = stringResource(R.string.layer_tag_mask_prefix),
                                modifier = Modifier.size(12.dp),
                                tint = if (state.colorLabel > 0) lc else morandi.accent
                            )

                            // The checkerboard is drawn first so transparent parts of the
                            // thumbnail show through it.
                            Box(
                                modifier = Modifier
                                    .size(32.dp, 26.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .border(0.5.dp, thumbBorderColor, RoundedCornerShape(4.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                LightCheckerboard(modifier = Modifier.fillMaxSize())
                                // The thumbnail is fetched by both layer index and name, and may
                                // come back null.
                                val bmp = thumbFor(currentVm, state.index, state.name)
                                // Drawing a recycled Android Bitmap throws, so both a null and a
                                // recycled bitmap fall through to the placeholder.
                                if (bmp != null && !bmp.isRecycled) {
                                    Image(
                                        bitmap = bmp.asImageBitmap(),
                                        contentDescription = state.name,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    // Only mask rows get a placeholder: a faint accent fill with a
                                    // crop icon, used when no usable bitmap exists.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(morandi.accent.copy(alpha = 0.15f)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_crop),
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = morandi.accent
                                        )
                                    }
                                }
                            }

                            // Same single-line, ellipsized name text as the group row, bold only
                            // when active.
                            Text(
                                text = layerDisplayName(state.name),
                                modifier = Modifier.weight(1f),
                                color = morandi.text,
                                fontSize = 11.sp,
                                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    } else {
                        // A layer that is clipped, alpha-inherited or both gets a leading marker;
                        // alpha inheritance wins the icon and description when both flags are
                        // true.
                        if (state.clipped || state.alphaInherited) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    painter = painterResource(if (state.alphaInherited) R.drawable.ic_alpha_inherit else R.drawable.ic_clip),
                                    contentDescription = stringResource(if (state.alphaInherited) R.string.layer_op_alpha_inherit else R.string.layer_op_clip),
                                    modifier = Modifier.size(12.dp),
                                    tint = if (state.colorLabel > 0) lc else morandi.accent
                                )

                                // Same 32 by 26dp bordered thumbnail frame as the other rows.
                                Box(
                                    modifier = Modifier
                                        .size(32.dp, 26.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .border(
                                            0.5.dp,
                                            thumbBorderColor,
                                            RoundedCornerShape(4.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    LightCheckerboard(modifier = Modifier.fillMaxSize())
                                    val bmp = thumbFor(currentVm, state.index, state.name)
                                    // With no usable bitmap, only the checkerboard shows here;
                                    // there is no placeholder icon.
                                    if (bmp != null && !bmp.isRecycled) {
                                        Image(
                                            bitmap = bmp.asImageBitmap(),
                                            contentDescription = state.name,
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                }

                                // Name text matching the other rows: remaining width, one line,
                                // ellipsized.
                                Text(
                                    text = layerDisplayName(state.name),
                                    modifier = Modifier.weight(1f),
                                    color = morandi.text,
                                    fontSize = 11.sp,
                                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        } else {
                            // Plain layers have no leading marker and use 6dp spacing, like the
                            // background row, where the marker rows use 4dp.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(32.dp, 26.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .border(
                                            0.5.dp,
                                            thumbBorderColor,
                                            RoundedCornerShape(4.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    LightCheckerboard(modifier = Modifier.fillMaxSize())
                                    // Same index-and-name thumbnail lookup and recycled check as
                                    // the marker branch.
                                    val bmp = thumbFor(currentVm, state.index, state.name)
                                    if (bmp != null && !bmp.isRecycled) {
                                        Image(
                                            bitmap = bmp.asImageBitmap(),
                                            contentDescription = state.name,
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                    // Only one corner badge shows: a full lock wins over an alpha
                                    // lock, so a layer with both flags shows only the lock icon.
                                    if (state.locked) {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_lock),
                                            contentDescription = "Locked",
                                            modifier = Modifier
                                                .size(9.dp)
                                                .align(
                                                    Alignment.TopEnd
                                                )
                                                .padding(1.dp),
                                            tint = morandi.subText
                                        )
                                    } else if (state.alphaLocked) {
                                        // The alpha-lock badge follows the label-or-accent tint,
                                        // while the lock badge stays in subText.
                                        Icon(
                                            painter = painterResource(R.drawable.ic_grid),
                                            contentDescription = "Alpha Locked",
                                            modifier = Modifier
                                                .size(9.dp)
                                                .align(
                                                    Alignment.TopEnd
                                                )
                                                .padding(1.dp),
                                            tint = if (state.colorLabel > 0) lc else morandi.accent
                                        )
                                    }
                                }
                                // Name text after the thumbnail, single line with ellipsis.
                                Text(
                                    text = layerDisplayName(state.name),
                                    modifier = Modifier.weight(1f),
                                    color = morandi.text,
                                    fontSize = 11.sp,
                                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }

            // A 0.5dp separator under every row kind, drawn inside the animated item so it moves
            // and fades with the row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(morandi.border.copy(alpha = 0.22f))
            )
        }
    }
}
