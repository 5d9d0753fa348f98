/*
 * Renders one cell of the pattern grid: it takes the file at the given index, shows its thumbnail
 * and turns a tap and a long press into actions on state shared with the caller. A tap builds a
 * load action from PatternLoadTrigger with the shared busy, failed, files and selected states. A
 * long press only records the file in fileToDelete and leaves confirmation to whatever watches
 * that state.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralvalor.paint.core.FillPattern

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Renders one pattern thumbnail cell, wiring load/delete actions to state. */
internal class PatternItemContent(
    private val items: List<File>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val files: MutableState<List<File>>,
    private val selected: MutableState<FillPattern?>,
    private val fileToDelete: MutableState<File?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val file = items[index]
        PatternThumbnail(
            file = file,
            enabled = !busy.value,
            onClick = remember(coroutineScope, context, file) {
                // The cached action is rebuilt only when the scope, context or file changes. The
                // state holders are not keys, so it keeps the holders it was first built with.
                loadPatternAction(
                    context, file, coroutineScope, busy, failed, files, selected,
                )
            },
            onLongClick = remember(file) { deletePatternAction(file, fileToDelete) },
        )
    }
}

/** A cell's tap: loads [file] into the scale dialog (PatternLoadTrigger). */
internal fun loadPatternAction(
    context: Context,
    file: File,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    files: MutableState<List<File>>,
    selected: MutableState<FillPattern?>,
): () -> Unit = PatternLoadTrigger(context, file, scope, busy, failed, files, selected)

/** A cell's long press: asks to delete [file]. */
internal fun deletePatternAction(file: File, fileToDelete: MutableState<File?>): () -> Unit = { fileToDelete.value = file }
