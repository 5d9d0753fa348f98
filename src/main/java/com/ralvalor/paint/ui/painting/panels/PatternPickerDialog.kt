/*
 * Shows a dialog for choosing a fill pattern from image files returned by PatternLibrary.list. The
 * user can import a new image through the system content picker, delete a file after a long-press
 * confirmation, or pick a file and then choose scale and inversion in PatternScaleDialog before
 * the pattern is applied. Five remembered state holders (files, busy, failed, pending, selected)
 * are shared by the dialog and the helper calls it makes. busy starts true and is cleared only
 * once the first listing finishes, so the import, cancel and grid actions wait for that load.
 */
package com.ralvalor.paint.ui.painting.panels

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ralvalor.paint.R
import com.ralvalor.paint.core.FillPattern
import com.ralvalor.paint.core.PatternLibrary
import com.ralvalor.paint.ui.theme.morandi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts all dialog state. selected and pending each switch the UI into a follow-up dialog.
 * onSelect and onDismiss are handed to PatternApplier. onUseColor, when given, adds an extra
 * button.
 */
@Composable
fun PatternPickerDialog(
    onSelect: (FillPattern) -> Unit,
    onDismiss: () -> Unit,
    onUseColor: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf(emptyList<File>()) }
    val busy = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<File?>(null) }
    val selected = remember { mutableStateOf<FillPattern?>(null) }
    // Runs once for as long as this composable stays in the composition. The listing runs on the
    // IO dispatcher, and the result is written back before busy is cleared.
    LaunchedEffect(Unit) {
        files.value = withContext(Dispatchers.IO) { PatternLibrary.list(context) }
        busy.value = false
    }

    // Binds the shared state into loadPattern so each caller only supplies the block that produces
    // the FillPattern.
    fun load(block: () -> FillPattern) = loadPattern(scope, busy, failed, context, files, selected, block)

    // The callback is remembered with scope and context as keys, so a new lambda is built only
    // when one of them changes. GetContent hands back a null Uri when the user leaves the picker
    // without choosing, and that case is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), remember(scope, context) {
        { uri: Uri? ->
            if (uri != null) {
                load { PatternLibrary.import(context, uri) }
            }
        }
    })

    // Both buttons clear pending before doing anything else, so the confirmation closes at once.
    // Confirm then launches the delete-and-reload call for that file on the composition scope.
    pending.value?.let { file ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = { TextButton(onClick = { pending.value = null; scope.launch { PatternDeleteAndReload(file, context, files)() } }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.pattern_delete_title)) },
            text = { Text(stringResource(R.string.pattern_delete_body)) },
            shape = MaterialTheme.shapes.large,
            containerColor = morandi.panel
        )
    }

    // The let returns the Unit result of PatternScaleDialog, which is non-null, so the elvis
    // branch draws the grid dialog only while selected is null. The scale dialog and the grid are
    // therefore never shown together.
    selected.value?.let { pattern ->
        PatternScaleDialog(
            pattern, busy.value, failed.value, {
                // Dismissing the scale dialog returns to the grid and drops any earlier error.
                selected.value = null
                failed.value = false
            }
        ) { scale: Float, inverted: Boolean ->
            busy.value = true
            failed.value = false
            scope.launch { PatternApplier(onSelect, onDismiss, pattern, scale, inverted, failed, busy)() }
        }
    } ?: Dialog(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Surface(
            shape = MaterialTheme.shapes.large, color = morandi.panel
        ) {
            Column(
                Modifier
                    .widthIn(max = 480.dp)
                    .padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    stringResource(R.string.pattern_title), color = morandi.text, style =
                        MaterialTheme.typography.titleLarge
                )
                Text(
                    stringResource(R.string.pattern_hint), color = morandi.subText
                )
                Button(
                    onClick = { pick.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy.value, colors =
                        ButtonDefaults.buttonColors(
                            containerColor = morandi.accent, contentColor = morandi.onAccent
                        )
                ) {
                    Text(
                        stringResource(R.string.pattern_import)
                    )
                }
                if (busy.value) LinearProgressIndicator(
                    Modifier.fillMaxWidth(), color = morandi.accent
                )
                if (failed.value) Text(
                    stringResource(R.string.pattern_import_failed), color = morandi.text
                )
                // Checking busy keeps the empty message from flashing during the first load. At
                // that point files is still its initial empty list and busy is still true, so the
                // grid branch is taken instead.
                if (files.value.isEmpty() && !busy.value) Text(
                    stringResource(R.string.pattern_empty), Modifier.padding(vertical = 24.dp), color = morandi.subText
                )
                else LazyVerticalGrid(
                    columns = GridCells.Adaptive(88.dp), modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Takes one snapshot, so the item count, the key lambda and the index all read
                    // the same list even if files is replaced.
                    val shown = files.value
                    // Keys by absolute path, so a thumbnail keeps its state when other files are
                    // added or removed.
                    items(shown.size, key = { shown[it].absolutePath }) {
                        // The returned content is invoked with the grid item scope and the item
                        // index.
                        PatternItemContent(shown, scope, context, busy, failed, files, selected, pending)(this, it)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Runs the caller's colour action first and then closes this dialog.
                    onUseColor?.let { TextButton({ it(); onDismiss() }, enabled = !busy.value) { Text(stringResource(R.string.pattern_use_color)) } }
                    TextButton(onDismiss, enabled = !busy.value) { Text(stringResource(R.string.cancel)) }
                }
            }
        }
    }
}



/**
 * Renders one file as a clickable tile: a square preview box over its truncated name.
 */
@Composable
internal fun PatternThumbnail(file: File, enabled: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Decodes on the IO dispatcher and restarts whenever the path changes. The initial null leaves
    // the square box empty until thumbnailImage returns.
    val image = produceState<ImageBitmap?>(null, file.absolutePath) {
        value = withContext(Dispatchers.IO) { thumbnailImage(file) }
    }
    val haptic = LocalHapticFeedback.current
    Column(
        Modifier
            .combinedClickable(
                enabled = enabled,
                onClick = onClick,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLongClick()
                }
            )
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(morandi.panelHi), contentAlignment = Alignment.Center
        ) {
            image.value?.let {
                Image(
                    it, contentDescription = null, modifier = Modifier.fillMaxSize()
                )
            }
        }
        // Cuts the name to 24 characters, then ellipsizes if it still overflows one line. For
        // example, a 32-character name keeps only its first 24 characters.
        Text(
            file.nameWithoutExtension.take(24),
            Modifier.padding(top = 4.dp),
            color = morandi.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
