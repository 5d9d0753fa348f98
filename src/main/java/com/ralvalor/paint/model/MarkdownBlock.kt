package com.ralvalor.paint.model

/** Block-level pieces of a Markdown text. */
sealed class MarkdownBlock {
    data class Header(val level: Int, val text: String) : MarkdownBlock()
    data class Paragraph(val text: String) : MarkdownBlock()
    data class ListItem(val text: String, val indent: Int, val ordered: Boolean, val number: Int?) : MarkdownBlock()
    data class BlockQuote(val text: String) : MarkdownBlock()
    data class CodeBlock(val code: String) : MarkdownBlock()
    data object HorizontalRule : MarkdownBlock()
}
