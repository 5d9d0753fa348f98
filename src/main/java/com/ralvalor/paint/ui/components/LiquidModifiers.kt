package com.ralvalor.paint.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** Largest lean of a [liquidJelly] surface toward the finger, before the 1.4× overshoot. */
private val JellyMaxLean = 4.dp

/** Draws a soft glow of [color] at [alpha], centred on [center], over the rounded bounds. */
private fun ContentDrawScope.drawGlow(color: Color, alpha: Float, center: Offset, cornerRadius: Dp) {
    if (alpha <= 0f || size.minDimension <= 0f) return
    drawRoundRect(
        brush = Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent), center, size.maxDimension),
        cornerRadius = CornerRadius(cornerRadius.toPx()),
    )
}

/**
 * Press highlight: while [interactionSource] is pressed, a glow of [highlightColor] follows the
 * finger ([LiquidHighlightObserver], [LiquidHighlightPointerHandler]) and fades out on release.
 */
fun Modifier.liquidHighlight(
    interactionSource: MutableInteractionSource,
    highlightColor: Color,
    cornerRadius: Dp,
): Modifier = composed {
    val alpha = remember { Animatable(0f) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val center = remember { mutableStateOf(Offset.Zero) }
    LaunchedEffect(interactionSource) { LiquidHighlightObserver(interactionSource, alpha, size, center).observe() }
    val handler = remember { LiquidHighlightPointerHandler(size, center) }
    onSizeChanged { size.value = it }
        .pointerInput(Unit, handler)
        .drawWithContent {
            drawContent()
            drawGlow(highlightColor, alpha.value, center.value, cornerRadius)
        }
}

/**
 * Jelly surface: under a finger it leans toward it and squashes ([jellyGestureHandler]) with a
 * faint white glow, and wobbles back to rest on release. Touches are watched, never consumed.
 */
fun Modifier.liquidJelly(cornerRadius: Dp): Modifier = composed {
    val scope = rememberCoroutineScope()
    val leanX = remember { Animatable(0f) }
    val leanY = remember { Animatable(0f) }
    val squashX = remember { Animatable(1f) }
    val squashY = remember { Animatable(1f) }
    val glowAlpha = remember { Animatable(0f) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val glowCenter = remember { mutableStateOf(Offset.Zero) }
    val maxPx = with(LocalDensity.current) { JellyMaxLean.toPx() }
    val handler = remember(maxPx) {
        jellyGestureHandler(scope, maxPx, glowAlpha, size, glowCenter, leanX, leanY, squashX, squashY)
    }
    onSizeChanged { size.value = it }
        .pointerInput(maxPx, handler)
        .graphicsLayer {
            translationX = leanX.value
            translationY = leanY.value
            scaleX = squashX.value
            scaleY = squashY.value
        }
        .drawWithContent {
            drawContent()
            drawGlow(Color.White, glowAlpha.value, glowCenter.value, cornerRadius)
        }
}

/**
 * Leans toward the point where [interactionSource] is pressed and springs back on release
 * ([liquidLeanCollect]); [cornerRadius] is the largest displacement.
 */
fun Modifier.liquidLean(interactionSource: MutableInteractionSource, cornerRadius: Dp): Modifier = composed {
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    val size = remember { mutableStateOf(IntSize.Zero) }
    val maxPx = with(LocalDensity.current) { cornerRadius.toPx() }
    LaunchedEffect(interactionSource, maxPx) { liquidLeanCollect(interactionSource, maxPx, size, offsetX, offsetY) }
    onSizeChanged { size.value = it }
        .graphicsLayer {
            translationX = offsetX.value
            translationY = offsetY.value
        }
}
