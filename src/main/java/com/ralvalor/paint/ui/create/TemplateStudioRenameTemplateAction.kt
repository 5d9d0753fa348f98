/*
 * Click callback that stores its template in nullable state as the template chosen for renaming;
 * later taps overwrite it.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.runtime.MutableState
import com.ralvalor.paint.model.CanvasTemplate

class TemplateStudioRenameTemplateAction(
    private val template: CanvasTemplate,
    private val templateToRename: MutableState<CanvasTemplate?>,
) : (() -> Unit) {
    override fun invoke() {
        templateToRename.value = template
    }
}
