/*
 * Lists four page values, HOME first; ordinals follow declaration order.
 */
package com.ralvalor.paint.core

enum class Page { HOME, CREATE, PAINTING, REPLAY }
