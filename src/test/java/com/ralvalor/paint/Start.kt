package com.ralvalor.paint

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's launcher (README): the host's part and no more. It starts MainActivity on a
 * fresh app data dir (seeded from -Dseed=DIR into the projects folder when given), lets it settle,
 * saves a PNG of the screen under target/screens/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<RalvalorApplication>()
        // The host's part: Android's process has the graphics runtime loaded, and its JNI class
        // references (the NIO buffer classes among them) set up, before the app runs. Robolectric
        // does both on first use; a gallery thumbnail decoded on a background thread first made
        // that lookup fail there and abort. A pixel copy into a buffer does both here, first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4)) }.recycle()
        System.getProperty("seed")?.takeIf { it.isNotBlank() }?.let {
            File(it).copyRecursively(File(app.filesDir, "projects"), overwrite = true)
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            screenshot(activity, File("target/screens/start.png"))
        }
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            printTexts(root)
        }
    }
}

internal fun printTexts(node: androidx.compose.ui.semantics.SemanticsNode) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
    node.children.forEach { printTexts(it) }
}

internal fun screenshot(activity: android.app.Activity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
