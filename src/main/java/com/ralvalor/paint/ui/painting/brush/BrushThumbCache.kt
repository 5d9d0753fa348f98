package com.ralvalor.paint.ui.painting.brush

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralvalor.paint.core.BrushThumbCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a preset thumbnail, returning the in-memory cached bitmap right away
 * when one is available.
 */
@Composable
internal fun rememberPresetThumb(name: String, bytes: ByteArray?): Bitmap? {
    // A cache hit returns before any state or effect is created.
    val fast = BrushThumbCache.getFast(name)
    if (fast != null) return fast
    val loaded = remember(name) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(name, bytes) {
        // Keyed also on bytes, but a bitmap already decoded for this name is kept.
        if (loaded.value != null) return@LaunchedEffect
        if (bytes == null || bytes.isEmpty()) return@LaunchedEffect
        // Decoding is expensive; keep it off the main thread.
        loaded.value = withContext(Dispatchers.IO) { BrushThumbCache.get(name, bytes) }
    }
    // Null until decoding finishes; setting the state then recomposes the caller.
    return loaded.value
}
