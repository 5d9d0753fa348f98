package com.ralvalor.paint.ui.painting

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.create3DLayer
import com.ralvalor.paint.core.reset3DJointAngles
import com.ralvalor.paint.core.set3DJointAngle
import com.ralvalor.paint.model.BuiltinModel3D
import com.ralvalor.paint.model.GlbParser
import com.ralvalor.paint.model.Interaction3DMode
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.model.PmxParser
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 3D layer: the picker's call adds a model that shows on the canvas; rotate, pose and reset change it; rasterize leaves its pixels, undo removes them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class Model3DTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun addRotatePoseRasterizeUndo() {
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        assertEquals(Page.PAINTING, vm.currentPage)

        // The picker's built-in item makes a 3D layer; its model is drawn over the canvas.
        compose.runOnUiThread { vm.create3DLayer(BuiltinModel3D.ANIME_BOY) }
        compose.settle(vm)
        assertTrue(vm.isCurrentLayer3D)
        val (x, y) = RalvalorCoreBridge.canvasWidth() / 2 to RalvalorCoreBridge.canvasHeight() / 2
        val first = vm.live3DPreviewBitmap!!
        assertNotEquals(0, first.getPixel(x, y))

        // Rotate mode from the 3D toolbar, then a drag on the canvas turns the model.
        compose.onNodeWithContentDescription("Rotate").performClick()
        assertEquals(Interaction3DMode.ROTATE, vm.active3DInteractionMode)
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        assertFalse(first.sameAs(vm.live3DPreviewBitmap))

        // A pose slider moves a joint; resetting the joints brings the pose back.
        val posed = vm.live3DPreviewBitmap!!
        compose.runOnUiThread { vm.set3DJointAngle("l_arm_pitch", 80f) }
        assertEquals(80f, vm.currentLayer3DState!!.jointAngles["l_arm_pitch"])
        assertFalse(posed.sameAs(vm.live3DPreviewBitmap))
        compose.runOnUiThread { vm.reset3DJointAngles() }
        assertTrue(posed.sameAs(vm.live3DPreviewBitmap))

        // Rasterize from the toolbar's menu: the layer keeps the model's pixels; undo removes them.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Rasterize").performClick()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); layerPixel(x, y) != 0 }
        assertFalse(vm.isCurrentLayer3D)
        compose.settle(vm)
        compose.onNodeWithContentDescription("Undo").performClick()
        compose.settle(vm)
        assertEquals(0, layerPixel(x, y))
    }

    @Test
    fun pickerAndPosePanel() {
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)

        // The layer panel's 3D button opens the picker; a built-in model's card adds its 3D layer.
        if (!vm.quickLayerWindowOpen) compose.onAllNodesWithContentDescription("Layers")[0].performClick()
        compose.settle(vm)
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Layer settings").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("3D models").performClick()
        compose.onNodeWithText("Girl").performClick()
        compose.settle(vm)
        assertEquals("girl", vm.currentLayer3DState?.modelType)
        compose.runOnUiThread { vm.layerPanelOpen = false; vm.quickLayerWindowOpen = false }
        compose.settle(vm)

        // The 3D toolbar opens the pose panel; a preset chip poses the model.
        compose.onNodeWithContentDescription("Pose").performClick()
        compose.settle(vm)
        val standing = vm.live3DPreviewBitmap!!
        compose.onNodeWithText("Sit").performClick()
        compose.settle(vm)
        assertEquals("sit", vm.currentLayer3DState!!.posePreset)
        assertFalse(standing.sameAs(vm.live3DPreviewBitmap))

        // A tap on a joint's slider moves the joint (one undo step); the panel's undo brings it back.
        val sitting = vm.live3DPreviewBitmap!!
        val label = compose.onNodeWithText("Left arm raise", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { down(Offset(label.left + 20f, label.bottom + 12f)); up() }
        compose.settle(vm)
        assertTrue(vm.currentLayer3DState!!.jointAngles["l_arm_pitch"]!! < -60f)
        assertFalse(sitting.sameAs(vm.live3DPreviewBitmap))
        compose.onNodeWithContentDescription("Undo pose").performClick()
        compose.settle(vm)
        assertEquals(null, vm.currentLayer3DState!!.jointAngles["l_arm_pitch"])
        assertTrue(sitting.sameAs(vm.live3DPreviewBitmap))
    }

    /** Little-endian bytes: an Int or Float as 4, a Short as 2, a Byte as 1, a ByteArray as is. */
    private fun bytes(vararg parts: Any): ByteArray {
        val out = ByteArrayOutputStream()
        fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        for (p in parts) out.write(when (p) {
            is Int -> le(4).putInt(p).array()
            is Float -> le(4).putFloat(p).array()
            is Short -> le(2).putShort(p).array()
            is Byte -> byteArrayOf(p)
            else -> p as ByteArray
        })
        return out.toByteArray()
    }

    @Test
    fun pmxWithAdditionalUvParses() {
        val head = "頭".toByteArray()
        val pmx = bytes("PMX ".toByteArray(), 2f, 8.toByte(), byteArrayOf(1, 1, 1, 1, 1, 1, 1, 1), 0, 0, 0, 0,
            // One vertex: position, normal, UV, one additional UV (vec4), BDEF1 on bone 0, edge scale.
            1, 1f, 2f, 3f, 0f, 1f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 0.toByte(), 0.toByte(), 1f,
            0, 0, 0, // no faces, textures, materials
            1, head.size, head, 0, 0f, 15f, 0f, (-1).toByte(), 0, 0.toShort(), 0f, 1f, 0f)
        val model = PmxParser.parse(pmx)
        assertEquals(listOf(1f, 2f, -3f), model.baseMesh.positions.toList())
        assertEquals(0, model.skeleton!!.humanoidMapping["head"])
    }

    @Test
    fun glbJointParentThroughNonJointNodeAndFirstHumanoidMatchKept() {
        val json = ("""{"nodes":[{"name":"Hips","children":[1]},{"name":"Offset","children":[2]},""" +
            """{"name":"LeftHand","children":[3]},{"name":"LeftHandIndex1"}],"skins":[{"joints":[0,2,3]}]}""").toByteArray()
        val glb = bytes("glTF".toByteArray(), 2, 28 + json.size, json.size, "JSON".toByteArray(), json, 0, "BIN\u0000".toByteArray())
        val skeleton = GlbParser.parse(glb).skeleton!!
        // LeftHand hangs under Hips through the Offset node; the finger after it keeps leftHand on the hand.
        assertEquals(0, skeleton.joints[1].parentIndex)
        assertEquals(1, skeleton.humanoidMapping["leftHand"])
    }

    @Test
    fun layerStateKeepsItsJointRestOffsetsThroughJson() {
        val state = Model3DState(jointAngles = mapOf("head" to 10f), jointRestOffsets = mapOf("tail_01_ry" to -4.5f))
        assertEquals(state.jointRestOffsets, Model3DState.fromJson(state.toJsonString())!!.jointRestOffsets)
    }
}
