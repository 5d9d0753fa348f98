/*
 * Renders a markdown string as a Compose column of styled blocks. MarkdownView parses the text
 * into blocks with MarkdownParser.parse and sends each block by its type to its own composable.
 * Headers are shown as plain text. Paragraphs, list items and quotes go through MarkdownRichText,
 * which splits inline spans with MarkdownParser.parseInline and builds one AnnotatedString with
 * per-style SpanStyles and tappable URL links. Body text colors come from Theme.current, while
 * accents, panels and muted text come from the morandi palette.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.model.InlineStyleType
import com.ralvalor.paint.model.MarkdownBlock
import com.ralvalor.paint.model.MarkdownParser
import com.ralvalor.paint.ui.theme.Theme
import com.ralvalor.paint.ui.theme.morandi

@Composable
fun MarkdownView(
    markdown: String,
    modifier: Modifier = Modifier
) {
    @Suppress("UNUSED_EXPRESSION")
    Theme.current

    // Keyed on the markdown string, so recompositions with the same text reuse the parsed block
    // list and only a changed string is parsed again.
    val blocks = remember(markdown) {
        MarkdownParser.parse(markdown)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Blocks render in the order the parser returns them, with 4 dp between neighbours from
        // the column's spacedBy arrangement.
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Header -> MarkdownHeader(block)

                is MarkdownBlock.ListItem -> MarkdownListItem(block)

                is MarkdownBlock.BlockQuote -> MarkdownBlockQuote(block)

                is MarkdownBlock.CodeBlock -> MarkdownCodeBlock(block)

                is MarkdownBlock.HorizontalRule -> {
                    // The 4 dp vertical padding is added on top of the column's own 4 dp spacing,
                    // so a rule sits 8 dp from the blocks on each side.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        thickness = 1.dp,
                        color = morandi.subText.copy(alpha = 0.2f)
                    )
                }

                is MarkdownBlock.Paragraph -> MarkdownRichText(
                    text = block.text,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * The level picks the style: 1 is plain bold at 15 sp, 2 is a tinted pill and 3 has an accent bar.
 * Every other value, including 0, negatives and 4 or more, falls to the 12 sp else branch. Header
 * text is never passed to parseInline, so inline markers show as they are.
 */
