/*
 * Wraps the Material 3 dropdown menu and its item in the app's morandi palette. ReDropdownMenu
 * passes its open flag, dismiss callback and content straight through and only fixes the shape,
 * colours, elevation and border. ReDropdownMenuItem rows go inside that content; each row works
 * out one colour from its destructive and active flags and uses it for both the label and the
 * drawable icon, so the two always match.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

/** Dropdown menu on the panel colour with rounded corners and a hairline border. */
@Composable
fun ReDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // expanded and onDismissRequest are handed over unchanged, so the caller owns the open state
    // and must set it to false inside onDismissRequest for the menu to close on an outside tap.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        shape = RoundedCornerShape(Dimens.radius),
        containerColor = morandi.panel,
        shadowElevation = 8.dp,
        border = BorderStroke(0.5.dp, morandi.border),
        content = content,
    )
}

/**
 * One row of a [ReDropdownMenu]. The icon comes from [leadingIcon] or the drawable [icon]
 * (also spelled [iconRes]); an [active] (or [selected]) row is accented and checked, a
 * [destructive] (or [isError]) row is in the error colour.
 */
@Composable
fun ReDropdownMenuItem(
    text: String,
    onClick: () -> Unit,
    icon: Int? = null,
    iconRes: Int? = icon,
    leadingIcon: (@Composable () -> Unit)? = null,
    fontSize: TextUnit = 13.sp,
    selected: Boolean = false,
    active: Boolean = selected,
    isError: Boolean = false,
    destructive: Boolean = isError,
) {
    // destructive is checked first. A row that is both destructive and active shows error-coloured
    // text and icon, but still gets the accent background tint, the semibold weight and the accent
    // check mark, because those depend on active alone.
    val color = when {
        destructive -> morandi.error
        active -> morandi.accent
        else -> morandi.text
    }
    // A caller-supplied leadingIcon wins over iconRes, and iconRes defaults to icon, so either
    // drawable name works. When all three are null the leading slot is null; a drawable gets a 16
    // dp icon tinted with the row colour.
    DropdownMenuItem(
        text = { Text(text, color = color, fontSize = fontSize, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal) },
        onClick = onClick,
        modifier = Modifier.background(if (active) morandi.accent.copy(alpha = 0.08f) else Color.Transparent),
        leadingIcon = leadingIcon ?: iconRes?.let { res ->
            { Icon(painterResource(res), contentDescription = null, modifier = Modifier.size(16.dp), tint = color) }
        },
        trailingIcon = if (active) {
            { Icon(painterResource(R.drawable.ic_check), contentDescription = null, modifier = Modifier.size(14.dp), tint = morandi.accent) }
        } else null,
        contentPadding = PaddingValues(horizontal = 12.dp),
    )
}
