/*
 * Supplies themed settings controls: a scaled-down switch, a canvas-drawn slider, a section
 * heading and a drag handle. The slider and the drag handle read their callbacks through
 * rememberUpdatedState. Their pointerInput blocks are keyed on Unit and started once, yet they
 * always call the latest lambda without restarting the gesture. The slider's gesture logic sits in
 * SliderPointerHandler, which writes the interacting and dragFraction states that the Canvas reads
 * when it draws.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi

/** Compact switch in the theme's colours. */
@Composable
fun ReSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // scale(0.8f) shrinks only the drawing. Layout still reserves the switch's full size.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.scale(0.8f),
        colors = SwitchDefaults.colors(
            checkedThumbColor = morandi.onAccent,
            checkedTrackColor = morandi.accent,
            checkedBorderColor = morandi.accent,
            uncheckedThumbColor = morandi.subText,
            uncheckedTrackColor = morandi.panelHi,
            uncheckedBorderColor = morandi.border,
        ),
    )
}

/**
 * Horizontal slider over 0..1, [heightDp] tall. A tap sets the value, a horizontal drag follows
 * the finger, a mostly vertical move is left to an enclosing scroll ([SliderPointerHandler]);
 * [onValueRelease] fires when the finger lifts.
 */
@Composable
fun ReSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    heightDp: Int = 24,
    onValueRelease: (() -> Unit)? = null,
) {
    val currentOnValue = rememberUpdatedState(onValueChange)
    val currentOnRelease = rememberUpdatedState(onValueRelease)
    val interacting = remember { mutableStateOf(false) }
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    // Remembered without keys, so the handler is built once. It sees new callbacks only through
    // the State holders passed to it.
    val handler = remember { SliderPointerHandler(currentOnValue, currentOnRelease, interacting, dragFraction) }
    val accent = morandi.accent
    val track = morandi.panelHi
    val thumb = morandi.panel
    Canvas(modifier.fillMaxWidth().height(heightDp.dp).pointerInput(Unit, handler)) {
        // During a drag, dragFraction overrides value, so the thumb follows the finger before the
        // caller feeds back the new value. Clamping pins out-of-range values to an end. For
        // example, a width of 200 px and a fraction of 0.25 put the thumb at x = 50.
        val fraction = (dragFraction.value ?: value).coerceIn(0f, 1f)
        val cy = size.height / 2f
        val x = size.width * fraction
        val stroke = 4.dp.toPx()
        // The thumb radius grows from 6 dp to 8 dp while interacting. The inner circle is 2 dp
        // smaller, which leaves an accent ring.
        val r = (if (interacting.value) 8.dp else 6.dp).toPx()
        // Drawn in order: track, then accent fill up to the thumb, then the thumb on top. Later
        // draws cover earlier ones.
        drawLine(track, Offset(0f, cy), Offset(size.width, cy), stroke, StrokeCap.Round)
        drawLine(accent, Offset(0f, cy), Offset(x, cy), stroke, StrokeCap.Round)
        drawCircle(accent, r, Offset(x, cy))
        drawCircle(thumb, r - 2.dp.toPx(), Offset(x, cy))
    }
}

/** Small bold heading over a group of settings. */
@Composable
fun ReSectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 8.dp, bottom = 4.dp),
        color = morandi.subText,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A short pill that drags its panel: each move reports its delta to [onDrag]. */
@Composable
fun DragPillHandle(onDrag: (Offset) -> Unit, modifier: Modifier = Modifier) {
    val currentOnDrag = rememberUpdatedState(onDrag)
    Box(
        modifier
            .size(width = 56.dp, height = 14.dp)
            .pointerInput(Unit) {
                // consume() keeps enclosing gestures such as scrolling from also acting on the
                // drag. amount is the delta since the previous event, not since the drag began.
                detectDragGestures { change, amount ->
                    change.consume()
                    currentOnDrag.value(amount)
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The visible pill is half the width of the 56 by 14 dp box, so the grab area is larger
        // than what is drawn.
        Box(Modifier.size(width = 28.dp, height = 4.dp).clip(CircleShape).background(morandi.icon.copy(alpha = 0.35f)))
    }
}
