/*
 * A quick OKLCH colour picker for the brush. Two touch surfaces turn a pointer position into an
 * OKLCH colour: a lightness/chroma plane at the current hue, and a hue/chroma wheel at the current
 * lightness. The floating window hosts them beside sliders and typed entry, and it routes every
 * pick through one function that stores the colour locally and sends its hex to the brush. The
 * window also converts the model's brush colour back into OKLCH, but only when no touch gesture is
 * running. The surfaces call their start and end callbacks around each gesture to raise and clear
 * that flag.
 */
package com.ralvalor.paint.ui.painting.quickoklch

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistQuickOklchState
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.model.OklchColor
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.PanelCloseButton
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState
import kotlin.math.atan2
import kotlin.math.sqrt
import com.ralvalor.paint.ui.painting.QuickWindowFrame
import com.ralvalor.paint.ui.painting.rememberQuickWindowPlace
import com.ralvalor.paint.ui.painting.quickWindowOffset
import com.ralvalor.paint.ui.painting.quickWindowDrag

/**
 * Lightness/Chroma slice at the current hue: x maps to chroma (0..maxChroma),
 * y maps to lightness (top = 1, bottom = 0). Chroma is clamped to the gamut.
 */
@Composable
fun OklchLCSlicePlaneView(
    oklch: OklchColor,
    maxChroma: Float,
    onColorChange: (OklchColor) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These wrappers let the gesture coroutine, keyed only on maxChroma, read the latest hue and
    // callbacks. It does so without restarting on every recomposition, so it never acts on the hue
    // captured when it first started.
    val currentOklch by rememberUpdatedState(oklch)
    val currentOnColorChange by rememberUpdatedState(onColorChange)
    val currentOnInteractionStart by rememberUpdatedState(onInteractionStart)
    val currentOnInteractionEnd by rememberUpdatedState(onInteractionEnd)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(maxChroma) {
                // Lightness runs top to bottom and chroma runs left to right. For example, take a
                // 200×200 px box with maxChroma 0.4. A touch at (50, 150) gives l = 1 − 150/200 =
                // 0.25 and c = 50/200 × 0.4 = 0.1. The size check avoids dividing by zero before
                // layout.
                val handleTouch: (Offset) -> Unit = { offset ->
                    val width = size.width.toFloat()
                    val height = size.height.toFloat()
                    if (width > 0f && height > 0f) {
                        val l = (1f - offset.y / height).coerceIn(0f, 1f)
                        val c = (offset.x / width * maxChroma).coerceIn(0f, maxChroma)
                        val h = currentOklch.h
                        // Chroma is capped at the gamut edge for this L and hue, so a touch past
                        // the envelope snaps to the edge. The hue is never changed here.
                        val clampedC = c.coerceAtMost(OklchColor.findMaxChromaInGamut(l, h))
                        currentOnColorChange(OklchColor(l, clampedC, h))
                    }
                }
                // Downs that are already consumed still start a gesture. Consuming the down and
                // each move keeps enclosing handlers from also reacting. The start callback fires
                // before the first colour change, so the window sees the gesture as active from
                // its first pick.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    currentOnInteractionStart()
                    handleTouch(down.position)
                    // Track the initial pointer until it is lifted or disappears.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // A pointer that is missing from the event ends the gesture just like a
                        // lift does, so the end callback still runs. Only the first pointer is
                        // tracked, and extra fingers are ignored.
                        if (change == null || !change.pressed) {
                            currentOnInteractionEnd()
                            break
                        }
                        handleTouch(change.position)
                        change.consume()
                    }
                }
            }
    )
}

/**
 * Chroma & Hue wheel at the current lightness: angle maps to hue, distance from
 * the center maps to the fraction of the maximum in-gamut chroma for that hue.
 */
