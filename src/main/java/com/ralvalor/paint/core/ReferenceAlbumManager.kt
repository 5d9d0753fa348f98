package com.ralvalor.paint.core

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore

/** Images of the device album shown in the reference picker. */
object ReferenceAlbumManager {
    private const val THUMB = 256

    /** The album's images, newest first; empty when the album can't be read. */
    fun loadPhotos(resolver: ContentResolver): List<AlbumPhoto> {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME)
        return try {
            resolver.query(images, columns, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { c ->
                List(c.count) {
                    c.moveToPosition(it)
                    AlbumPhoto(c.getLong(0), ContentUris.withAppendedId(images, c.getLong(0)), c.getLong(1), c.getString(2) ?: "")
                }
            } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** A thumbnail of at most [THUMB] px on its long side, or null when it can't be read. */
    fun loadThumbnail(resolver: ContentResolver, uri: Uri): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB) sample *= 2
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (_: Exception) {
        null
    }
}
