/*
 * Returns the thumbnail that ThumbnailCache gives for path and lastModified.
 */
package com.ralvalor.paint.ui.home

import android.graphics.Bitmap

suspend fun loadThumbnail(path: String, lastModified: Long): Bitmap? =
    ThumbnailCache.get(path, lastModified)
