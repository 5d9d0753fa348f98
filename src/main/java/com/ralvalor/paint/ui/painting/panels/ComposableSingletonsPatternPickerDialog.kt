/*
 * Holds fixed text pieces for the pattern picker: the title and message of a delete confirmation,
 * and the labels for delete, cancel, import, use color and close. The two values typed plain () ->
 * Unit suit slots with no receiver, such as a dialog's title and text. The ones with a RowScope
 * receiver match the content slot of Material3 buttons, which lay out their content in a Row.
 * Every value resolves its string through stringResource during composition.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

// Shared texts of the pattern picker: delete dialog title and message, and button labels.
object `ComposableSingletons$PatternPickerDialogKt` {

    internal val `lambda$-1935031602`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pattern_delete_title),
            color = morandi.text,
            style = MaterialTheme.typography.titleMedium
        )
        Unit
    }

    internal val `lambda$-649969073`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pattern_delete_confirm),
            color = morandi.subText
        )
        Unit
    }

    /**
     * The delete label uses MaterialTheme.colorScheme.error rather than a morandi color. This sets
     * it apart from the cancel label, which uses morandi.text.
     */
    internal val `lambda$1352473031`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_delete),
            color = MaterialTheme.colorScheme.error
        )
        Unit
    }

    internal val `lambda$-372369207`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = morandi.text
        )
        Unit
    }

    /**
     * The import label sets no color, so Text falls back to the content color provided by the
     * surrounding composable.
     */
    internal val `lambda$-815640415`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pattern_import))
        Unit
    }

    /**
     * The use-color label is drawn in morandi.accent.
     */
    internal val `lambda$261209429`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pattern_use_color),
            color = morandi.accent
        )
        Unit
    }

    internal val `lambda$-1628815472`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_close),
            color = morandi.text
        )
        Unit
    }
}
