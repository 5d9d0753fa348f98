/*
 * Application subclass that, on start, calls CrashHandler.init with itself and then passes itself
 * to FontManager as the app context.
 */
package com.ralvalor.paint

import android.app.Application
import com.ralvalor.paint.core.CrashHandler
import com.ralvalor.paint.core.FontManager

class RalvalorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashHandler.init(this)
        FontManager.setAppContext(this)
    }
}
