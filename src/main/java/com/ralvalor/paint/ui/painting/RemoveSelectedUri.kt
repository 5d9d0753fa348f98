/*
 * A click action that removes one URI from the shared picked list; if the URI is absent, the list
 * stays as it is.
 */
package com.ralvalor.paint.ui.painting

import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateList

private class RemoveSelectedUri(
    private val selectedUris: SnapshotStateList<Uri>,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        selectedUris.remove(uri)
    }
}
