package com.ralvalor.paint.model

/** A small Markdown reader: headers, lists, quotes, fenced code, rules, paragraphs and inline styles. */
object MarkdownParser {
    private val header = Regex("^(#{1,6})\\s+(.*)$")
    private val bullet = Regex("^(\\s*)[-*+]\\s+(.*)$")
    private val numbered = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")
    private val rule = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")

    fun parse(markdown: String): List<MarkdownBlock> {
        val out = ArrayList<MarkdownBlock>()
        val para = StringBuilder()
        fun flush() { if (para.isNotBlank()) out += MarkdownBlock.Paragraph(para.toString().trim()); para.clear() }
        val lines = markdown.replace("\r\n", "\n").split('\n')
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.trimStart().startsWith("```") -> {
                    flush()
                    val code = StringBuilder()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) { code.appendLine(lines[i]); i++ }
                    out += MarkdownBlock.CodeBlock(code.toString().trimEnd('\n'))
                }
                line.isBlank() -> flush()
                rule.matches(line) -> { flush(); out += MarkdownBlock.HorizontalRule }
                header.matches(line) -> { flush(); header.find(line)!!.let { out += MarkdownBlock.Header(it.groupValues[1].length, it.groupValues[2].trim()) } }
                line.trimStart().startsWith(">") -> { flush(); out += MarkdownBlock.BlockQuote(line.trimStart().removePrefix(">").trim()) }
                bullet.matches(line) -> { flush(); bullet.find(line)!!.let { out += MarkdownBlock.ListItem(it.groupValues[2], it.groupValues[1].length / 2, false, null) } }
                numbered.matches(line) -> { flush(); numbered.find(line)!!.let { out += MarkdownBlock.ListItem(it.groupValues[3], it.groupValues[1].length / 2, true, it.groupValues[2].toIntOrNull()) } }
                else -> { if (para.isNotEmpty()) para.append(' '); para.append(line.trim()) }
            }
            i++
        }
        flush()
        return out
    }

    private val inline = Regex("\\*\\*\\*(.+?)\\*\\*\\*|\\*\\*(.+?)\\*\\*|\\*(.+?)\\*|`(.+?)`|~~(.+?)~~|\\[(.+?)]\\((.+?)\\)")

    /** Splits [text] into plain and styled runs (a null type is plain text). */
    fun parseInline(text: String): List<InlinePart> {
        val out = ArrayList<InlinePart>()
        var pos = 0
        for (m in inline.findAll(text)) {
            if (m.range.first > pos) out += InlinePart(null, text.substring(pos, m.range.first))
            val g = m.groupValues
            out += when {
                g[1].isNotEmpty() -> InlinePart(InlineStyleType.BOLD_ITALIC, g[1])
                g[2].isNotEmpty() -> InlinePart(InlineStyleType.BOLD, g[2])
                g[3].isNotEmpty() -> InlinePart(InlineStyleType.ITALIC, g[3])
                g[4].isNotEmpty() -> InlinePart(InlineStyleType.CODE, g[4])
                g[5].isNotEmpty() -> InlinePart(InlineStyleType.STRIKE, g[5])
                else -> InlinePart(InlineStyleType.LINK, g[6], g[7])
            }
            pos = m.range.last + 1
        }
        if (pos < text.length) out += InlinePart(null, text.substring(pos))
        return out
    }
}
