package com.ralvalor.paint.model

/** Groups of the tool list, in display order; [displayName] is literal display text. */
enum class ToolGroup(val displayName: String) {
    BRUSH("绘画"),
    EDIT("编辑"),
    SELECT("选区"),
    ASSIST("辅助"),
}
