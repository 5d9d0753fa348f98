package com.ralvalor.paint.ui.painting.brush

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a pattern at thumbnail size 192. */
internal fun loadPatternThumb(context: Context, filename: String) =
    BrushPatternDecoder.loadPattern(context, filename, 192)

/** A pattern's thumbnail, decoded off the main thread; nothing until then or when it can't be read. */
@Composable
internal fun PatternThumb(filename: String, contentDescription: String?) {
    val context = LocalContext.current
    val bmp by produceState<Bitmap?>(null, filename) { value = withContext(Dispatchers.IO) { loadPatternThumb(context, filename) } }
    bmp?.let { Image(it.asImageBitmap(), contentDescription, Modifier.fillMaxSize().padding(2.dp)) }
}
