/*
 * Drives the shading assist end to end in a Robolectric MainActivity on a 600x400 canvas: opening
 * its dialog, importing or downloading a depth model, re-rendering the preview and applying it as
 * a new layer. A local HttpServer plays the download mirror, and its port is written into the
 * model's shared preferences before any download is pressed. identityOnnx builds a tiny valid ONNX
 * file in memory, which serves both as the picked import and as the served download. Each test
 * starts with canvas(), which must run before layerBitmap or any apply, since both assume the
 * 600x400 document.
 */
package com.ralvalor.paint.ui.painting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.ShadingModelManager
import com.ralvalor.paint.core.applyShadingAssist
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.openShadingAssist
import com.ralvalor.paint.core.updateShadingConfig
import com.ralvalor.paint.core.updateShadingLight
import com.ralvalor.paint.model.ModelStatus
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Shading assist: the dialog, the depth model's download and import (run by onnxruntime), preview, apply and the two refusals. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ShadingAssistTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on every access; ViewModelProvider returns the same instance for the same
     * activity, so every use sees one view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
    private var server: HttpServer? = null

    /**
     * Also called in the middle of failedDownloadsShowTheirError to drop the first server, and the
     * field keeps the last one, so only that one is stopped here.
     */
    @After fun stop() { server?.stop(0) }

    /** A new 600x400 canvas, with a thick red line drawn on its layer unless [empty]. */
    private fun canvas(empty: Boolean = false) {
        compose.runOnUiThread { vm.createNewCanvas(600, 400) }
        // Brush size and colour are set after the canvas exists and before the line is drawn, so
        // the line uses them.
        compose.settle(vm)
        vm.brushSize = 120.0
        vm.brushColor = "#FF0000"
        if (!empty) compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
    }

    private fun openDialog(fromLayerPanel: Boolean = false) {
        if (fromLayerPanel) {
            // The layer panel's header opens it, as the program does.
            compose.runOnUiThread { vm.layerPanelOpen = true }
            compose.settle(vm)
            compose.onNodeWithContentDescription("Shading assist").performClick()
        } else compose.runOnUiThread { vm.openShadingAssist() }
        // Waits up to 10 s for the first depth pass to end, so the preview and base bitmaps exist
        // when the test reads them.
        compose.waitUntil(10_000) { !vm.shadingAssistIsProcessing }
        compose.onNodeWithText("Shading assist").assertExists()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Renders layer [index] into a fresh bitmap of the canvas' fixed 600x400 size; a canvas of
     * another size would be cut or padded.
     */
    private fun layerBitmap(index: Int) = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).also { RalvalorCoreBridge.renderLayerCanvas(index, it) }

    /** Serves [body] at /NAME on 127.0.0.1 in 64 KB pieces, slowly enough for the progress to show; the mirror setting points there. */
    private fun serve(status: Int, body: ByteArray) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(status, body.size.toLong())
                // With 5,400,000 bytes of padding the body comes to about 83 pieces of 64 KB, so
                // the 8 ms pauses add roughly two thirds of a second during which "Downloading"
                // can be seen.
                ex.responseBody.use { out -> body.asList().chunked(65536).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(8) } }
            }
            start()
        }
        // commit() writes synchronously, so the mirror address is stored before the dialog's
        // download button is pressed.
        vm.appContext.getSharedPreferences("shading_model_prefs", Context.MODE_PRIVATE).edit()
            .putString(ShadingModelManager.KEY_MIRROR_BASE, "http://127.0.0.1:${server!!.address.port}/models").commit()
    }

    @Test
    fun importedModelPreviewsAndApplies() {
        canvas()
        openDialog(fromLayerPanel = true)
        val base = vm.shadingAssistBaseBitmap!!
        // The preview already differs from the base before any model is chosen.
        assertFalse(vm.shadingAssistPreviewBitmap!!.sameAs(base))

        // Import a model file through the dialog's picker; onnxruntime runs it for the new preview.
        val file = File(compose.activity.cacheDir, "tiny.onnx").apply { writeBytes(identityOnnx()) }
        compose.onNodeWithText("Import model").performClick()
        // Takes the picker intent that the Import button started, which Robolectric records
        // instead of launching it.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Hands the cache file back as the picked document, as the system picker would.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        waitForText("Custom model in use")
        assertEquals("Depth model ready", ShadowToast.getTextOfLatestToast())
        compose.waitUntil(20_000) { !vm.shadingAssistIsProcessing && vm.shadingAssistRawDepth != null }
        // The depth the imported model produced carries isDirectNormals.
        assertTrue(vm.shadingAssistRawDepth!!.isDirectNormals)

        // Apply adds a clipped multiply layer that holds the shadow colour where the art is, and nothing outside it.
        val lines = layerBitmap(vm.currentLayerIndex)
        compose.onNodeWithText("Apply shading").performClick()
        // canvas() leaves two layers (applyWithoutModelSaysItIsMissing checks this), so a third
        // one means Apply added the shading layer.
        compose.waitUntil(30_000) { vm.layers.size == 3 && !vm.shadingAssistDialogOpen }
        compose.settle(vm)
        assertEquals("Shading added on a new layer", ShadowToast.getTextOfLatestToast())
        val shading = vm.layers[2]
        assertEquals("Shading", shading.name)
        assertEquals("multiply", shading.blendMode)
        assertTrue(shading.clipped)
        val art = IntArray(600 * 400).also { lines.getPixels(it, 0, 600, 0, 0, 600, 400) }
        val shade = IntArray(600 * 400).also { layerBitmap(2).getPixels(it, 0, 600, 0, 0, 600, 400) }
        // ushr 24 leaves the alpha byte; painted holds the index of every pixel with any alpha on
        // the shading layer.
        val painted = shade.indices.filter { shade[it] ushr 24 != 0 }
        // Every painted shading pixel lies over a painted art pixel, so nothing shows outside the
        // art.
        assertTrue(painted.all { art[it] ushr 24 != 0 })
        // Masking off alpha compares the colour alone; more than 10,000 pixels must hold exactly
        // 0x6E4D5A.
        assertTrue(painted.count { shade[it] and 0xFFFFFF == 0x6E4D5A } > 10_000)
    }

    @Test
    fun modelDownloadsFromTheMirrorWithProgress() {
        serve(200, identityOnnx(padding = 5_400_000))
        canvas()
        openDialog()
        compose.onNodeWithText("Not downloaded").assertExists()
        compose.onNodeWithText("Download model").performClick()
        waitForText("Downloading")
        waitForText("Ready")
        // The cast throws if the status is anything other than Ready.
        val ready = ShadingModelManager.status as ModelStatus.Ready
        assertTrue(File(ready.modelPath).length() > 5L * 1024 * 1024)
        // The file reported as active is the one just downloaded.
        assertEquals(ready.modelPath, ShadingModelManager.getActiveModelFile(vm.appContext)?.absolutePath)
    }

    @Test
    fun failedDownloadsShowTheirError() {
        // A mirror answering 404, then one whose file is too small to be a model, leave no model.
        serve(404, ByteArray(10))
        canvas()
        openDialog()
        compose.onNodeWithText("Download model").performClick()
        waitForText("HTTP 404")
        // Stops the 404 server; serve() then starts a new one and rewrites the mirror address with
        // the new port.
        stop()
        // Without padding the model is only a few hundred bytes.
        serve(200, identityOnnx())
        compose.onNodeWithText("Download model").performClick()
        waitForText("All download mirrors failed")
        assertEquals(null, ShadingModelManager.getActiveModelFile(vm.appContext))
    }

    @Test
    fun lightDirectionAndStrengthRenderThePreviewAgain() {
        canvas()
        openDialog()
        val shown = vm.shadingAssistPreviewBitmap!!
        val first = shown.copy(Bitmap.Config.ARGB_8888, false)
        compose.runOnUiThread { vm.updateShadingLight(315f, 55f) }
        compose.waitUntil(10_000) { vm.shadingAssistPreviewBitmap !== shown }
        assertFalse(vm.shadingAssistPreviewBitmap!!.sameAs(first))
        // No strength: no shadow left anywhere.
        val lit = vm.shadingAssistPreviewBitmap
        compose.runOnUiThread { vm.updateShadingConfig(vm.shadingAssistConfig.copy(shadowOpacity = 0f)) }
        compose.waitUntil(10_000) { vm.shadingAssistPreviewBitmap !== lit }
        val p = vm.shadingAssistPreviewBitmap!!
        // Every pixel must be 0, that is fully transparent.
        assertTrue(IntArray(p.width * p.height).also { p.getPixels(it, 0, p.width, 0, 0, p.width, p.height) }.all { it == 0 })
    }

    @Test
    fun applyWithoutModelSaysItIsMissing() {
        canvas()
        compose.runOnUiThread { vm.applyShadingAssist() }
        compose.waitUntil(30_000) { !vm.shadingAssistIsProcessing }
        assertEquals("The depth model is not installed", ShadowToast.getTextOfLatestToast())
        // The refusal leaves the two layers from canvas() in place.
        assertEquals(2, vm.layers.size)
    }

    @Test
    fun emptyCanvasAsksForALayerWithContent() {
        canvas(empty = true)
        compose.runOnUiThread { vm.applyShadingAssist() }
        compose.waitUntil(10_000) { !vm.shadingAssistIsProcessing }
        assertEquals("Select a layer with content first", ShadowToast.getTextOfLatestToast())
        // Opening on it closes the dialog again with the same message.
        compose.runOnUiThread { vm.openShadingAssist() }
        compose.waitUntil(10_000) { !vm.shadingAssistDialogOpen }
        assertEquals(2, vm.layers.size)
    }
}

