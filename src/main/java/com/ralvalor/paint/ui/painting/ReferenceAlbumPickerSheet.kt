package com.ralvalor.paint.ui.painting

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.ReferenceAlbumManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the thumbnail in the caller's context, then publishes it on the main thread.
internal suspend fun loadAlbumThumbnail(context: Context, uri: Uri, bitmap: MutableState<Bitmap?>) {
    // No dispatcher switch here, so the caller's dispatcher does the thumbnail loading.
    val bmp = ReferenceAlbumManager.loadThumbnail(context.contentResolver, uri)
    // The state is written on the main thread so the UI sees the change there.
    withContext(Dispatchers.Main) { bitmap.value = bmp }
}
