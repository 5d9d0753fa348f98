package com.ralvalor.paint.core

import android.content.Context

/** Holds the application context for font lookups made outside an activity. */
object FontManager {
    @Volatile
    private var context: Context? = null

    fun setAppContext(context: Context) {
        this.context = context.applicationContext
    }
}
