/*
 * Describes one shortcut: its ID, category, display name and default key binding.
 */
package com.ralvalor.paint.core

data class ShortcutDefinition(
    val id: String,
    val category: ShortcutCategory,
    val name: String,
    val defaultKey: String,
    val nameRes: Int? = null, // 字符串资源 ID
)
