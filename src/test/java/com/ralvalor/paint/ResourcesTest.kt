/*
 * Checks, under Robolectric, that app resources resolve through their generated ids, and that each
 * language the settings offer ships a strings file matching the English one. The second test reads
 * the strings.xml files from the source tree by relative path, so it runs from the module root. It
 * switches language by writing the app_settings preference and then reading through
 * LanguageManager.wrap.
 */
package com.ralvalor.paint

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.AppLanguage
import com.ralvalor.paint.core.LanguageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesResolveThroughTheirIds() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("Ralvalor Paint", context.getString(R.string.app_name))
        assertEquals("string", context.resources.getResourceTypeName(R.string.app_name))
        assertNotNull(context.getDrawable(R.drawable.ic_brush))
        assertEquals("ic_brush", context.resources.getResourceEntryName(R.drawable.ic_brush))
    }

    /** Each string's name and format arguments, in the file's order. */
    private fun strings(folder: String): List<Pair<String, List<String>>> =
        Regex("""<string name="([^"]+)">(.*?)</string>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(File("src/main/res/$folder/strings.xml").readText())
            .map { m -> m.groupValues[1] to Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z%]""").findAll(m.groupValues[2]).map { it.value }.sorted().toList() }
            .toList()

    @Test
    fun eachLanguageTheSettingsOfferHasEveryStringInItsOwnText() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val english = strings("values")
        // For each language, its folder must hold the same string names in the same order, each
        // with the same sorted format specifiers (a string with %1$d and %2$s must keep both). The
        // wrapped context must also return that folder's own settings_title.
        for ((tag, folder) in listOf(AppLanguage.ZH_CN to "values-zh-rCN", AppLanguage.JA to "values-ja", AppLanguage.ZH_TW to "values-zh-rTW", AppLanguage.CAT to "values-ca")) {
            assertEquals(folder, english, strings(folder))
            // commit() writes synchronously, so the language tag is stored before wrap runs on the
            // next line.
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_language", tag).commit()
            val text = LanguageManager.wrap(app).getString(R.string.settings_title)
            // The expected title is the raw XML text up to the first '<', taken from the same
            // folder that was just compared.
            assertEquals(tag, Regex("""name="settings_title">([^<]*)<""").find(File("src/main/res/$folder/strings.xml").readText())!!.groupValues[1], text)
        }
    }
}