@Composable
fun OklchLightnessWheelView(
    oklch: OklchColor,
    onColorChange: (OklchColor) -> Unit,
    onInteractionStart: () -> Unit,
    onInteractionEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Active fraction within the current hue's chroma envelope.
    var activeSatRatio by remember { mutableFloatStateOf(0.5f) }

    // The same latest-value wrappers are used here. They matter more because pointerInput(Unit)
    // never restarts, so without them the current lightness would be stale.
    val currentOklch by rememberUpdatedState(oklch)
    val currentOnColorChange by rememberUpdatedState(onColorChange)
    val currentOnInteractionStart by rememberUpdatedState(onInteractionStart)
    val currentOnInteractionEnd by rememberUpdatedState(onInteractionEnd)

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The radius is half the width less an 8 dp edge on each side. For example, with
                // width 400 px and edge 16 px, the radius is 184. A touch 92 px right of centre
                // gives ratio 0.5 and hue 0. Screen y grows downward, so hue increases clockwise.
                // The angle is converted from radians to degrees, and negative angles are shifted
                // into 0..360. Chroma is that ratio of the in-gamut maximum, so every point on the
                // wheel stays in gamut.
                val handleTouch: (Offset) -> Unit = { offset ->
                    val edgePx = 8.dp.toPx()
                    val centerX = size.width / 2f
                    val centerY = size.height / 2f
                    val radius = (size.width - edgePx * 2f) / 2f
                    val dx = offset.x - centerX
                    val dy = offset.y - centerY
                    val ratio = (sqrt(dx * dx + dy * dy) / radius).coerceIn(0f, 1f)
                    var hue = atan2(dy, dx) * 57.295776f
                    if (hue < 0f) hue += 360f
                    activeSatRatio = ratio
                    val l = currentOklch.l
                    val c = ratio * OklchColor.findMaxChromaInGamut(l, hue)
                    currentOnColorChange(OklchColor(l, c, hue))
                }
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    currentOnInteractionStart()
                    handleTouch(down.position)
                    // Track the initial pointer until it is lifted or disappears.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change == null || !change.pressed) {
                            currentOnInteractionEnd()
                            break
                        }
                        handleTouch(change.position)
                        change.consume()
                    }
                }
            }
    )
}

/**
 * The floating quick OKLCH window: the lightness/chroma plane at the current hue, the chroma/hue
 * wheel at the current lightness, or three sliders; a tap on a value types it. Every pick becomes
 * the brush colour.
 */
