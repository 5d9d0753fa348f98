/*
 * Keeps the brush store on/off flag and the last migrated schema number in the private
 * "paint_prefs" shared preferences, so that needsMigration can compare the stored number with
 * CURRENT_SCHEMA.
 */
package com.ralvalor.paint.core.brushstore

import android.content.Context

/**
 * Brush store feature flag and the schema version of the last completed local migration.
 */
object BrushStoreFlags {
    const val PREFS = "paint_prefs"
    const val KEY_ENABLED = "brush_store_v2_enabled"
    const val KEY_MIGRATED_SCHEMA = "brush_store_v2_migrated_schema"

    const val CURRENT_SCHEMA = 2

    /**
     * Defaults to true when the key has never been written.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun migratedSchema(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MIGRATED_SCHEMA, 0)

    fun setMigratedSchema(context: Context, schema: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_MIGRATED_SCHEMA, schema).commit()
    }

    /**
     * A missing key reads as 0, so a fresh install reports true until schema 2 is stored.
     */
    fun needsMigration(context: Context): Boolean = migratedSchema(context) < CURRENT_SCHEMA
}
