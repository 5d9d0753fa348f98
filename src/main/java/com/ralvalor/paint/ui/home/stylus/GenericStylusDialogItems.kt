/*
 * Supplies a fixed, read-only physical eraser row for the generic stylus dialog, built from two
 * localized strings.
 */
package com.ralvalor.paint.ui.home.stylus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.R

/**
 * Exposes the item as a ColumnScope composable lambda value, so it can be passed directly as slot
 * content of that type rather than called as a function.
 */
internal object GenericStylusDialogItems {
    // Physical eraser switch: always checked, not editable, and ignores changes
    internal val physicalEraserSwitch: @Composable ColumnScope.() -> Unit = {
        StylusDialogSwitchItem(
            stringResource(R.string.stylus_generic_physical_eraser),
            stringResource(R.string.stylus_generic_physical_eraser_desc),
            true,
            false,
            { },
        )
    }
}
