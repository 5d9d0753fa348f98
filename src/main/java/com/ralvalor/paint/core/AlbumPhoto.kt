/*
 * Immutable record of one photo: numeric id, content Uri, date added and display name.
 */
package com.ralvalor.paint.core

import android.net.Uri

data class AlbumPhoto(
    val id: Long,
    val uri: Uri,
    val dateAdded: Long,
    val displayName: String
)
