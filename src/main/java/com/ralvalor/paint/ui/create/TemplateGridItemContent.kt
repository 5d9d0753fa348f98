/*
 * Renders one card of a lazy template grid. It looks up the template at the index, derives its
 * selection from the shared set of selected ids, and passes TemplateCardItem one callback object
 * per action. Rename, move and delete only write the template into their shared states, and share
 * works on the file directly. The tap action also gets the batch-mode and selection states, the
 * view model and the coroutine scope.
 */
package com.ralvalor.paint.ui.create

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CanvasTemplate

import kotlinx.coroutines.CoroutineScope

class TemplateGridItemContent(
    private val items: List<CanvasTemplate>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val vm: PaintViewModel,
    private val selectedIdsState: MutableState<Set<String>>,
    private val isBatchModeState: MutableState<Boolean>,
    private val templateToRenameState: MutableState<CanvasTemplate?>,
    private val templateToMoveState: MutableState<CanvasTemplate?>,
    private val templateToDeleteState: MutableState<CanvasTemplate?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val template = items[index]
        // This is computed once per composition and passed both to the card and to the tap action,
        // so the tap acts on the selection as it stood when the card was composed.
        val isSelected = getSelectedIds(selectedIdsState).contains(template.id)
        TemplateCardItem(
            template = template,
            isBatchMode = getBatchMode(isBatchModeState),
            isSelected = isSelected,
            onClick = TemplateStudioTapAction(
                isSelected = isSelected,
                template = template,
                coroutineScope = coroutineScope,
                isBatchMode = isBatchModeState,
                selectedIds = selectedIdsState,
                context = context,
                vm = vm
            ),
            onRename = TemplateStudioRenameTemplateAction(template, templateToRenameState),
            onMove = MoveTemplateAction(template, templateToMoveState),
            onShare = ShareTemplateAction(template, context),
            onDelete = DeleteTemplateAction(template, templateToDeleteState)
        )
    }
}
