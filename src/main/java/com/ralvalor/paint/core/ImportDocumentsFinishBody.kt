/*
 * Finishes a document import batch: it clears the blocking loader, refreshes the project list,
 * then toasts the outcome. The counters are Ref holders, so values written elsewhere are read when
 * this runs.
 */
package com.ralvalor.paint.core

import android.content.Context
import android.widget.Toast
import com.ralvalor.paint.R
import kotlin.jvm.internal.Ref

internal class ImportDocumentsFinishBody(
    private val model: PaintViewModel,
    private val successCount: Ref.IntRef,
    private val lastImportedName: Ref.ObjectRef<String>,
    private val context: Context,
) {
    fun invoke() {
        model.blockingLoading = false
        refreshProjects(model)
        if (successCount.element > 0) {
            val message =
                if (successCount.element == 1) {
                    model.getString(R.string.toast_project_import_single_success, lastImportedName.element)
                } else {
                    model.getString(R.string.toast_project_import_multiple_success, successCount.element)
                }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            // Zero successes, including an empty batch, report the unsupported-format message.
            Toast.makeText(context, model.getString(R.string.toast_project_import_unsupported), Toast.LENGTH_SHORT).show()
        }
    }
}
