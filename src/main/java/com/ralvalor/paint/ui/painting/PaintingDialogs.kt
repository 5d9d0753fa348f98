/*
 * Holds four alert dialogs that share the panelHi container, a 15 sp title and 13 sp body text.
 * Only the toolbar warning changes state itself, by writing its dismissed flag to the view model.
 * The other three just call back, and their callers decide what Save, Discard, Confirm or Close
 * do. In each one a tap outside the dialog runs the same callback as cancel or close.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.updateToolbarSqueezedWarningDismissed
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

// The painting page's own dialogs, shown by PaintingGlobalDialogs.

/** Asks, on leaving the page with unsaved changes, whether to save them. */
@Composable
fun ExitSaveDialog(vm: PaintViewModel, onDiscard: () -> Unit, onSave: () -> Unit, onDismiss: () -> Unit) {
    // Save is the primary confirm button, while Discard, in the error colour, and Cancel share the
    // dismiss slot. The message names the document from vm.docName.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReTextButton(stringResource(R.string.common_save), onClick = onSave, primary = true) },
        dismissButton = {
            ReTextButton(stringResource(R.string.exit_save_discard), onClick = onDiscard, color = morandi.error)
            ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText)
        },
        title = { Text(stringResource(R.string.exit_save_title), color = morandi.text, fontSize = 15.sp) },
        text = { Text(stringResource(R.string.exit_save_message, vm.docName), color = morandi.subText, fontSize = 13.sp) },
        containerColor = morandi.panelHi,
    )
}

/** Confirms leaving without saving. */
@Composable
fun DiscardConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The confirm button is drawn in the error colour; cancel and a tap outside both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReTextButton(stringResource(R.string.common_confirm), onClick = onConfirm, color = morandi.error) },
        dismissButton = { ReTextButton(stringResource(R.string.common_cancel), onClick = onDismiss, color = morandi.subText) },
        title = { Text(stringResource(R.string.discard_confirm_title), color = morandi.text, fontSize = 15.sp) },
        text = { Text(stringResource(R.string.discard_confirm_message), color = morandi.subText, fontSize = 13.sp) },
        containerColor = morandi.panelHi,
    )
}

/** Tells that the device is running out of storage. */
@Composable
fun LowStorageDialog(message: String, onDismiss: () -> Unit) {
    // The message text comes from the caller; a single close button and a tap outside both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReTextButton(stringResource(R.string.common_close), onClick = onDismiss, color = morandi.accent) },
        title = { Text(stringResource(R.string.low_storage_title), color = morandi.text, fontSize = 15.sp) },
        text = { Text(message, color = morandi.subText, fontSize = 13.sp) },
        containerColor = morandi.panelHi,
    )
}

/**
 * Tells that the pinned tools don't fit on the tool rail. "Don't show again" keeps the warning
 * away for good; either button closes it.
 */
@Composable
fun ToolbarSqueezedDialog(vm: PaintViewModel, onDismiss: () -> Unit) {
    // Only "Don't show again" writes the dismissed flag, and it writes it before closing; confirm
    // and a tap outside only close, so the warning can be shown again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReTextButton(stringResource(R.string.common_confirm), onClick = onDismiss, color = morandi.accent) },
        dismissButton = {
            ReTextButton(stringResource(R.string.toolbar_squeezed_dont_show), color = morandi.subText, onClick = {
                vm.updateToolbarSqueezedWarningDismissed(true)
                onDismiss()
            })
        },
        title = { Text(stringResource(R.string.toolbar_squeezed_title), color = morandi.text, fontSize = 15.sp) },
        text = { Text(stringResource(R.string.toolbar_squeezed_message), color = morandi.subText, fontSize = 13.sp) },
        containerColor = morandi.panelHi,
    )
}
