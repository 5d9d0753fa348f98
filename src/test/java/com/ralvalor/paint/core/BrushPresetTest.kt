/*
 * Drives PaintViewModel and the native canvas through RalvalorCoreBridge. The tests check that a
 * preset's size and opacity reach the stroke engine, that a texture-strength edit survives on a
 * preset lacking those keys, and that a factory sync reinstalls deleted preset files. Work posted
 * to the main looper and to the view model's render thread is drained by settle, so each step's
 * effects are visible before the next assertion.
 */
package com.ralvalor.paint.core

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.brushstore.BrushStoreBootstrap
import com.ralvalor.paint.core.brushstore.BrushStoreFlags
import com.ralvalor.paint.core.brushstore.ControlId
import com.ralvalor.paint.core.brushstore.PresetPropertyMap
import com.ralvalor.paint.core.brushstore.PresetSnapshotStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Selecting a brush preset gives the engine its size and opacity: a stroke draws with them. The
 * managed store is switched off: its readback goes through CurveValue, whose hidden patterns make
 * it throw on a preset's curves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushPresetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Packs a blank 8×8 PNG preview and the given parameters into .kpp bytes with
     * KppHelper.updateKppBytes. It saves them in filesDir/paintoppresets, the folder whose files
     * the test then expects vm.brushPresets to list by name.
     */
    private fun writePreset(name: String, p: BrushParams) {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        File(app.filesDir, "paintoppresets").apply { mkdirs() }.resolve("$name.kpp")
            .writeBytes(KppHelper.updateKppBytes(png, name, p))
    }

    /**
     * Runs at most 100 rounds. Each round idles the main looper and, when one exists, the render
     * handler's looper, then sleeps 20 ms. It returns as soon as until() holds, so the default
     * predicate waits the full 100 rounds.
     */
    private fun settle(vm: PaintViewModel, until: () -> Boolean = { false }) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.renderHandler?.let { shadowOf(it.looper).idle() }
            if (until()) return
            Thread.sleep(20)
        }
    }

    /** The alpha of the current layer at ([x], [y]). */
    private fun alphaAt(x: Int, y: Int): Int {
        // Renders the current layer alone into a fresh canvas-sized bitmap, so the alpha read
        // reflects that layer's pixels only.
        val b = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), b)
        return Color.alpha(b.getPixel(x, y))
    }

    @Test
    fun selectingAPresetSetsTheEnginesBrush() {
        writePreset("Fine Pen", BrushParams(size = 4.0, opacity = 1.0))
        writePreset("Wide Wash", BrushParams(size = 40.0, opacity = 0.5))
        BrushStoreFlags.setEnabled(app, false)
        // The saved parameters of "Wide Wash".
        app.getSharedPreferences("paint_prefs", 0).edit().putString(BRUSH_PARAMS_PREF_KEY,
            JSONArray().put(LegacyBrushParamsCodec.encode("Wide Wash", BrushParams(size = 40.0, opacity = 0.5))).toString()).commit()
        val vm = PaintViewModel(app)
        // Presets load asynchronously, so this waits until both written files are listed.
        settle(vm) { vm.brushPresets.size == 2 }
        assertEquals(listOf("Fine Pen", "Wide Wash"), vm.brushPresets.map { it.name })
        vm.createNewCanvas(200, 200)
        settle(vm)

        // Index 1 is "Wide Wash"; selecting it must copy its size 40 and opacity 0.5 into the view
        // model's brush.
        vm.selectBrushPreset(1)
        settle(vm)
        assertEquals(1, vm.brushPresetIndex)
        assertEquals(40.0, vm.brushSize, 0.01)
        assertEquals(0.5, vm.brushOpacity, 0.01)

        // A stroke along y = 100 is 40 px wide and half opaque.
        vm.beginStroke(com.ralvalor.paint.model.Tool.BRUSH, 20f, 100f, 1f, 0f, 0f, 0f)
        vm.continueStroke(180f, 100f, 1f, 0f, 0f, 0f)
        vm.endStroke(com.ralvalor.paint.model.StrokeFinish.COMMIT)
        settle(vm)
        // Opacity 0.5 gives an alpha of about 255 × 0.5 ≈ 128, with ±2 allowed. At y 115, 15 px
        // off the line, the point is still inside half of the 40 px size; at y 125, 25 px off, the
        // layer is untouched.
        assertEquals(128f, alphaAt(100, 100).toFloat(), 2f)
        assertEquals(128f, alphaAt(100, 115).toFloat(), 2f)
        assertEquals(0, alphaAt(100, 125))
    }

    @Test
    fun textureStrengthEditOnAPresetWithoutStrengthKeysIsKept() {
        // A preset with no texture strength keys takes the edit in its pattern leaf.
        val xml = PresetPropertyMap.applyToXml("<Preset paintopid=\"paintbrush\">\n</Preset>",
            mapOf(ControlId.TEXTURE_STRENGTH to 0.3), BrushParams())
        // The value is read back from the XML that applyToXml returned and must match 0.3 to
        // within 1e-9.
        assertEquals(0.3, PresetPropertyMap.readTextureStrength(xml)!!, 1e-9)
    }

    @Test
    fun factoryPresetsGoneFromDiskAreInstalledAgainAtTheNextStart() {
        val root = BrushStoreBootstrap.storeRoot(app.filesDir)
        BrushStoreBootstrap.openStores(root)
        val assets = mapOf("Pen.kpp" to byteArrayOf(1, 2, 3))
        // The first element is the installed version, whose factory folder is checked later; the
        // second is ignored.
        val (version, _) = BrushStoreBootstrap.syncFactory(root, "1.0:1", { assets })
        // walkBottomUp visits children before their folder, making every entry writable so that
        // deleteRecursively can remove the whole tree.
        PresetSnapshotStore.factoryDir(version).apply { walkBottomUp().forEach { it.setWritable(true) } }.deleteRecursively()
        // The same assets, after an update of the app.
        BrushStoreBootstrap.syncFactory(root, "1.0:2", { assets })
        // The check looks in the first version's factoryDir, so the second sync, with unchanged
        // assets, must restore the file there.
        assertTrue(File(PresetSnapshotStore.factoryDir(version), "Pen.kpp").isFile)
    }
}
