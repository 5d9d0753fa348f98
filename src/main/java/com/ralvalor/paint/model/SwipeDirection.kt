/*
 * Enumerates the four swipe directions, plus NONE, as a single enum type.
 */
package com.ralvalor.paint.model

enum class SwipeDirection { NONE, DOWN, UP, LEFT, RIGHT }
