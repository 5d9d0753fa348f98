/*
 * Click callback that starts loading one pattern file through loadPattern. It passes along the
 * scope and the shared busy, failed, file-list and selection state.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.FillPattern
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PatternLoadTrigger(
    private val ctx: Context,
    private val file: File,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val files: MutableState<List<File>>,
    private val selected: MutableState<FillPattern?>,
) : () -> Unit {
    override fun invoke() {
        loadPattern(
            scope = scope,
            busy = busy,
            failed = failed,
            ctx = ctx,
            files = files,
            selected = selected,
            load = PatternLoadAction(ctx, file),
        )
    }
}
