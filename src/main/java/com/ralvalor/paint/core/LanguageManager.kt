package com.ralvalor.paint.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Language tags the settings offer; [FOLLOW_SYSTEM] keeps the device language. */
object AppLanguage {
    const val FOLLOW_SYSTEM = ""
    const val ZH_CN = "zh-CN"
    const val EN = "en"
    const val JA = "ja"
    const val ZH_TW = "zh-TW"
    const val CAT = "ca"
}

/** The app's own language choice, stored in the settings and applied to each activity. */
object LanguageManager {
    private const val PREFS = "app_settings"
    private const val KEY = "app_language"

    /** The chosen tag (one of [AppLanguage]). */
    var currentLanguage: String by mutableStateOf(AppLanguage.FOLLOW_SYSTEM)
        private set

    /** For an activity's attachBaseContext: reads the stored choice and returns [base] in that language. */
    fun wrap(base: Context): Context {
        currentLanguage = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, AppLanguage.FOLLOW_SYSTEM) ?: ""
        if (currentLanguage.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(currentLanguage))
        return base.createConfigurationContext(config)
    }

    /** Stores [tag] and recreates [activity] so it shows in the new language. */
    fun setLanguage(activity: Activity, tag: String) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
        currentLanguage = tag
        activity.recreate()
    }
}