/**
 * The stand-in depth model: an ONNX graph y = Identity(x), x and y float tensors [n, c, h, w] of
 * free size, so the output keeps the input's shape. [padding] bytes of doc string make it as large
 * as the download expects of a real model.
 */
internal fun identityOnnx(padding: Int = 0): ByteArray {
    // Protobuf varint, 7 bits per byte with the high bit marking more to come: 300 is written as
    // 0xAC, 0x02.
    fun ByteArrayOutputStream.varint(v: Long) {
        var x = v
        while (x >= 0x80) { write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
        write(x.toInt())
    }
    // Protobuf fields: Long as varint, String and ByteArray length-delimited.
    fun msg(vararg fields: Pair<Int, Any>) = ByteArrayOutputStream().apply {
        for ((n, v) in fields) {
            // A Long yields null and takes the varint branch; any type other than String,
            // ByteArray or Long fails at the cast to Long.
            val bytes = when (v) { is String -> v.toByteArray(); is ByteArray -> v; else -> null }
            // The tag is the field number shifted left 3; wire type 0 (varint) here and 2
            // (length-delimited) on the other branch, where, for example, field 11 gives tag 90.
            if (bytes == null) { varint((n shl 3).toLong()); varint(v as Long) }
            else { varint((n shl 3 or 2).toLong()); varint(bytes.size.toLong()); write(bytes) }
        }
    }.toByteArray()
    // Four dimensions, each a nested message holding only a name in field 2 and no fixed size.
    val shape = msg(*listOf("n", "c", "h", "w").map { 1 to msg(2 to it) }.toTypedArray())
    val type = msg(1 to msg(1 to 1L, 2 to shape))
    // One Identity node from "x" to "y", graph name "g", with input (field 11) and output (field
    // 12) sharing one type.
    val graph = msg(
        1 to msg(1 to "x", 2 to "y", 4 to "Identity"), 2 to "g",
        11 to msg(1 to "x", 2 to type), 12 to msg(1 to "y", 2 to type),
    )
    // Each "a" is one byte, so padding adds exactly that many bytes plus the length prefix, 4
    // bytes for 5,400,000.
    return msg(1 to 8L, 6 to "a".repeat(padding), 7 to graph, 8 to msg(1 to "", 2 to 13L))
}
