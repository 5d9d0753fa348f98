/*
 * Pairs a brush tip's file and display names with a custom flag and a bitmap that may be null.
 */
package com.ralvalor.paint.ui.painting.brush

import android.graphics.Bitmap

data class BrushTipItem(
    val filename: String,
    val name: String,
    val isCustom: Boolean,
    val bitmap: Bitmap?
)