@Composable
private fun MarkdownHeader(header: MarkdownBlock.Header) {
    val theme = Theme.current

    when (header.level) {
        1 -> {
            Text(
                text = header.text,
                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                color = theme.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The row fills the width but the Box only wraps its text, so the 16% accent tint forms a
        // pill hugging the text at the start of the line.
        2 -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(morandi.accent.copy(alpha = 0.16f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = header.text,
                        color = morandi.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        3 -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A fixed 3 by 13 dp accent bar, set 6 dp from the text by the row's spacedBy.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(13.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(morandi.accent)
                )

                Text(
                    text = header.text,
                    color = theme.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        else -> {
            Text(
                text = header.text,
                modifier = Modifier.padding(top = 4.dp),
                color = theme.text.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun MarkdownListItem(item: MarkdownBlock.ListItem) {
    // Start padding grows by 12 dp per indent step. For example, indent 2 gives 24 dp and indent 0
    // gives none.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = (item.indent * 12).dp,
                top = 1.dp,
                bottom = 1.dp
            ),
        verticalAlignment = Alignment.Top
    ) {
        // A null number is shown as "1.". The 16 dp minimum width keeps text after short markers
        // at a steadier offset.
        if (item.ordered) {
            Text(
                text = "${item.number ?: 1}.",
                modifier = Modifier
                    .widthIn(min = 16.dp)
                    .padding(top = 1.dp),
                color = morandi.subText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        } else {
            // The 6.5 dp top padding plus half the 5 dp dot puts its centre 9 dp down. At default
            // font scale that is the middle of the first 18 sp line.
            Box(
                modifier = Modifier
                    .padding(top = 6.5.dp, end = 8.dp)
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(morandi.accent)
            )
        }

        // A weight with fill = false lets the text take at most the rest of the row, so long text
        // wraps there, while short text keeps its natural width.
        MarkdownRichText(
            text = item.text,
            modifier = Modifier.weight(1f, fill = false)
        )
    }
}

@Composable
private fun MarkdownBlockQuote(quote: MarkdownBlock.BlockQuote) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar has a fixed 18 dp height and is centred vertically, so it does not stretch when
        // the quote wraps onto several lines.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(morandi.subText.copy(alpha = 0.45f))
        )

        Spacer(Modifier.width(8.dp))

        // Italic is passed as the base style, so the whole quote is italic and inline ITALIC spans
        // look no different from the text around them.
        MarkdownRichText(
            text = quote.text,
            modifier = Modifier.fillMaxWidth(),
            fontStyle = FontStyle.Italic
        )
    }
}

/**
 * Code text is shown raw with no inline parsing. horizontalScroll lets long lines run past the
 * panel instead of wrapping, and the scroll state is remembered at this block's position in the
 * composition.
 */
@Composable
private fun MarkdownCodeBlock(block: MarkdownBlock.CodeBlock) {
    val theme = Theme.current

    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(morandi.panel.copy(alpha = 0.7f))
            .padding(8.dp)
    ) {
        Text(
            text = block.code,
            modifier = Modifier.horizontalScroll(scrollState),
            color = theme.text.copy(alpha = 0.88f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp
        )
    }
}

@Composable
private fun MarkdownRichText(
    text: String,
    modifier: Modifier = Modifier,
    fontStyle: FontStyle = FontStyle.Normal
) {
    val theme = Theme.current

    // Inline parsing is keyed on the text, so it reruns only when this block's text changes.
    val parts = remember(text) {
        MarkdownParser.parseInline(text)
    }

    // Remembered with no keys, so the link style is built once at this call site and keeps the
    // morandi.accent value read at that time.
    val linkStyles = remember {
        TextLinkStyles(
            style = SpanStyle(
                color = morandi.accent,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.Underline
            )
        )
    }

    // Rebuilt only when parts or theme change. morandi colors read inside are not keys and are
    // taken from whichever build last ran.
    val annotatedText = remember(parts, theme) {
        buildAnnotatedString {
            parts.forEach { part ->
                when (part.type) {
                    // An unstyled part gets no SpanStyle, so it takes the Text's base color at 82%
                    // alpha and the caller's font style.
                    null -> {
                        append(part.text)
                    }

                    // Setting theme.text at full opacity makes bold spans stand out against the
                    // 82% alpha body text.
                    InlineStyleType.BOLD -> {
                        withStyle(
                            SpanStyle(
                                color = theme.text,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append(part.text)
                        }
                    }

                    InlineStyleType.ITALIC -> {
                        withStyle(
                            SpanStyle(
                                fontStyle = FontStyle.Italic
                            )
                        ) {
                            append(part.text)
                        }
                    }

                    InlineStyleType.BOLD_ITALIC -> {
                        withStyle(
                            SpanStyle(
                                color = theme.text,
                                fontWeight = FontWeight.Bold,
                                fontStyle = FontStyle.Italic
                            )
                        ) {
                            append(part.text)
                        }
                    }

                    // The code is wrapped in one space on each side inside the span, so the panel
                    // background reaches past the glyphs. For example, "x" becomes " x " with
                    // three tinted characters.
                    InlineStyleType.CODE -> {
                        withStyle(
                            SpanStyle(
                                color = morandi.accent,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                background = morandi.panel.copy(alpha = 0.8f)
                            )
                        ) {
                            append(" ${part.text} ")
                        }
                    }

                    // Struck text is also dimmed to subText so it reads as removed.
                    InlineStyleType.STRIKE -> {
                        withStyle(
                            SpanStyle(
                                color = morandi.subText,
                                textDecoration = TextDecoration.LineThrough
                            )
                        ) {
                            append(part.text)
                        }
                    }

                    InlineStyleType.LINK -> {
                        val url = part.linkUrl

                        // A null or blank URL falls back to plain text with no link style or
                        // annotation, so nothing becomes tappable.
                        if (url.isNullOrBlank()) {
                            append(part.text)
                        } else {
                            // A LinkAnnotation.Url is opened by Compose through the platform
                            // UriHandler when tapped, and is drawn with the shared accent
                            // underline style.
                            withLink(
                                LinkAnnotation.Url(
                                    url = url,
                                    styles = linkStyles
                                )
                            ) {
                                append(part.text)
                            }
                        }
                    }
                }
            }
        }
    }

    // The caller's fontStyle applies to the whole string, and span styles override it only where
    // they set their own.
    Text(
        text = annotatedText,
        modifier = modifier,
        color = theme.text.copy(alpha = 0.82f),
        fontSize = 12.sp,
        fontStyle = fontStyle,
        lineHeight = 18.sp
    )
}
