/*
 * Draws the timeline's small controls: text buttons with an optional glyph, square glyph buttons,
 * label-and-switch rows and a rounded key block. Every glyph is a DrawScope function that gives
 * its points as fractions of the canvas through the private line and fill helpers, so the same
 * glyph scales to the 14 dp canvas in text buttons and the 16 dp canvas in square buttons. All
 * glyph strokes and fills use morandi.icon, some at 45% alpha, while the active flag changes only
 * the button background and, for text buttons, the text colour.
 */
package com.ralvalor.paint.ui.painting.animation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi

// The timeline's small buttons and the line glyphs drawn in them (in the glyph's own box).

/** A 26 dp rounded button with an optional glyph before [text]; [active] tints it. */
@Composable
internal fun GlyphTextButton(text: String, onClick: () -> Unit, active: Boolean = false, drawGlyph: (DrawScope.() -> Unit)? = null) {
    // Height is fixed at 26 dp and width wraps the glyph and text. The background is accent at 28%
    // alpha when active, and panelHi at 70% otherwise.
    Row(
        Modifier.height(26.dp).clip(RoundedCornerShape(6.dp))
            .background(if (active) morandi.accent.copy(alpha = 0.28f) else morandi.panelHi.copy(alpha = 0.7f))
            .clickable(onClick = onClick).padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a glyph the button shows text only; the lambda is passed straight in as the
        // canvas's draw block.
        if (drawGlyph != null) Canvas(Modifier.size(14.dp), onDraw = drawGlyph)
        // A single line keeps long labels from growing the fixed-height button.
        Text(text, color = if (active) morandi.accent else morandi.text, fontSize = 11.sp, maxLines = 1)
    }
}

/** A 30 dp square button showing a glyph; [description] names it for accessibility. */
@Composable
internal fun GlyphButton(onClick: () -> Unit, active: Boolean = false, description: String? = null, drawGlyph: DrawScope.() -> Unit) {
    // The 16 dp glyph sits centred in the 30 dp box.
    IconButtonBox(onClick, active, description) { Canvas(Modifier.size(16.dp), onDraw = drawGlyph) }
}

/**
 * Shared 30 dp square behind glyph buttons, with the same active and inactive backgrounds as
 * GlyphTextButton. A content description is attached only when one is given.
 */
@Composable
internal fun IconButtonBox(onClick: () -> Unit, active: Boolean = false, description: String? = null, content: @Composable () -> Unit) {
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(6.dp))
            .background(if (active) morandi.accent.copy(alpha = 0.28f) else morandi.panelHi.copy(alpha = 0.7f))
            .clickable(onClick = onClick)
            .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A settings row: [label] on the left, [content] (a switch) on the right. */
@Composable
internal fun CompactSettingRow(label: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all spare width, which pushes the switch to the right edge.
        Text(label, color = morandi.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
        content()
    }
}

/** A rounded key block of the timeline (4 dp corners). */
internal fun DrawScope.drawRoundRectCompat(color: Color, topLeft: Offset, size: Size) {
    // The 4 dp radius is converted at draw time, so corners follow screen density.
    drawRoundRect(color, topLeft, size, CornerRadius(4.dp.toPx(), 4.dp.toPx()))
}

/**
 * Coordinates run from 0 to 1 across the canvas. On a 32 px canvas, (0.5, 0.15) maps to (16, 4.8).
 * Strokes are 1.6 dp with round caps.
 */
private fun DrawScope.line(x0: Float, y0: Float, x1: Float, y1: Float) {
    drawLine(morandi.icon, Offset(x0 * size.width, y0 * size.height), Offset(x1 * size.width, y1 * size.height), 1.6.dp.toPx(), StrokeCap.Round)
}

/**
 * Takes x,y pairs, needing an even count of at least two. The first pair starts the path, the rest
 * are joined by straight lines, and the shape is closed and filled.
 */
private fun DrawScope.fill(vararg xy: Float) {
    val p = Path().apply {
        moveTo(xy[0] * size.width, xy[1] * size.height)
        // Starts at index 2 in steps of 2, reading each x at i and its y at i + 1.
        for (i in 2 until xy.size step 2) lineTo(xy[i] * size.width, xy[i + 1] * size.height)
        close()
    }
    drawPath(p, morandi.icon)
}

internal fun drawGlyphPlus(s: DrawScope) = with(s) { line(0.5f, 0.15f, 0.5f, 0.85f); line(0.15f, 0.5f, 0.85f, 0.5f) }
internal fun drawGlyphMinus(s: DrawScope) = s.line(0.15f, 0.5f, 0.85f, 0.5f)
internal fun drawGlyphClose(s: DrawScope) = with(s) { line(0.2f, 0.2f, 0.8f, 0.8f); line(0.8f, 0.2f, 0.2f, 0.8f) }
/**
 * A right-pointing triangle with its tip at (0.85, 0.5).
 */
