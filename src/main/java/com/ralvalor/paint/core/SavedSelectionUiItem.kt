package com.ralvalor.paint.core

import android.graphics.Bitmap

/**
 * Equality includes the thumbnail, so equal ids alone don't make items equal.
 */
data class SavedSelectionUiItem(
    val id: String,
    val name: String,
    /** Thumbnail; null when unavailable. */
    val thumbnail: Bitmap? = null,
)
