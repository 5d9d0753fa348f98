/*
 * Imports an external template file into the category selected in the template tab and reports the
 * outcome with a short toast. On success it reloads the category and template state through
 * templateStudioSectionRefreshData so the new entry appears.
 */
package com.ralvalor.paint.ui.create

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralvalor.paint.R
import com.ralvalor.paint.core.TemplateManager
import com.ralvalor.paint.model.CanvasTemplate

/**
 * 模板导入处理。
 *
 * 从外部 Uri 导入模板文件。导入成功后自动刷新分类和模板列表。
 */
internal suspend fun importTemplateFromUri(
    context: Context,
    uri: Uri,
    selectedCategory: MutableState<String>,
    categories: MutableState<List<String>>,
    templates: MutableState<List<CanvasTemplate>>
) {
    // 映射模板 Tab 的"全部" → 默认分类"未分类"
    val targetCategory = if (selectedCategory.value == "全部") {
        "未分类"
    } else {
        selectedCategory.value
    }

    // A null result counts as failure, and the lists are then left unchanged.
    val imported = TemplateManager.importExternalTemplate(context, uri, targetCategory)
    if (imported != null) {
        Toast.makeText(
            context,
            context.resources.getString(R.string.template_import_success, imported.name),
            Toast.LENGTH_SHORT
        ).show()
        templateStudioSectionRefreshData(context, categories, templates)
    } else {
        Toast.makeText(
            context,
            context.resources.getString(R.string.template_import_failed),
            Toast.LENGTH_SHORT
        ).show()
    }
}
