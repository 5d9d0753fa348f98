package com.ralvalor.paint.ui.painting.panels

import android.content.Context

import com.ralvalor.paint.core.PatternLibrary

import java.io.File

/** Lists the pattern files held by the [PatternLibrary]. */
internal fun loadPatterns(context: Context): List<File> = PatternLibrary.list(context)
