/*
 * Holds three fixed item bodies for a lazy list in the font picker: a header for preset fonts, a
 * header for custom fonts, and a card shown when there are no custom fonts. Each is stored once as
 * a lambda with a LazyItemScope receiver and takes no other input, so the same instance can be
 * reused on every recomposition. Each reads its text through stringResource and its colors from
 * morandi when it composes, so locale and theme changes show up without rebuilding the values.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

// Shared list items of the font picker: category headers and the empty custom-font placeholder.
object `ComposableSingletons$FontPickerDialogKt` {

    /**
     * Preset-category header: 11sp medium text in morandi.subText, inset 4dp at the start with 2dp
     * above and below.
     */
    internal val `lambda$928131255`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.typography_font_preset_category),
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
            color = morandi.subText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        Unit
    }

    /**
     * Custom-category header: the same styling as the preset header, but with a 4dp Spacer before
     * the text.
     */
    internal val `lambda$-738957856`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.typography_font_custom_category),
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
            color = morandi.subText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        Unit
    }

    /**
     * Placeholder card: the clip comes before background, so the half-transparent panel color
     * fills only the 8dp rounded shape. Padding comes after background, so the 16dp of vertical
     * space falls inside the tinted area.
     */
    internal val `lambda$948189756`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(morandi.panel.copy(alpha = 0.5f))
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.typography_font_empty_custom),
                color = morandi.subText,
                fontSize = 12.sp
            )
        }
        Unit
    }
}
