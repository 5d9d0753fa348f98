/*
 * A callback that puts its template into the shared move state for whatever observes that state to
 * act on.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.model.CanvasTemplate

internal class MoveTemplateAction(
    private val template: CanvasTemplate,
    private val templateToMoveState: MutableState<CanvasTemplate?>
) : () -> Unit {
    override fun invoke() {
        setTemplateToMove(templateToMoveState, template)
    }
}
