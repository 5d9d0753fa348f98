package com.ralvalor.paint.ui.painting.panels

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.ralvalor.paint.core.PatternLibrary

import java.io.File

/**
 * Returns the thumbnail for [file] as a Compose [ImageBitmap], or null if
 * there is none or reading it throws.
 */
internal fun thumbnailImage(file: File): ImageBitmap? =
    runCatching { PatternLibrary.thumbnail(file)?.asImageBitmap() }.getOrNull()
