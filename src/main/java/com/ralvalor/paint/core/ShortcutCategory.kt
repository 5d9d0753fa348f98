/*
 * Groups shortcuts into four categories, each pairing a string resource ID with a literal Chinese
 * title.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.R

enum class ShortcutCategory(val titleRes: Int, val title: String) {
    PAINTING(R.string.shortcut_cat_painting, "绘画"),
    TOOLS(R.string.shortcut_cat_tools, "工具"),
    FILTERS(R.string.shortcut_cat_filters, "滤镜"),
    LAYERS(R.string.shortcut_cat_layers, "图层"),
}
