/*
 * Deletes a pattern file on the IO dispatcher and then re-reads the pattern list into the shared
 * files state.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.PatternLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PatternDeleteAndReload(
    private val toDel: File,
    private val ctx: Context,
    private val files: MutableState<List<File>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.IO) { PatternLibrary.delete(toDel) }
        // Runs only after the delete returns; if the delete throws, the list is not reloaded.
        files.value = withContext(Dispatchers.IO) { PatternLibrary.list(ctx) }
    }
}
