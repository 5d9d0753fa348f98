/*
 * Sets the view model's flag that opens the squeezed-toolbar dialog when the rail is squeezed,
 * pinned tools exist and the warning is not dismissed, checked again after 300 ms.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.core.PaintViewModel

import kotlinx.coroutines.delay

internal suspend fun showSqueezedToolbarWarning(
    isSqueezed: Boolean,
    vm: PaintViewModel,
    adaptiveToolRailMaxDimension: Dp,
) {
    if (isSqueezed && !vm.toolbarSqueezedWarningDismissed && vm.pinnedTools.isNotEmpty()) {
        delay(300L)
        // The dismissed flag is read again because it can change during the delay, and the rail
        // must also be under 72 dp.
        if (adaptiveToolRailMaxDimension < 72.dp && !vm.toolbarSqueezedWarningDismissed) {
            vm.showToolbarSqueezedDialog = true
        }
    }
}
