/*
 * Deferred load that reads a FillPattern from the captured file through PatternLibrary only when
 * invoked, on the calling thread.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import com.ralvalor.paint.core.FillPattern
import com.ralvalor.paint.core.PatternLibrary
import java.io.File

internal class PatternLoadAction(
    private val ctx: Context,
    private val file: File,
) : () -> FillPattern {
    override fun invoke(): FillPattern = PatternLibrary.load(ctx, file)
}
