/*
 * Bounds the perspective guide's ray count to between 6 and 36.
 */
package com.ralvalor.paint.model

const val PERSPECTIVE_RAY_COUNT_MIN = 6

const val PERSPECTIVE_RAY_COUNT_MAX = 36
