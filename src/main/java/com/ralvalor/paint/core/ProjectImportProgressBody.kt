/*
 * Updates the blocking loader text with a one-based progress counter, e.g. index 0 of 3 URIs shows
 * (1/3).
 */
package com.ralvalor.paint.core

import android.net.Uri
import com.ralvalor.paint.R

internal class ProjectImportProgressBody(
    private val model: PaintViewModel,
    private val index: Int,
    private val uris: List<Uri>,
) {
    fun invoke() {
        model.blockingLoadingMessage =
            model.getString(R.string.project_importing_progress) + " (${index + 1}/${uris.size})"
    }
}
