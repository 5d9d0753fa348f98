/*
 * Suspending action that scales a fill pattern by a percentage on the IO dispatcher, passes the
 * result to onSelect and then closes the panel. Any other exception sets the failed flag instead
 * of selecting and closing.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.core.FillPattern
import com.ralvalor.paint.core.PatternLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PatternApplier(
    private val onSelect: (FillPattern) -> Unit,
    private val onClose: () -> Unit,
    private val src: FillPattern,
    private val percent: Float,
    private val smooth: Boolean,
    private val failed: MutableState<Boolean>,
    private val applying: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            val resized =
                withContext(Dispatchers.IO) {
                    PatternLibrary.scaled(src, percent, smooth)
                }
            onSelect(resized)
            onClose()
        } catch (cancel: CancellationException) {
            // Rethrown so that cancelling the coroutine is not caught by the generic handler below
            // and reported as a failure.
            throw cancel
        } catch (e: Exception) {
            failed.value = true
        } finally {
            // Runs on success, failure and cancellation alike, so the applying flag is cleared on
            // every exit.
            applying.value = false
        }
    }
}
