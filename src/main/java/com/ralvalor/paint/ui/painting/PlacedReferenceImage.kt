/*
 * Pairs a reference bitmap with the rectangle where it is placed.
 */
package com.ralvalor.paint.ui.painting

import android.graphics.Bitmap

import androidx.compose.ui.geometry.Rect

internal data class PlacedReferenceImage(
    val bitmap: Bitmap,
    val bounds: Rect,
)