internal fun drawGlyphPlay(s: DrawScope) = s.fill(0.25f, 0.15f, 0.85f, 0.5f, 0.25f, 0.85f)
internal fun drawGlyphPause(s: DrawScope) = with(s) { line(0.35f, 0.2f, 0.35f, 0.8f); line(0.65f, 0.2f, 0.65f, 0.8f) }
/**
 * Prev is a left-pointing triangle plus a bar at x 0.25; next mirrors it with the bar at 0.75.
 */
internal fun drawGlyphPrev(s: DrawScope) = with(s) { fill(0.75f, 0.2f, 0.3f, 0.5f, 0.75f, 0.8f); line(0.25f, 0.2f, 0.25f, 0.8f) }
internal fun drawGlyphNext(s: DrawScope) = with(s) { fill(0.25f, 0.2f, 0.7f, 0.5f, 0.25f, 0.8f); line(0.75f, 0.2f, 0.75f, 0.8f) }
/**
 * Each arrow is a shaft and two head strokes drawn back from the tip at x 0.2 (left) or 0.8
 * (right).
 */
internal fun drawGlyphShiftLeft(s: DrawScope) = with(s) { line(0.8f, 0.5f, 0.2f, 0.5f); line(0.2f, 0.5f, 0.45f, 0.25f); line(0.2f, 0.5f, 0.45f, 0.75f) }
internal fun drawGlyphShiftRight(s: DrawScope) = with(s) { line(0.2f, 0.5f, 0.8f, 0.5f); line(0.8f, 0.5f, 0.55f, 0.25f); line(0.8f, 0.5f, 0.55f, 0.75f) }

/**
 * A lid at y 0.25, a handle at 0.15, sides narrowing toward the bottom, and a base at 0.85.
 */
internal fun drawGlyphTrash(s: DrawScope) = with(s) {
    line(0.2f, 0.25f, 0.8f, 0.25f); line(0.4f, 0.15f, 0.6f, 0.15f)
    line(0.28f, 0.3f, 0.33f, 0.85f); line(0.72f, 0.3f, 0.67f, 0.85f); line(0.33f, 0.85f, 0.67f, 0.85f)
}

/**
 * Two outlined 0.5 × 0.55 boxes, the second moved right by 0.2 and up by 0.18, so they overlap.
 */
internal fun drawGlyphDuplicate(s: DrawScope) = with(s) {
    val w = 1.4.dp.toPx()
    drawRect(morandi.icon, Offset(size.width * 0.15f, size.height * 0.3f), Size(size.width * 0.5f, size.height * 0.55f), style = Stroke(w))
    drawRect(morandi.icon, Offset(size.width * 0.35f, size.height * 0.12f), Size(size.width * 0.5f, size.height * 0.55f), style = Stroke(w))
}

/**
 * An outlined box from 0.15 to 0.85 with a two-stroke check mark inside.
 */
internal fun drawGlyphSelect(s: DrawScope) = with(s) {
    drawRect(morandi.icon, Offset(size.width * 0.15f, size.height * 0.15f), Size(size.width * 0.7f, size.height * 0.7f), style = Stroke(1.4.dp.toPx()))
    line(0.32f, 0.5f, 0.45f, 0.64f); line(0.45f, 0.64f, 0.7f, 0.36f)
}

/**
 * Two rings with radius 0.28 of the shorter side, centred at x 0.38 and 0.62; the left ring is
 * faded to 45%.
 */
internal fun drawGlyphOnionSkin(s: DrawScope) = with(s) {
    val w = 1.4.dp.toPx()
    drawCircle(morandi.icon.copy(alpha = 0.45f), size.minDimension * 0.28f, Offset(size.width * 0.38f, size.height * 0.5f), style = Stroke(w))
    drawCircle(morandi.icon, size.minDimension * 0.28f, Offset(size.width * 0.62f, size.height * 0.5f), style = Stroke(w))
}

/**
 * Two 0.5 squares offset sideways by 0.26, with the left one faded to 45%.
 */
internal fun drawGlyphShiftTrace(s: DrawScope) = with(s) {
    val w = 1.4.dp.toPx()
    drawRect(morandi.icon.copy(alpha = 0.45f), Offset(size.width * 0.12f, size.height * 0.25f), Size(size.width * 0.5f, size.height * 0.5f), style = Stroke(w))
    drawRect(morandi.icon, Offset(size.width * 0.38f, size.height * 0.25f), Size(size.width * 0.5f, size.height * 0.5f), style = Stroke(w))
}

/**
 * A ring of radius 0.2 at the centre and eight spokes 45° apart, each running from 0.28 to 0.4
 * out. At i = 2 (90°) a spoke goes from (0.5, 0.78) to (0.5, 0.9).
 */
internal fun drawGlyphSettings(s: DrawScope) = with(s) {
    drawCircle(morandi.icon, size.minDimension * 0.2f, center, style = Stroke(1.6.dp.toPx()))
    for (i in 0 until 8) {
        val a = Math.toRadians(i * 45.0)
        line(0.5f + 0.28f * Math.cos(a).toFloat(), 0.5f + 0.28f * Math.sin(a).toFloat(), 0.5f + 0.4f * Math.cos(a).toFloat(), 0.5f + 0.4f * Math.sin(a).toFloat())
    }
}
