/*
 * Names three tabs: canvas, export and settings.
 */
package com.ralvalor.paint.ui.painting.panels

enum class SettingsTab { CANVAS, EXPORT, SETTINGS }
