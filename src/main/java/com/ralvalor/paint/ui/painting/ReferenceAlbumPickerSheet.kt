/*
 * Shows a dialog in which the device's photos load off the main thread into a grid and the user
 * picks some of them; Confirm passes the picked URIs to the view model. Two pieces of state are
 * remembered here and shared: the loaded photo list, and a snapshot list of picked URIs. The grid
 * item content reads and changes the picked list, and the strip of picked images above the grid
 * does too. The order of that list is the order the photos were picked. loadAlbumThumbnail loads
 * on the caller's dispatcher and then writes the result to a state holder on the main thread.
 */
package com.ralvalor.paint.ui.painting

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.AlbumPhoto
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.ReferenceAlbumManager
import com.ralvalor.paint.core.importReferenceImages
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.theme.morandi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the thumbnail in the caller's context, then publishes it on the main thread.
internal suspend fun loadAlbumThumbnail(context: Context, uri: Uri, bitmap: MutableState<Bitmap?>) {
    val bmp = ReferenceAlbumManager.loadThumbnail(context.contentResolver, uri)
    // The state write is switched to Dispatchers.Main so that Compose sees the thumbnail change on
    // the UI thread, even though the decode ran elsewhere.
    withContext(Dispatchers.Main) { bitmap.value = bmp }
}

/**
 * The reference album: the device's images in a grid, newest first, and the picked ones in a strip
 * above it in the order picked; Confirm adds them to the project's reference images.
 */
@Composable
internal fun ReferenceAlbumPickerSheet(vm: PaintViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The photo list starts empty, so the grid shows no items until the load in LaunchedEffect
    // finishes.
    val photos = remember { mutableStateOf<List<AlbumPhoto>>(emptyList()) }
    // A snapshot list makes the strip, the grid items and the Confirm button's enabled state
    // recompose on each add or remove.
    val selectedUris = remember { mutableStateListOf<Uri>() }
    // Keyed on Unit, the query runs once each time the sheet enters composition; the resolver call
    // runs on IO and the result is assigned back on the effect's coroutine.
    LaunchedEffect(Unit) { photos.value = withContext(Dispatchers.IO) { ReferenceAlbumManager.loadPhotos(context.contentResolver) } }
    // Turning off the platform default width lets widthIn(max = 520.dp) with fillMaxWidth set the
    // dialog's width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(morandi.panel).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The picked strip takes no space until at least one photo is picked.
            if (selectedUris.isNotEmpty()) ReferenceAlbumPickerSheetRow(selectedUris, vm)
            val list = photos.value
            // The item content is rebuilt from the current list and selection on each
            // recomposition, so each cell sees the latest state.
            val itemContent = ReferenceAlbumPickerItemContent(list, selectedUris, context)
            LazyVerticalGrid(
                GridCells.Adaptive(96.dp), Modifier.fillMaxWidth().heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by photo id keeps each cell's remembered state with its photo if the list
                // changes, rather than with its position.
                items(list.size, key = { list[it].id }) { itemContent(this, it) }
            }
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReTextButton(stringResource(R.string.common_cancel), onDismiss, color = morandi.subText)
                ReTextButton(stringResource(R.string.common_confirm), {
                    // toList copies the picked URIs into a plain list before the dialog closes.
                    vm.importReferenceImages(selectedUris.toList())
                    onDismiss()
                }, enabled = selectedUris.isNotEmpty(), color = morandi.accent)
            }
        }
    }
}
