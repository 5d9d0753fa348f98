/*
 * A click action for an album tile: it unpicks the photo if it is picked, otherwise appends its
 * URI while fewer than 50 are picked; at 50 it shows a short toast instead.
 */
package com.ralvalor.paint.ui.painting

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ralvalor.paint.R
import com.ralvalor.paint.core.AlbumPhoto

internal class ToggleAlbumPhotoSelection(
    private val isSelected: Boolean,
    private val selectedUris: SnapshotStateList<Uri>,
    private val photo: AlbumPhoto,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // isSelected is fixed when the action is built and is not read again from selectedUris
        // when the action runs.
        if (isSelected) selectedUris.remove(photo.uri)
        else if (selectedUris.size < 50) selectedUris.add(photo.uri)
        else Toast.makeText(context, context.getString(R.string.reference_album_max_hint), Toast.LENGTH_SHORT).show()
    }
}
