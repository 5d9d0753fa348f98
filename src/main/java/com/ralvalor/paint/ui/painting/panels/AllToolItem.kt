/*
 * Item types for the expanded all-tools layer: the guide lines toggle or a regular tool.
 */
package com.ralvalor.paint.ui.painting.panels

import com.ralvalor.paint.model.Tool

/**
 * 内部展开层中的条目：网格参考线开关 / 普通工具。
 */
internal sealed interface AllToolItem {
    object GuideLines : AllToolItem
    data class Regular(val tool: Tool) : AllToolItem
}
