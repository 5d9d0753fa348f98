/*
 * Saves the current canvas as a template using the trimmed name and description held in dialog
 * state.
 */
package com.ralvalor.paint.ui.painting

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.TemplateManager

/** 将当前画布另存为模板；成功时回调，失败时提示 */
internal suspend fun saveAsTemplate(
    context: Context,
    model: PaintViewModel,
    category: String,
    onSuccess: () -> Unit,
    templateName: MutableState<String>,
    description: MutableState<String>,
    isSaving: MutableState<Boolean>,
) {
    val name = templateName.value.trim()
    val desc = description.value.trim()
    val result = TemplateManager.saveCurrentAsTemplate(context, model, name, category, desc)
    // The saving flag is cleared before branching, so the dialog leaves its saving state on both
    // outcomes.
    isSaving.value = false
    // A null result from TemplateManager counts as failure and shows a toast instead of calling
    // onSuccess.
    if (result != null) {
        onSuccess()
    } else {
        Toast.makeText(context,
            context.resources.getString(R.string.template_save_failed),
            Toast.LENGTH_SHORT).show()
    }
}
