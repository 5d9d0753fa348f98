package com.ralvalor.paint.core

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Stand-in until the brush branch's PaintViewModelBrushes.kt (which has the full loadBrushPresets)
// is merged: drop this file then.
/** Lists the .kpp presets of the preset folder (paintoppresets), by name, into [PaintViewModel.brushPresets]. */
fun PaintViewModel.loadBrushPresets() {
    viewModelScope.launch {
        brushPresets = withContext(Dispatchers.IO) {
            val dir = File(appContext.filesDir, "paintoppresets")
            dir.listFiles { f -> f.name.endsWith(".kpp", true) }.orEmpty().sortedBy { it.name.lowercase() }
                .mapIndexed { i, f -> BrushPresetInfo(i, f.name.substringBeforeLast('.'), f.readBytes()) }
        }
    }
}
