/*
 * Draws a floating tool panel and the compact controls placed inside it: chip buttons, a segmented
 * single-choice row and a labelled slider. ToolFloatPanel keeps its own drag offset in remembered
 * state. It picks a blurred haze body or a solid tinted body from the view model's settings, then
 * lays the injected content out in a row. Chips and segments share one press pattern: a tap
 * detector sets a pressed flag while the pointer is down, and that flag drives a spring scale
 * animation. ToolFloatSlider maps any float range onto ReSlider's 0..1 position and opens a
 * numeric input dialog when its value capsule is tapped.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.glassBorder
import com.ralvalor.paint.ui.theme.morandi
import com.ralvalor.paint.ui.theme.systemHoverIcon
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild
import kotlin.math.roundToInt

/**
 * 浮动工具面板骨架: 圆角玻璃 + 淡入缩放, 可整体拖动.
 * 内容由 [content] 注入.
 */
@Composable
fun ToolFloatPanel(
    modifier: Modifier = Modifier,
    vm: PaintViewModel? = null,
    hazeState: HazeState? = null,
    slot: UiPanelSlot? = UiPanelSlot.BOTTOM_TOOL_PANEL,
    content: @Composable () -> Unit
) {
    val ctx = LocalContext.current
    // 浮动面板位置偏移（整体可拖动）
    var offset by remember { mutableStateOf(Offset.Zero) }
    // One shape instance feeds shadow, clip and glassBorder, so all three follow the same 18dp
    // corners.
    val shape = RoundedCornerShape(18.dp)
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(initialAlpha = 0f) + scaleIn(spring(0.7f, 400f), initialScale = 0.95f),
        exit = fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.95f)
    ) {
        // BlurBackground 开且有 hazeState → 模糊背景；否则实色玻璃面板
        val blurOn = vm?.blurBackground == true && hazeState != null
        // 背景透明度跟随 popupPanelOpacity, 模糊背景也带上 alpha
        val bodyBg = if (blurOn) {
            // The !! cannot throw here, because blurOn is only true when hazeState is non-null.
            Modifier.hazeChild(
                state = hazeState!!,
                style = Glass.popupStyle(vm?.popupPanelOpacity ?: 0.94f)
            )
        } else {
            // The solid path is also taken when vm is null, and the alpha then falls back to 0.94.
            Modifier.background(morandi.panel.copy(alpha = vm?.popupPanelOpacity ?: 0.94f))
        }
        // 浮动工具面板
        Row(
            modifier = modifier
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .reportUiSlot(vm, slot)
                // 拖动移动面板
                .pointerInput(Unit) {
                    // Consuming each change keeps ancestor gesture handlers from also acting on
                    // the drag; the Unit key means this detector is never restarted.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // The offset modifier reads this state in its placement lambda, so a drag
                        // re-places the panel and its shadow without recomposing the content.
                        offset += drag
                    }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .shadow(elevation = 16.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.45f))
                .systemHoverIcon(ctx)
                .clip(shape)
                .then(bodyBg)
                .glassBorder(shape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) { content() }
    }
}

