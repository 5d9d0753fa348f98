/*
 * Shares a template's backing file, which it locates from the template's file path, through
 * shareTemplateFile.
 */
package com.ralvalor.paint.ui.create

import android.content.Context

import com.ralvalor.paint.model.CanvasTemplate

import java.io.File

internal class ShareTemplateAction(
    private val template: CanvasTemplate,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val file = File(template.filePath)
        // A missing file makes the tap do nothing, and no error is shown.
        if (file.exists()) {
            shareTemplateFile(context, file)
        }
    }
}
