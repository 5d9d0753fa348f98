/*
 * Provides themed buttons and a chip for panels, all coloured from morandi at composition.
 * ReTextButton and ReIconButton pass indication = null and share one remembered interaction source
 * between clickable and pressScale, so a press drives the scale effect instead of a ripple. Colour
 * parameters left as Color.Unspecified fall back to theme defaults through takeOrElse.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

/**
 * Pill-shaped text button. A primary button is filled with the accent; others sit on panelHi.
 * [color] and [textColor] both set the label colour ([textColor] wins), as [primary] and
 * [isPrimary] both mark the primary button. [iconRes] puts a drawable before the label.
 */
@Composable
fun ReTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    isPrimary: Boolean = false,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    textColor: Color = color,
    fillColor: Color = Color.Unspecified,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Medium,
    iconRes: Int? = null,
) {
    // Either flag makes the button primary.
    val main = primary || isPrimary
    // An explicit fillColor is kept. Only Color.Unspecified falls back to the accent, or to
    // panelHi at 60 % alpha.
    val fill = fillColor.takeOrElse { if (main) morandi.accent else morandi.panelHi.copy(alpha = 0.6f) }
    // textColor defaults to color, so passing only color sets the label. When both are
    // Unspecified, a primary button uses onAccent and any other uses text.
    val label = textColor.takeOrElse { if (main) morandi.onAccent else morandi.text }
    // Remembered so the press state survives recomposition and reaches both pressScale and
    // clickable below.
    val interaction = remember { MutableInteractionSource() }
    // Order matters. alpha dims the whole button when disabled, and clip precedes background so
    // the fill is rounded. padding comes after clickable, so the padded area is also tappable.
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .pressScale(interaction)
            .clip(RoundedCornerShape(Dimens.radius))
            .background(fill)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            // The icon uses the label colour, so it follows textColor as well.
            Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(16.dp), tint = label)
            Spacer(Modifier.width(6.dp))
        }
        // With maxLines = 1 the pill stays one line high, and longer text is cut instead of
        // wrapping.
        Text(text, color = label, fontSize = fontSize, fontWeight = fontWeight, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** Round icon button; [active] tints it with the accent on a faint accent ground. */
@Composable
fun ReIconButton(
    iconRes: Int,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    size: Dp = Dimens.touch,
    iconTint: Color = Color.Unspecified,
    iconSize: Dp = Dimens.icon,
) {
    // Shared by pressScale and the ripple-free clickable, so presses show only as the scale
    // effect.
    val interaction = remember { MutableInteractionSource() }
    // size is applied before clip and background, so the circle and accent ground fill the whole
    // touch target while the icon is drawn smaller inside.
    Box(
        modifier
            .size(size)
            .pressScale(interaction, 0.9f)
            .clip(CircleShape)
            .background(if (active) morandi.accent.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // An explicit iconTint overrides the active and inactive tints. PanelCloseButton relies on
        // this to draw in subText.
        Icon(
            painterResource(iconRes),
            contentDescription,
            Modifier.size(iconSize),
            tint = iconTint.takeOrElse { if (active) morandi.accent else morandi.icon },
        )
    }
}

/** Small outlined chip with a text label. */
@Composable
fun ReChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a 50 percent corner, which gives a capsule. The same shape is used
    // for clip and border so they line up. Unlike the buttons above, clickable keeps its default
    // indication.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(morandi.panelHi.copy(alpha = 0.6f))
            .border(1.dp, morandi.border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = morandi.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** The x button in a floating panel's header. */
@Composable
fun PanelCloseButton(onClick: () -> Unit) {
    // Reuses ReIconButton at 28 dp with a 14 dp icon. active stays false, so no accent ground is
    // drawn.
    ReIconButton(R.drawable.ic_x, stringResource(R.string.common_close), onClick, size = 28.dp, iconTint = morandi.subText, iconSize = 14.dp)
}

/** Pin toggle in a floating panel's header: a filled accent pin while pinned. */
@Composable
fun PinButton(isPinned: Boolean, onToggle: () -> Unit) {
    // Unlike ReIconButton, it has no pressScale and uses noRippleClickable. When pinned it
    // switches between the rounded and outlined pin images, not just the tint.
    Box(
        Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(if (isPinned) morandi.accent.copy(alpha = 0.18f) else Color.Transparent)
            .noRippleClickable(onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (isPinned) Icons.Rounded.PushPin else Icons.Outlined.PushPin,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (isPinned) morandi.accent else morandi.subText,
        )
    }
}
