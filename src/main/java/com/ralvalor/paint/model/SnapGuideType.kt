/*
 * Declares a closed set of exactly two constants, CENTER and MARGIN.
 */
package com.ralvalor.paint.model

enum class SnapGuideType { CENTER, MARGIN }
