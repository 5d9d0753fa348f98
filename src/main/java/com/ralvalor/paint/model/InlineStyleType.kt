/*
 * Lists the inline text styles, including combined bold-italic, code, strike-through and link.
 */
package com.ralvalor.paint.model

enum class InlineStyleType { BOLD, ITALIC, BOLD_ITALIC, CODE, STRIKE, LINK }
