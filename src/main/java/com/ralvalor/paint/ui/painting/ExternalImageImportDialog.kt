/*
 * Shows an image received from outside as a preview dialog and, on confirm, adds it to the
 * document as a new layer. The image is decoded once per uri; when decoding fails, the failure
 * toast body runs and the dialog closes without drawing. The layer takes its name from the file
 * name.
 */
package com.ralvalor.paint.ui.painting

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.DecodeFailedToastBody
import com.ralvalor.paint.core.ImageImportHelper
import com.ralvalor.paint.core.ImportImageLayerBody
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.theme.morandi

/** An image sent to the app while a canvas is open: shown, then inserted as a new layer on confirm. */
@Composable
fun ExternalImageImportDialog(uri: Uri, vm: PaintViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the uri, so recompositions reuse the decoded bitmap and only a different uri
    // decodes again.
    val bitmap = remember(uri) { ImageImportHelper.decodeUriSafely(context, uri) }
    // Failure is handled during composition: the toast body runs, the caller is told to dismiss,
    // and nothing is drawn.
    if (bitmap == null) {
        DecodeFailedToastBody(context, vm).invoke()
        onDismiss()
        return
    }
    // The last extension is dropped, e.g. "sketch.final.png" becomes "sketch.final"; a name with
    // no dot stays whole, and no name at all gives "Image".
    val name = remember(uri) { ImageImportHelper.getFileName(context, uri)?.substringBeforeLast('.') ?: "Image" }
    // Confirm dismisses first and then inserts the layer; tapping outside or cancel only
    // dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.canvas_action_import_image)) },
        text = { Image(bitmap.asImageBitmap(), name, Modifier.heightIn(max = 240.dp)) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                ImportImageLayerBody(vm, bitmap, name).invoke()
            }) { Text(stringResource(R.string.canvas_action_import_image), color = morandi.accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel), color = morandi.text) } },
        containerColor = morandi.bg,
        titleContentColor = morandi.text,
    )
}
