/*
 * Suspending callback that walks every brush preset in the view model and hands each preset's name
 * and thumbnail bytes to the shared thumbnail cache.
 */
package com.ralvalor.paint.ui.painting.brush

import com.ralvalor.paint.core.BrushThumbCache
import com.ralvalor.paint.core.PaintViewModel
import kotlinx.coroutines.CoroutineScope

/** Preload all preset thumbnails into the thumbnail cache */
internal class BrushPresetPreloader(private val vm: PaintViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (info in vm.brushPresets) {
            BrushThumbCache.preload(info.name, info.thumbBytes)
        }
    }
}
