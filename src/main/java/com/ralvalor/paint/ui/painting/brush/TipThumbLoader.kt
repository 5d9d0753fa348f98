package com.ralvalor.paint.ui.painting.brush

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.ui.theme.morandi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a brush tip at thumbnail size 192. */
internal fun loadTipThumb(context: Context, filename: String) =
    BrushTipDecoder.loadTip(context, filename, TIP_THUMB_MAX)

/** A tip's thumbnail, decoded off the main thread; the first letter of its name until then, or when it can't be read. */
@Composable
internal fun TipThumb(filename: String, name: String) {
    val context = LocalContext.current
    val bmp by produceState<Bitmap?>(null, filename) { value = withContext(Dispatchers.IO) { loadTipThumb(context, filename) } }
    bmp?.let { Image(it.asImageBitmap(), name, Modifier.fillMaxSize().padding(2.dp)) }
        ?: Text(name.take(1), color = morandi.subText, fontSize = 14.sp)
}
