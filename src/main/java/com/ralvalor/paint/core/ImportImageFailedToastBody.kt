/*
 * Toasts an image-import failure, putting the exception's localized message into the format
 * string.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.widget.Toast
import com.ralvalor.paint.R

internal class ImportImageFailedToastBody(
    private val context: Context,
    private val model: PaintViewModel,
    private val e: Exception,
) {
    fun invoke() {
        Toast.makeText(
            context,
            model.getString(
                R.string.toast_project_import_image_failed,
                e.localizedMessage.orEmpty(),
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
