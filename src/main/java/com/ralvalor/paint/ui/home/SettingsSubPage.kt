/*
 * Enumerates the main settings page and six second-level pages.
 */
package com.ralvalor.paint.ui.home

/** 设置页·二级页面枚举。 */
enum class SettingsSubPage {
    MAIN,
    GENERAL,
    THEME,
    STYLUS,
    AUTHOR,
    SYNC,
    ABOUT,
}
