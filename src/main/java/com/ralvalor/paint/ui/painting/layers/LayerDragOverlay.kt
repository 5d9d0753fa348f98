/*
 * Draws a floating copy of the dragged layer row above the whole panel, placed from the view
 * model's finger coordinates and grab offset. While the finger moves, the card tilts with
 * horizontal speed, scales up and casts a shadow; a multi-selection adds stacked back cards and a
 * count badge. When the view model sets isLayerDragSettling together with both settle endpoints, a
 * coroutine snaps an Animatable to the start point and springs it to the target. It then clears
 * every drag field on the view model, so the overlay stops drawing.
 */
package com.ralvalor.paint.ui.painting.layers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * 图层拖拽时的浮动卡片覆盖层。
 * 在面板上方绘制一个跟手的图层卡片 + 回弹动画。
 */
@Composable
internal fun LayerDragOverlay(
    vm: PaintViewModel,
    modifier: Modifier = Modifier,
) {
    // Emits nothing while no drag is active. Because the settle effect nulls activeLayerDrag at
    // the end, the overlay vanishes as soon as the flight finishes.
    val drag = vm.activeLayerDrag ?: return
    val isSettling = vm.isLayerDragSettling
    val isGroupSettle = vm.isLayerDragGroupSettle
    val density = LocalDensity.current

    // 卡片位置 Animatable：接管松手后飞向槽位的动画。
    val cardStartPos = remember(drag) {
        // The card's top-left corner is the touch point minus where inside the card the finger
        // grabbed. For example, startX 300 with grabOffsetX 40 puts the card's left edge at 260.
        Offset(
            drag.startX - drag.grabOffsetX,
            drag.startY - drag.grabOffsetY,
        )
    }
    // Keyed on drag, so each new drag gets its own Animatable. Its value is replaced by snapTo
    // before it is ever shown.
    val cardPos = remember(drag) {
        Animatable(cardStartPos, Offset.VectorConverter)
    }

    // 回弹动画进行中标志：true 时卡片跟随 Animatable 而非手指位置
    var isSettleRunning by remember { mutableStateOf(false) }

    // 松手动画：先 snap 到 settleFrom，再用 spring（带弹性）移到 settleTo
    LaunchedEffect(isSettling, vm.layerDragSettleTo, vm.layerDragSettleFrom) {
        // The effect restarts whenever the flag or either endpoint changes, so the endpoints may
        // be set after the flag. A key change mid-flight cancels the coroutine, and the clean-up
        // below is then skipped.
        if (!isSettling || vm.layerDragSettleTo == null || vm.layerDragSettleFrom == null) return@LaunchedEffect
        val from = vm.layerDragSettleFrom!!
        val to = vm.layerDragSettleTo!!
        // Snapping first starts the flight exactly where the offset block was already drawing the
        // card (at settleFrom), so the card does not jump.
        cardPos.snapTo(from)
        isSettleRunning = true
        // A damping ratio below 1 gives a slight overshoot into the slot. This call suspends until
        // the spring comes to rest.
        cardPos.animateTo(to, animationSpec = spring(dampingRatio = 0.82f, stiffness = 480f))
        // 动画结束后清除拖拽状态
        vm.activeLayerDrag = null
        vm.isLayerDragSettling = false
        vm.layerDragSettleTo = null
        vm.layerDragSettleFrom = null
        vm.isLayerDragGroupSettle = false
        isSettleRunning = false
    }

    // Holds the finger X from the previous move. It starts at the current value, so the first
    // delta is zero.
    var prevFingerX by remember { mutableFloatStateOf(vm.layerDragFingerX) }

    // 速度倾斜：跟手瞬间根据 fingerX 增量算倾斜角，动画一下再归 0。
    val tiltTarget = remember { mutableFloatStateOf(0f) }
    // Each new finger X cancels the pending delay and restarts the effect, so the tilt only falls
    // back to zero after 55 ms without movement. For example, dx 10 px gives 1.8 degrees, while dx
    // 40 px gives 7.2, which is clamped to 4.
    LaunchedEffect(vm.layerDragFingerX) {
        // While settling, prevFingerX is left untouched and no tilt is set.
        if (!isSettling) {
            val dx = vm.layerDragFingerX - prevFingerX
            prevFingerX = vm.layerDragFingerX
            tiltTarget.floatValue = (dx * 0.18f).coerceIn(-4f, 4f)
            // 停顿后归零
            delay(55)
            tiltTarget.floatValue = 0f
        }
    }
    // 用 spring 平滑过渡倾斜角
    val animTilt by animateFloatAsState(
        targetValue = if (isSettling) 0f else tiltTarget.floatValue,
        animationSpec = spring(
            dampingRatio = 0.72f,
            stiffness = 380f,
        ),
        label = "cardTilt",
    )

    // 飞行感——落拖时 scale 1.05→1，开拖时 1→1.05（飞起来）
    val dragScale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = when {
            // A group settle shrinks the card toward the group header while it fades out; a normal
            // settle returns the card to full size.
            isSettling && isGroupSettle -> 0.45f // 收拢飞向组头卡
            isSettling -> 1f
            else -> 1.05f // 拖拽中略放大
        },
        animationSpec = spring(
            dampingRatio = 0.75f,
            stiffness = 420f,
        ),
        label = "cardScale",
    )

    // 组头卡收拢消散（alpha 1→0）
    val groupCardAlpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isSettling && isGroupSettle) 0f else 1f,
        animationSpec = if (isSettling && isGroupSettle) {
            // The fade waits 40 ms and then runs for 180 ms, so the shrink is visibly under way
            // before the card disappears. Restoring opacity takes 100 ms.
            tween(180, delayMillis = 40)
        } else {
            tween(100)
        },
        label = "cardAlpha",
    )

    // 拖拽中 shadow elevation 20dp（飞到空中），落拖时 0（收回）
    val dragElevation by animateDpAsState(
        targetValue = if (isSettling) 0.dp else 20.dp,
        animationSpec = spring(
            dampingRatio = 0.75f,
            stiffness = 450f,
        ),
        label = "cardElevation",
    )

    // 多选叠卡的展开程度：拖拽中 1，落拖时收回 0
    val deckFan by animateFloatAsState(
        targetValue = if (!isSettling) 1f else 0f,
        animationSpec = spring(
            dampingRatio = 0.72f,
            stiffness = 420f,
        ),
        label = "fanOffset",
    )

    // Converts the pixel size stored in the drag to dp, so the floating card matches the size of
    // the row it was lifted from.
    val cardDp = density.run {
        Pair(drag.cardWidthPx.toDp(), drag.cardHeightPx.toDp())
    }

    // Fills the available area so that the offset below is measured from the same origin as the
    // finger coordinates.
    Box(
        modifier = modifier
            .fillMaxSize()
            // 拖拽浮层置于最顶层
            .zIndex(950f),
    ) {
        Box(
            modifier = Modifier
                .offset {
                    // Position precedence: the running Animatable first, then settleFrom held
                    // still in the gap before the settle coroutine starts, and otherwise the
                    // finger position minus the grab offset.
                    val pos = when {
                        isSettleRunning -> cardPos.value
                        isSettling && vm.layerDragSettleFrom != null -> vm.layerDragSettleFrom!!
                        else -> Offset(
                            vm.layerDragFingerX - drag.grabOffsetX,
                            vm.layerDragFingerY - drag.grabOffsetY,
                        )
                    }
                    // Rounds to whole pixels because the offset lambda takes an IntOffset.
                    IntOffset(pos.x.roundToInt(), pos.y.roundToInt())
                }
                .width(cardDp.first)
                .height(cardDp.second)
                .graphicsLayer {
                    // 飞行感——拖拽中 scale 1.05（浮起来）→ 落拖时 1（收回）
                    scaleX = dragScale
                    scaleY = dragScale
                    // 速度倾斜：跟手左右倾，松手时归零
                    rotationZ = animTilt
                    // 收拢前透明度（拖拽中 1 → 收拢中 0）
                    alpha = groupCardAlpha
                    // 阴影加深——拖起来 20dp（漂浮），落拖 0（贴合）
                    shadowElevation = with(density) { dragElevation.toPx() }
                    // The shape here only outlines the shadow.
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                    // With clipping off, the back cards and the badge can extend past the card's
                    // bounds and stay visible.
                    clip = false
                },
        ) {
            // The back cards are drawn before the main row so they sit behind it. Three or more
            // selected layers get two back cards, and two get one. deckFan scales their offsets
            // and rotation; for example, at 0.5 the far card sits at 3 dp and -3 dp, tilted -1.25
            // degrees.
            if (drag.isMulti) {
                if (drag.multiCount >= 3) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .offset(
                                x = (6f * deckFan).dp,
                                y = (-6f * deckFan).dp,
                            )
                            .graphicsLayer { rotationZ = -2.5f * deckFan }
                            .clip(RoundedCornerShape(8.dp))
                            .background(morandi.panelHi.copy(alpha = 0.6f))
                            .border(1.dp, morandi.accent.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                    )
                }
                // The near card is nudged half as far as the far one and is more opaque, so the
                // stack reads as layered depth.
                if (drag.multiCount >= 2) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .offset(
                                x = (3f * deckFan).dp,
                                y = (-3f * deckFan).dp,
                            )
                            .graphicsLayer { rotationZ = -1.2f * deckFan }
                            .clip(RoundedCornerShape(8.dp))
                            .background(morandi.panelHi.copy(alpha = 0.8f))
                            .border(1.dp, morandi.accent.copy(alpha = 0.35f), RoundedCornerShape(8.dp)),
                    )
                }
            }

            // Reuses the panel's row content for the dragged layer and passes an empty lambda as
            // its callback, so the floating copy has no action of its own.
            LayerRowContent(
                vm, drag.layer, true,
                false, drag.layer.index,
                { },
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .background(morandi.panelHi)
                    .border(1.dp, morandi.accent.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp),
            )

            // The count badge sits at the top-end corner and is pushed outward by deckFan. Its
            // zIndex keeps it above the row.
            if (drag.isMulti) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (4f * deckFan).dp, y = (-6f * deckFan).dp)
                        .zIndex(20f),
                    shape = CircleShape,
                    color = morandi.accent,
                    shadowElevation = 6.dp,
                ) {
                    // With a minimum size of 22 dp, a single digit gives a circle, while longer
                    // counts widen the badge into a pill.
                    Box(
                        modifier = Modifier
                            .sizeIn(minWidth = 22.dp, minHeight = 22.dp)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the number of selected layers being dragged.
                        Text(
                            "${drag.multiCount}",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
