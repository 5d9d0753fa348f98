/*
 * Which way a bubble's arrow points: toward an anchor below or above.
 */
package com.ralvalor.paint.ui.painting.panels

enum class ArrowDirection { DOWN, UP }