@Composable
fun QuickOklchWindow(
    model: PaintViewModel,
    onClose: () -> Unit,
    hazeState: HazeState?,
    popupOpacity: Float,
) {
    // The window width of 244 dp matches the content column width below.
    val place = rememberQuickWindowPlace(model::quickOklchWindowX, model::quickOklchWindowY, 244.dp, 330.dp)
    var mode by remember { mutableStateOf(OklchPickerMode.HUE_PLANE) }
    // This is the starting colour until the brush colour parses in the effect below.
    var oklch by remember { mutableStateOf(OklchColor(0.6f, 0.1f, 0f)) }
    var interacting by remember { mutableStateOf(false) }
    // When this is null, no text field is shown. Otherwise it names the component being typed.
    var directInput by remember { mutableStateOf<DirectInputTarget?>(null) }

    // The brush colour changed elsewhere: the picker follows it (not while it is held). The hue of
    // a grey is kept, as a grey has none.
    LaunchedEffect(model.brushColor) {
        // During a drag, the brush colour is this window's own output. Converting the hex back
        // would round the value under the finger. A brush change that arrives mid-gesture is not
        // reapplied afterwards, because the effect only reruns on the next change.
        if (interacting) return@LaunchedEffect
        // Strings that parseColor rejects are dropped, and the picker's colour is left unchanged.
        runCatching { android.graphics.Color.parseColor(model.brushColor) }.onSuccess {
            val c = OklchColor.fromRgbInt(it)
            // A near-zero chroma counts as grey. It keeps the previous hue so the hue slider does
            // not jump. For example, switching the brush to white with hue 210 keeps hue 210.
            oklch = if (c.c < 0.0005f) c.copy(h = oklch.h) else c
        }
    }
    // Every control writes through this function. The local colour updates first so the view
    // redraws at once. The brush change then returns through the effect above.
    fun pick(c: OklchColor) {
        oklch = c
        updateBrushColor(model, c.toHex())
    }

    QuickWindowFrame(
        model, UiPanelSlot.QUICK_OKLCH, place, model::quickOklchWindowWidth, model::quickOklchWindowHeight, hazeState, popupOpacity,
        Modifier.quickWindowOffset(place),
    ) {
        Column(Modifier.width(244.dp).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                Modifier.fillMaxWidth().height(32.dp).quickWindowDrag(place) { model.persistQuickOklchState() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The swatch shows the local OKLCH value, not the parsed brush colour.
                Box(Modifier.size(22.dp).clip(CircleShape).background(Color(oklch.toRgbInt())))
                OklchPickerMode.entries.forEach { m ->
                    Text(
                        when (m) { OklchPickerMode.HUE_PLANE -> "LC"; OklchPickerMode.LIGHTNESS_WHEEL -> "CH"; OklchPickerMode.SLIDERS -> "L C H" },
                        Modifier.clip(RoundedCornerShape(6.dp))
                            .background(if (mode == m) morandi.accent.copy(alpha = 0.22f) else Color.Transparent)
                            .clickable { mode = m }.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = if (mode == m) morandi.accentHi else morandi.icon,
                        fontSize = 11.sp,
                    )
                }
                // This weighted spacer pushes the close button to the right end of the title row.
                Box(Modifier.weight(1f))
                PanelCloseButton(onClick = onClose)
            }
            // Only the plane and the wheel receive these callbacks. Slider and typed changes leave
            // interacting false, so each one is converted back from the brush hex.
            val start = { interacting = true }
            val end = { interacting = false }
            when (mode) {
                OklchPickerMode.HUE_PLANE -> {
                    // The plane's x range is the fixed maximum chroma. Hue is set by the slider
                    // under it.
                    OklchLCSlicePlaneView(oklch, OklchColor.MAX_CHROMA, ::pick, start, end,
                        Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(morandi.panelHi))
                    // The sliders work in fractions: hue/360 goes in and value×360 comes out. A
                    // new hue alone can leave the chroma outside the gamut, hence clipToGamut.
                    ReSlider(oklch.h / 360f, { pick(oklch.copy(h = it * 360f).clipToGamut()) })
                }
                OklchPickerMode.LIGHTNESS_WHEEL -> {
                    OklchLightnessWheelView(oklch, ::pick, start, end,
                        Modifier.aspectRatio(1f).clip(CircleShape).background(morandi.panelHi))
                    // Lightness is used as a fraction directly. clipToGamut pulls chroma back in
                    // if the new lightness cannot hold it.
                    ReSlider(oklch.l, { pick(oklch.copy(l = it).clipToGamut()) })
                }
                OklchPickerMode.SLIDERS -> {
                    ReSlider(oklch.l, { pick(oklch.copy(l = it).clipToGamut()) })
                    // Chroma is normalised by MAX_CHROMA in both directions, matching the plane's
                    // x range.
                    ReSlider(oklch.c / OklchColor.MAX_CHROMA, { pick(oklch.copy(c = it * OklchColor.MAX_CHROMA).clipToGamut()) })
                    ReSlider(oklch.h / 360f, { pick(oklch.copy(h = it * 360f).clipToGamut()) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DirectInputTarget.entries.forEach { target ->
                    val shown = when (target) {
                        // Lightness is shown to two decimals, chroma to three, and hue in whole
                        // degrees. A tap opens the text field for that component.
                        DirectInputTarget.LIGHTNESS -> "L %.2f".format(oklch.l)
                        DirectInputTarget.CHROMA -> "C %.3f".format(oklch.c)
                        DirectInputTarget.HUE -> "H %.0f".format(oklch.h)
                    }
                    Text(shown, Modifier.clip(RoundedCornerShape(6.dp)).background(morandi.panelHi)
                        .clickable { directInput = target }.padding(horizontal = 6.dp, vertical = 3.dp),
                        color = morandi.text, fontSize = 11.sp)
                }
            }
            // The field appears under the value row. remember(target) clears the text when a
            // different component is chosen.
            directInput?.let { target ->
                var text by remember(target) { mutableStateOf("") }
                // On Done, text that does not parse changes nothing, but the field still closes.
                BasicTextField(
                    text, { text = it },
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(morandi.panelHi).padding(6.dp),
                    textStyle = TextStyle(color = morandi.text, fontSize = 12.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        text.toFloatOrNull()?.let { v ->
                            pick(when (target) {
                                // Typed lightness and chroma are clamped to their ranges and then
                                // clipped to the gamut like the slider values.
                                DirectInputTarget.LIGHTNESS -> oklch.copy(l = v.coerceIn(0f, 1f))
                                DirectInputTarget.CHROMA -> oklch.copy(c = v.coerceIn(0f, OklchColor.MAX_CHROMA))
                                // Hue wraps into 0..360 because Kotlin's % keeps the sign of the
                                // dividend. For example, −30 gives −30 + 360 = 330, and 720 gives
                                // 0.
                                DirectInputTarget.HUE -> oklch.copy(h = ((v % 360f) + 360f) % 360f)
                            }.clipToGamut())
                        }
                        directInput = null
                    }),
                )
            }
        }
    }
}
