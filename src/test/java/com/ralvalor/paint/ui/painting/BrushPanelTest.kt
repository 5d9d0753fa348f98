package com.ralvalor.paint.ui.painting

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.BRUSH_PARAMS_PREF_KEY
import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import com.ralvalor.paint.core.LegacyBrushParamsCodec
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.brushCategories
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.exportBrushPreset
import com.ralvalor.paint.core.loadBrushPresets
import com.ralvalor.paint.core.brushstore.BrushStoreFlags
import com.ralvalor.paint.core.selectBrushPreset
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Brushes: .abr and .kpp files imported through the brush import dialog become presets of a new
 * group that draw; an unreadable file is reported and imports nothing; an exported preset imports
 * back. A new group is kept after a restart, a drag reorders two presets, and the studio's size
 * shows on the scratchpad's next stroke. The brush store is off: its readback of a preset goes through CurveValue, whose hidden
 * patterns make it throw. The engine stand-in has no preset defaults, so a .kpp without a record
 * draws at the default size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class BrushPanelTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var started: ActivityController<MainActivity>
    private val vm get() = ViewModelProvider(started.get())[PaintViewModel::class.java]

    @After fun stop() = started.pause().stop().destroy().let {}

    /** Starts the app (MainActivity), as after a restart when it ran before. */
    private fun start() {
        if (::started.isInitialized) started.pause().stop().destroy()
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Two presets, "Fine Pen" (4 px) and "Wide Wash" (40 px), on a new canvas with the panel open. */
    private fun openPanel() {
        start()
        compose.settle(vm)
        val ctx = vm.appContext
        val records = JSONArray()
        for ((name, size) in listOf("Fine Pen" to 4.0, "Wide Wash" to 40.0)) {
            val p = BrushParams(size = size, opacity = 1.0)
            File(ctx.filesDir, "paintoppresets").apply { mkdirs() }.resolve("$name.kpp").writeBytes(KppHelper.updateKppBytes(png(), name, p))
            records.put(LegacyBrushParamsCodec.encode(name, p))
        }
        ctx.getSharedPreferences("paint_prefs", 0).edit().clear().putString(BRUSH_PARAMS_PREF_KEY, records.toString()).commit()
        BrushStoreFlags.setEnabled(ctx, false)
        compose.runOnUiThread { vm.brushParams.clear(); vm.brushPanelSelectedCategory = null; vm.loadBrushPresets() }
        waitFor { vm.brushPresets.map { it.name } == listOf("Fine Pen", "Wide Wash") }
        compose.runOnUiThread { vm.createNewCanvas(800, 600) }
        compose.settle(vm)
        assertEquals(Page.PAINTING, vm.currentPage)
        // The rail's brush, the tool in use, opens the panel.
        compose.onNodeWithContentDescription("Brush").performClick()
        compose.settle(vm)
        assertTrue(vm.brushPanelOpen)
    }

    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** The longest run of painted pixels down any column of [b]. */
    private fun thickness(b: Bitmap): Int = (0 until b.width).maxOf { x ->
        var best = 0; var run = 0
        for (y in 0 until b.height) { if (Color.alpha(b.getPixel(x, y)) > 0) { run++; best = maxOf(best, run) } else run = 0 }
        best
    }

    private fun canvasStrokeThickness(): Int {
        compose.runOnUiThread { RalvalorCoreBridge.clearLayer(RalvalorCoreBridge.currentLayerIndex()) }
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        val b = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), b)
        return thickness(b)
    }

    /** A version 1 ABR file with one computed brush of [diameter] px. */
    private fun abr(diameter: Int): ByteArray = ByteArrayOutputStream().also { out ->
        DataOutputStream(out).run {
            writeShort(1); writeShort(1)
            writeShort(1); writeInt(14)
            writeInt(0); writeShort(25); writeShort(diameter); writeShort(100); writeShort(0); writeShort(100)
        }
    }.toByteArray()

    @Test
    fun tappedPresetDrawsTheNextStrokeAndARenameIsKept() {
        openPanel()
        compose.onNodeWithText("Wide Wash").performClick()
        // A touch on the card's empty header stays on the card.
        val import = compose.onNodeWithContentDescription("Import brushes").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(import.right + 60f, import.center.y)) }
        compose.settle(vm)
        assertTrue(vm.brushPanelOpen)
        assertEquals(vm.brushPresets.first { it.name == "Wide Wash" }.index, vm.brushPresetIndex)
        compose.runOnUiThread { vm.brushPanelOpen = false }
        assertEquals(40f, canvasStrokeThickness().toFloat(), 2f)

        // A long press opens the preset's menu; its rename dialog renames the preset, also after a restart.
        compose.runOnUiThread { vm.brushPanelOpen = true }
        compose.settle(vm)
        compose.onNodeWithText("Fine Pen").performTouchInput { longClick() }
        compose.settle(vm)
        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Hairline")
        compose.onNodeWithText("Save").performClick()
        compose.settle(vm)
        start()
        waitFor { vm.brushPresets.size == 2 }
        assertEquals(listOf("Hairline", "Wide Wash"), vm.brushPresets.map { it.name }.sorted())
    }

    @Test
    fun abrAndKppFilesImportAsPresetsThatDraw() {
        openPanel()
        val dir = File(app.cacheDir, "in").apply { mkdirs() }
        val abr = File(dir, "Round.abr").apply { writeBytes(abr(30)) }
        val kpp = File(dir, "Pen.kpp").apply { writeBytes(KppHelper.updateKppBytes(png(), "Pen", BrushParams(size = 12.0))) }
        val broken = File(dir, "Broken.abr").apply { writeBytes(byteArrayOf(0, 9, 1, 2)) }
        compose.runOnUiThread { vm.pendingExternalBrushUris = listOf(abr, kpp, broken).map { Uri.fromFile(it) } }
        compose.settle(vm)
        compose.onNodeWithText("Import").performClick()
        waitFor { vm.brushPresets.size == 4 && vm.brushImportProgress == null }
        compose.settle(vm)
        assertTrue(ShadowToast.showedToast("Could not import the brushes"))
        val imported = vm.brushPresets.filter { it.group == "Imported" }.map { it.name }
        assertEquals(listOf("Round 1", "Pen"), imported)
        compose.onNodeWithText("Imported").performClick(); compose.settle(vm)
        compose.onNodeWithText("Round 1").assertExists()

        compose.runOnUiThread { vm.brushPanelOpen = false; vm.selectBrushPreset(vm.brushPresets.indexOfFirst { it.name == "Round 1" }) }
        compose.settle(vm)
        assertEquals(30f, canvasStrokeThickness().toFloat(), 2f)
        compose.runOnUiThread { vm.selectBrushPreset(vm.brushPresets.indexOfFirst { it.name == "Pen" }) }
        compose.settle(vm)
        assertTrue(canvasStrokeThickness() > 0)

        // An exported preset imports back.
        val exported = vm.exportBrushPreset("Pen")!!
        compose.runOnUiThread { vm.pendingExternalBrushUris = listOf(Uri.fromFile(exported)) }
        compose.settle(vm)
        compose.onNodeWithText("Import").performClick()
        waitFor { vm.brushPresets.size == 5 }
        assertTrue(vm.brushPresets.last().name.let { it.startsWith("Pen") && it != "Pen" })
    }

    @Test
    fun aNewGroupIsKeptAfterARestart() {
        openPanel()
        compose.onNodeWithContentDescription("New group").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Inks")
        compose.onNodeWithText("Create").performClick()
        compose.settle(vm)
        compose.onNodeWithText("Inks").assertExists()
        start()
        waitFor { vm.brushPresets.size == 2 }
        assertTrue("Inks" in brushCategories(vm))
    }

    @Test
    fun aDragReordersTwoPresets() {
        openPanel()
        // A long press, then a move down past the next row.
        compose.onNodeWithText("Fine Pen").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(8) { moveBy(Offset(0f, 10f)) }
            up()
        }
        compose.settle(vm)
        assertEquals(listOf("Wide Wash", "Fine Pen"), vm.brushPresets.map { it.name })
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Wide Wash") < top("Fine Pen"))
    }

    @Test
    fun aStudioChangeShowsOnTheScratchpad() {
        openPanel()
        // A tap selects the preset; a tap on the selected preset opens its studio.
        repeat(2) { compose.onNodeWithText("Fine Pen").performClick(); compose.settle(vm) }
        val pad = compose.onNodeWithText("Draw here to try the brush").fetchSemanticsNode().boundsInRoot
        fun stroke(dy: Float): Int {
            compose.onRoot().performTouchInput { swipe(Offset(pad.left - 40f, pad.center.y + dy), Offset(pad.right + 40f, pad.center.y + dy)) }
            compose.settle(vm)
            val b = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)
            RalvalorCoreBridge.scratchpadRender(b)
            return thickness(b)
        }
        assertEquals(4f, stroke(-50f).toFloat(), 2f)
        // The studio's size slider, near its low end.
        compose.onNodeWithContentDescription("Size").performTouchInput { click(Offset(width * 0.05f, centerY)) }
        compose.settle(vm)
        assertEquals(vm.brushSize.toFloat(), stroke(50f).toFloat(), 2f)
        assertTrue(vm.brushSize > 20)
    }
}
