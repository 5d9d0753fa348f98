package com.ralvalor.paint.ui.replay

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintRecorder
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.playReplay
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.core.seekReplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** A project with a recording: Replay from the gallery opens the replay page, the stroke replays, back returns home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ReplayScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun replayOpensPlaysAndGoesBack() {
        val recorder = PaintRecorder().apply {
            start(); strokeBegin(10f, 50f, 1f, Color.BLUE, 12f, 0); strokeMove(190f, 50f, 1f); strokeEnd()
        }
        RalvalorCoreBridge.newDocument(200, 100, Color.WHITE)
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        RalvalorCoreBridge.saveRevp(File(projectDir(vm), "Film.revp").absolutePath, "{}", recorder.encode(200, 100))
        refreshProjects(vm)
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Film").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Film").performTouchInput { longClick() }
        compose.onNodeWithText("Replay").performClick()
        compose.waitForIdle()
        assertEquals(Page.REPLAY, vm.currentPage)

        val frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        fun pixel() = frame.also { RalvalorCoreBridge.renderToBuffer(it, true, null) }.getPixel(100, 50)
        assertEquals(Color.WHITE, pixel())
        vm.playReplay()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(Color.BLUE to false, pixel() to vm.replaySession!!.isPlaying)
        vm.seekReplay(0f)
        assertEquals(Color.WHITE, pixel())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertEquals(Page.HOME, vm.currentPage)
        assertNull(vm.replaySession)
    }
}
