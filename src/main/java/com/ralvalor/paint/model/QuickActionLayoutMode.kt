package com.ralvalor.paint.model

/** How the quick action window lays out its buttons. */
enum class QuickActionLayoutMode { COLUMN, ROW, GRID }
