package com.ralvalor.paint

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
