/*
 * Builds tool buttons and a popup bubble menu for picking one value from a list of
 * ToolDropdownItemData. ToolBubbleDropdown owns the expanded flag, shows a trigger button that
 * flips it, and passes the flag into ToolBubbleMenu. ToolBubbleMenu places a Popup through
 * BubblePopupPositionProvider, whose callback reports an arrow center and direction. Those two
 * values shape the bubble and set its padding and its scale pivot. Picking an item calls the
 * caller's onSelect and then closes the menu, while a back press or an outside tap closes it
 * through onDismissRequest.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.glassBorder
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.abs

/**
 * Both values are rounded to whole pixels before they reach the position provider, and a change in
 * either rebuilds the provider.
 */
private val BubbleGap = 8.dp
private val BubbleEdgeMargin = 16.dp

/**
 * Dropdown trigger: an icon above a small label, with a small corner triangle, all tinted with the
 * accent colour while expanded or active. It only reports taps; the caller owns the expanded
 * state.
 */
@Composable
fun ToolDropdownTriggerButton(
    @DrawableRes iconRes: Int,
    label: String,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    onClick: () -> Unit
) {
    // pressed is true from touch-down until tryAwaitRelease returns, on either release or cancel,
    // so the spring scales to 0.9 and always comes back to 1.
    var pressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (pressed) 0.9f else 1f, spring(0.6f, 500f), label = "btn_scale")
    
    Column(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    expanded || active -> morandi.accent.copy(alpha = 0.15f)
                    else -> morandi.panelHi
                }
            )
            .pointerInput(onClick) {
                // Keyed on onClick, the detector restarts when a new lambda arrives, so a tap
                // never calls an old callback. onTap fires only for a completed tap, so a press
                // that is dragged away and cancelled shrinks and restores without clicking.
                detectTapGestures(
                    onPress = { offset ->
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { onClick() },
                )
            }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(iconRes),
                label,
                Modifier.size(18.dp),
                tint = if (expanded || active) morandi.accent else morandi.icon
            )
            // Small corner triangle marking the button as a dropdown
            Canvas(
                modifier = Modifier.size(5.dp).align(Alignment.BottomEnd).offset(2.dp, 2.dp)
            ) {
                // The path runs from top-right to bottom-right to bottom-left, filling the
                // lower-right half of the 5dp box; the 2dp offset pushes it slightly past the icon
                // box corner.
                val trianglePath = Path().apply {
                    moveTo(size.width, 0f)
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }
                drawPath(
                    trianglePath,
                    color = if (expanded || active) morandi.accent else morandi.subText.copy(alpha = 0.7f)
                )
            }
        }
        Text(
            label, fontSize = 10.sp,
            color = if (expanded || active) morandi.accent else morandi.subText,
            fontWeight = if (expanded || active) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Same layout and press animation as the trigger but without the triangle. Colours follow the
 * precedence primary, then danger, then active, then default, so primary with danger gives an
 * accent background with onAccent icon and text. Text is bold only for active or primary, so
 * danger plus active gives bold red text.
 */
@Composable
fun ToolActionButton(
    @DrawableRes iconRes: Int,
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    danger: Boolean = false,
    active: Boolean = false,
    onClick: () -> Unit
) {
    var pressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (pressed) 0.9f else 1f, spring(0.6f, 500f), label = "btn_scale")

    Column(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(10.dp))
            .background(
                when {
                    primary -> morandi.accent
                    // The danger background reuses the icon and text red at 12% alpha.
                    danger -> Color(0xFFFF4D4F).copy(alpha = 0.12f)
                    active -> morandi.accent.copy(alpha = 0.15f)
                    else -> morandi.panelHi
                }
            )
            .pointerInput(onClick) {
                detectTapGestures(
                    onPress = { offset ->
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                    onTap = { onClick() },
                )
            }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(iconRes),
                label,
                Modifier.size(18.dp),
                tint = when {
                    primary -> morandi.onAccent
                    danger -> Color(0xFFFF4D4F)
                    active -> morandi.accent
                    else -> morandi.icon
                }
            )
        }
        Text(
            label,
            fontSize = 10.sp,
            color = when {
                primary -> morandi.onAccent
                danger -> Color(0xFFFF4D4F)
                active -> morandi.accent
                else -> morandi.subText
            },
            fontWeight = if (active || primary) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Does not change expanded itself; dismissal and selection are reported to the caller, who must
 * set expanded back to false. showCheckmark defaults to true only when a selected value is given.
 */
@Composable
fun <T> ToolBubbleMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    items: List<ToolDropdownItemData<T>>,
    selected: T? = null,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    showCheckmark: Boolean = selected != null
) {
    // The transition state starts hidden, and its target follows expanded on every recomposition,
    // so AnimatedVisibility below animates toward it.
    val transitionState = remember { MutableTransitionState(false) }
    transitionState.targetState = expanded
    // Keep the popup alive until the exit animation has finished
    if (!transitionState.currentState && !transitionState.targetState) return

    // Null until the position provider has run once; the shape and pivot fall back to defaults
    // while it is null.
    var arrowCenterX by remember { mutableStateOf<Float?>(null) }
    var arrowDirection by remember { mutableStateOf(ArrowDirection.DOWN) }
    val density = LocalDensity.current
    val gapPx = with(density) { BubbleGap.roundToPx() }
    val marginPx = with(density) { BubbleEdgeMargin.roundToPx() }
    // Remembered on the pixel values so the provider is not rebuilt on each recomposition. The
    // callback writes straight into state, and the arrow x is only updated when it moves by more
    // than 1px, which avoids reshaping the bubble over sub-pixel changes.
    val popupProvider = remember(gapPx, marginPx) {
        BubblePopupPositionProvider(gapPx, marginPx) { nextArrowCenterX, nextDirection ->
            if (arrowCenterX == null || abs(arrowCenterX!! - nextArrowCenterX) > 1f) {
                arrowCenterX = nextArrowCenterX
            }
            // Written only on a real change, so an unchanged direction causes no state write.
            if (arrowDirection != nextDirection) {
                arrowDirection = nextDirection
            }
        }
    }

    // Because the popup is focusable, it receives back presses; both back and an outside click
    // only call onDismissRequest.
    Popup(
        popupPositionProvider = popupProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The shape is rebuilt only when the arrow position or direction changes; a null
        // arrowCenterX is passed through unchanged.
        val shape = remember(arrowCenterX, arrowDirection) {
            BubbleShape(
                12.dp,
                12.dp,
                6.dp,
                arrowCenterX,
                arrowDirection
            )
        }

        // Stays 0 until the first onSizeChanged after layout.
        var bubbleWidthPx by remember { mutableFloatStateOf(0f) }
        // The pivot is the arrow center as a fraction of bubble width, clamped to 0.1..0.9. For
        // example, an arrow at 150px in a 200px bubble gives 0.75, and one at 10px gives 0.05,
        // which is raised to 0.1. Before measurement or positioning the pivot is 0.5.
        val pivotFractionX =
            if (bubbleWidthPx > 0f && arrowCenterX != null) {
                (arrowCenterX!! / bubbleWidthPx).coerceIn(0.1f, 0.9f)
            } else {
                0.5f
            }
        // The pivot sits on the bottom edge when the arrow points down and on the top edge
        // otherwise, so the bubble grows out of its arrow side.
        val pivotFractionY = if (arrowDirection == ArrowDirection.DOWN) 1f else 0f
        val transformOrigin = remember(pivotFractionX, pivotFractionY) {
            TransformOrigin(pivotFractionX, pivotFractionY)
        }
        // Enter fades over 140ms while springing up from 82% scale; exit fades and shrinks to 82%
        // over 110ms. The popup stays composed until the exit has finished.
        AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(tween(140)) + scaleIn(
                initialScale = 0.82f,
                animationSpec = spring(0.72f, 550f),
                transformOrigin = transformOrigin
            ),
            exit = fadeOut(tween(110)) + scaleOut(
                targetScale = 0.82f,
                animationSpec = tween(110),
                transformOrigin = transformOrigin
            )
        ) {
            // onSizeChanged comes before the padding and widthIn, so it records the full outer
            // width in the same space as the shape. The content is held to 128–180dp, so the outer
            // width is 12dp wider. The arrow side gets 6dp of extra padding, so a down arrow gives
            // 6dp on top and 12dp at the bottom.
            Box(
                modifier = modifier
                    .onSizeChanged { size -> bubbleWidthPx = size.width.toFloat() }
                    .shadow(elevation = 12.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.5f))
                    .clip(shape)
                    .background(morandi.panel.copy(alpha = 0.96f))
                    .glassBorder(shape)
                    .padding(
                        start = 6.dp,
                        top = 6.dp + if (arrowDirection == ArrowDirection.UP) 6.dp else 0.dp,
                        end = 6.dp,
                        bottom = 6.dp + if (arrowDirection == ArrowDirection.DOWN) 6.dp else 0.dp
                    )
                    .widthIn(min = 128.dp, max = 180.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With showCheckmark false, no row is highlighted even if selected matches.
                    // With duplicate values, every matching row is highlighted.
                    items.forEach { item ->
                        val isSelected = showCheckmark && item.value == selected
                        // Remembered per item and onSelect, so clickable gets the same lambda
                        // across recompositions.
                        val onItemClick = remember(onSelect, item) { { onSelect(item.value) } }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onItemClick)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painterResource(item.iconRes),
                                item.label,
                                Modifier.size(20.dp),
                                tint = if (isSelected) morandi.accent else morandi.text
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                item.label,
                                fontSize = 13.sp,
                                color = if (isSelected) morandi.accent else morandi.text,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                            )
                            // Unselected rows reserve the same 16dp as the check icon, so all
                            // labels and the trailing area line up. The weighted spacer pushes the
                            // check to the end, and its 12dp minimum keeps a gap after a long
                            // label.
                            if (showCheckmark) {
                                Spacer(Modifier.weight(1f).widthIn(min = 12.dp))
                                if (isSelected) {
                                    Icon(
                                        painterResource(R.drawable.ic_check),
                                        null,
                                        Modifier.size(16.dp),
                                        tint = morandi.accent
                                    )
                                } else {
                                    Spacer(Modifier.size(16.dp))
                                }
                            } else {
                                // Without checkmarks, the weighted spacer just fills the rest of
                                // the row.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Self-contained dropdown that keeps its own expanded flag. The trigger shows the item equal to
 * selected, or the first item when there is no match or no selection. With an empty list it falls
 * back to ic_check and an empty label, unless overrides are given.
 */
@Composable
fun <T> ToolBubbleDropdown(
    items: List<ToolDropdownItemData<T>>,
    selected: T? = null,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    labelOverride: String? = null,
    @DrawableRes iconOverride: Int? = null,
    showCheckmark: Boolean = selected != null
) {
    var expanded by remember { mutableStateOf(false) }
    val selectedItem = selected?.let { value ->
        items.firstOrNull { it.value == value } ?: items.firstOrNull()
    } ?: items.firstOrNull()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        ToolDropdownTriggerButton(
            iconRes = iconOverride ?: selectedItem?.iconRes ?: R.drawable.ic_check,
            label = labelOverride ?: selectedItem?.label ?: "",
            expanded = expanded,
            active = active || expanded,
            onClick = remember { { expanded = !expanded } }
        )
        // Selecting first calls the caller's onSelect and then sets expanded to false, which
        // starts the menu's exit animation. The wrapper is rebuilt only when onSelect changes.
        ToolBubbleMenu(
            expanded = expanded,
            onDismissRequest = remember { { expanded = false } },
            items = items,
            selected = selected,
            onSelect = remember(onSelect) { { item ->
                onSelect(item)
                expanded = false
            }},
            showCheckmark = showCheckmark
        )
    }
}
