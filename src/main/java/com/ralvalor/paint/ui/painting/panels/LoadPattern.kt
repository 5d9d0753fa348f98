package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.FillPattern
import com.ralvalor.paint.core.PatternLibrary
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [block] to read a [FillPattern] and returns its result. */
internal fun loadPattern(block: () -> FillPattern): FillPattern = block()

/**
 * The pattern picker's load: runs [load] off the main thread, reads the file list again (so an
 * imported file shows up in the grid) and opens the scale dialog with the pattern.
 */
internal fun loadPattern(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    ctx: Context,
    files: MutableState<List<File>>,
    selected: MutableState<FillPattern?>,
    load: () -> FillPattern,
) {
    busy.value = true
    failed.value = false
    scope.launch {
        // Cancellation is rethrown so that leaving the composition is not shown as a load
        // failure. The finally block clears busy on every path.
        try {
            val pattern = withContext(Dispatchers.IO) { loadPattern(load) }
            files.value = withContext(Dispatchers.IO) { PatternLibrary.list(ctx) }
            selected.value = pattern
        } catch (e: CancellationException) { throw e } catch (e: Exception) { failed.value = true } finally { busy.value = false }
    }
}