/** 浮动面板内的单个按钮 chip. */
@Composable
fun ToolFloatChip(
    label: String,
    selected: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // tryAwaitRelease returns on both release and cancel, so the flag is reset either way.
    var pressed by remember { mutableStateOf(false) }
    // Holding the chip shrinks it to 92% on a spring with damping ratio 0.6 and stiffness 500, and
    // releasing springs it back to full size.
    val scale by animateFloatAsState(if (pressed) 0.92f else 1f, spring(0.6f, 500f), label = "scale")
    Box(
        Modifier
            .scale(scale)
            .clip(RoundedCornerShape(8.dp))
            .background(
                when {
                    // Selected is checked first, so a chip that is both selected and danger gets
                    // the accent background.
                    selected -> morandi.accent
                    danger -> Color(0x33B05552)
                    else -> morandi.panelHi
                }
            )
            .pointerInput(onClick) {
                // Keying on onClick restarts the detector when a new lambda arrives, so a tap
                // never calls an outdated callback.
                detectTapGestures(
                    onPress = { pressed = true; tryAwaitRelease(); pressed = false },
                    onTap = { onClick() }
                )
            }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Text colour follows the same priority as the background: selected, then danger, then
        // normal.
        Text(
            label,
            fontSize = 12.sp,
            color = if (selected) morandi.onAccent else if (danger) Color(0xFFE57373) else morandi.text,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/** 浮动面板内的分段单选. */
@Composable
fun <T> ToolFloatSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(morandi.panelHi)
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each option's pressed flag and scale animation are remembered by the option's position
        // in this loop.
        options.forEach { (value, label) ->
            val isSelected = selected == value
            var pressed by remember { mutableStateOf(false) }
            val scale by animateFloatAsState(if (pressed) 0.94f else 1f, spring(0.6f, 500f), label = "segScale")
            Box(
                Modifier
                    .scale(scale)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) morandi.accent else Color.Transparent)
                    .pointerInput(value) {
                        // The detector is keyed on value only, so it restarts when the option's
                        // value changes.
                        detectTapGestures(
                            onPress = { pressed = true; tryAwaitRelease(); pressed = false },
                            onTap = { onSelect(value) }
                        )
                    }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    fontSize = 12.sp,
                    color = if (isSelected) morandi.onAccent else morandi.subText,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/** 浮动面板内的紧凑滑杆(标签 + 值展示 + 拖动). */
@Composable
fun ToolFloatSlider(
    label: String,
    valueText: String,
    range: ClosedFloatingPointRange<Float>,
    value: Float,
    onValue: (Float) -> Unit,
    modifier: Modifier = Modifier,
    labelWidth: Dp? = null,
    onRelease: (() -> Unit)? = null
) {
    // 点击数值胶囊弹出精确输入框
    var editing by remember { mutableStateOf(false) }
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With labelWidth set, labels get a shared minimum width, so sliders in stacked rows start
        // at the same x.
        Text(
            label,
            fontSize = 12.sp,
            color = morandi.subText,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            modifier = if (labelWidth != null) Modifier.widthIn(min = labelWidth) else Modifier
        )
        // The span is floored at 0.001 to avoid dividing by zero on an empty range. For example,
        // with range 1..100 and value 25.75, the position is 24.75/99 = 0.25, and a slider
        // position of 0.5 maps back to 1 + 0.5×99 = 50.5.
        val span = (range.endInclusive - range.start).coerceAtLeast(0.001f)
        // The position is clamped to 0..1, so a value outside the range pins the thumb to the
        // nearer end instead of overflowing the track.
        ReSlider(((value - range.start) / span).coerceIn(0f, 1f), { onValue(range.start + it * span) }, Modifier.weight(1f), onValueRelease = onRelease)
        // The capsule shows the caller-formatted valueText, and tapping it switches to the
        // exact-input dialog.
        Box(
            Modifier
                .widthIn(min = 36.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(morandi.panelHi.copy(alpha = 0.7f))
                .noRippleClickable { editing = true }
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(valueText, fontSize = 12.sp, color = morandi.text, fontWeight = FontWeight.Medium)
        }
    }
    if (editing) {
        // onConfirm calls onValue and then onRelease, so a typed value completes like a slider
        // release. editing is set back to false only through onDismiss.
        NumericValueInputDialog(
            title = label,
            current = value,
            min = range.start,
            max = range.endInclusive,
            unit = when {
                // The dialog's unit is inferred from the display text's suffix. For example,
                // "12px" gives "px" and "50%" gives "%", while any other suffix gives no unit.
                valueText.endsWith("px") -> "px"
                valueText.endsWith("%") -> "%"
                valueText.endsWith("°") -> "°"
                else -> ""
            },
            onConfirm = { onValue(it); onRelease?.invoke() },
            onDismiss = { editing = false }
        )
    }
}
