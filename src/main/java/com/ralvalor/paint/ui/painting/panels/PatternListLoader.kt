/*
 * Suspending loader that returns the pattern files PatternLibrary lists for the context.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import com.ralvalor.paint.core.PatternLibrary
import java.io.File

internal class PatternListLoader(
    private val ctx: Context,
) : suspend () -> List<File> {
    override suspend fun invoke(): List<File> = PatternLibrary.list(ctx)
}
