package com.ralvalor.paint.core

/** フォント一覧の一項目: ID、表示名、フォントファイルのパス（任意）、カスタムかどうか。 */
data class FontItem(
    val id: String,
    val displayName: String,
    val filePath: String? = null,
    val isCustom: Boolean = false
)
