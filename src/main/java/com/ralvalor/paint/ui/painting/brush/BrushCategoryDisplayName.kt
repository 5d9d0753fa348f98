package com.ralvalor.paint.ui.painting.brush

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.R

/**
 * The label of brush category [category]: the built-in categories the app names itself (the
 * eraser and smudge tools' own, sketch, paint) in the UI language; any other, such as a user's
 * group, as it is named.
 */
@Composable
internal fun brushCategoryDisplayName(category: String): String = when (category) {
    "橡皮擦" -> stringResource(R.string.brush_cat_eraser)
    "混合" -> stringResource(R.string.brush_cat_blender)
    "草图" -> stringResource(R.string.brush_cat_sketch)
    "绘画" -> stringResource(R.string.brush_cat_paint)
    else -> category
}
