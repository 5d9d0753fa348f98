/*
 * A click callback that records its template in the shared delete state, leaving confirmation and
 * removal to whatever reads that state.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.model.CanvasTemplate

internal class DeleteTemplateAction(
    private val template: CanvasTemplate,
    private val templateToDeleteState: MutableState<CanvasTemplate?>
) : () -> Unit {
    override fun invoke() {
        setTemplateToDelete(templateToDeleteState, template)
    }
}
