/*
 * Handles a tap on a template card. In batch mode it toggles the template's id in a shared
 * selection set. Otherwise it creates a project from the template on a coroutine and loads it,
 * showing a toast if creation fails.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.TemplateManager
import com.ralvalor.paint.core.loadProject
import com.ralvalor.paint.model.CanvasTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isSelected is captured when the action is built, so the toggle relies on it matching the set's
 * current contents.
 */
class TemplateStudioTapAction(
    private val isSelected: Boolean,
    private val template: CanvasTemplate,
    private val coroutineScope: CoroutineScope,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val context: Context,
    private val vm: PaintViewModel,
) : (() -> Unit) {
    override fun invoke() {
        // In batch mode a tap toggles selection; otherwise it opens a new project from the template.
        if (isBatchMode.value) {
            // Set minus and plus return new sets, so the assignment notifies observers; for
            // example, {a, b} with b selected becomes {a}.
            selectedIds.value = if (isSelected) selectedIds.value - template.id else selectedIds.value + template.id
        } else {
            coroutineScope.launch {
                val project = TemplateManager.createProjectFromTemplate(context, vm, template)
                // A null project means creation failed, so nothing is loaded.
                if (project != null) {
                    loadProject(vm, project)
                } else {
                    Toast.makeText(context, context.getString(R.string.template_save_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
