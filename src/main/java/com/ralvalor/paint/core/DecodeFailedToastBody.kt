/*
 * Shows a short toast with the localized decode-failed message, resolving the string through the
 * view model.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.widget.Toast
import com.ralvalor.paint.R

internal class DecodeFailedToastBody(
    private val context: Context,
    private val model: PaintViewModel,
) {
    fun invoke() {
        Toast.makeText(context, model.getString(R.string.toast_project_decode_image_failed), Toast.LENGTH_SHORT).show()
    }
}
