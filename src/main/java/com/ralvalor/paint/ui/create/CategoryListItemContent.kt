/*
 * Renders one row of a lazy category list. For the category at the given index, it reads the
 * current selection and template list from the shared Compose states and counts the templates
 * filed under that category. It then hands CategoryTagItem click, rename and delete callbacks,
 * each an action object bound to this category and one state.
 */
package com.ralvalor.paint.ui.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvalor.paint.model.CanvasTemplate

class CategoryListItemContent(
    private val items: List<String>,
    private val selectedCategoryState: MutableState<String>,
    private val templatesState: MutableState<List<CanvasTemplate>>,
    private val categoryToRenameState: MutableState<String?>,
    private val categoryToDeleteState: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index:
      Int
  ) {
    val category = items[index]
    val isSelected = category ==
        getSelectedCategory(selectedCategoryState)
    // The count uses an exact string match on the category field, so a category with no templates
    // shows 0.
    val count = getTemplates(
        templatesState
    ).count { it.category == category }
    // The uncategorized bucket can be neither renamed nor deleted
    val isUncategorized =
      category == "未分类"
    CategoryTagItem(category =
      category, count =
      count, isSelected =
      isSelected, onClick =
      TemplateStudioSetCategoryAction(category, selectedCategoryState), onRename =
      if (!isUncategorized)
        TemplateStudioRenameCategoryAction(
            category, categoryToRenameState
        )
      else null, onDelete =
      if (!isUncategorized)
        TemplateStudioDeleteCategoryAction(
            category, categoryToDeleteState
        )
      else null)
  }
}
