/*
 * Checks two rules as plain JUnit tests, with no Robolectric runner: how widget pixels map to
 * document coordinates, and which tool may finish or steer a stroke. The coordinate test pins one
 * known point and then requires imageToWidget to undo widgetToImage under pan, zoom, rotation and
 * each flip pair.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.ui.geometry.Offset
import com.ralvalor.paint.model.StrokeDispatch
import com.ralvalor.paint.model.StrokeFinish
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.painting.canvas.imageToWidget
import com.ralvalor.paint.ui.painting.canvas.widgetToImage
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules a stroke rests on: where a touch lands in the document, and who commits the stroke. */
class CanvasRulesTest {
    @Test
    fun widgetAndImageCoordinatesRoundTrip() {
        // The documented example: no pan or rotation, zoom 1, fit 0.5, bitmap half the document.
        assertEquals(Offset(1400f, 1000f), widgetToImage(Offset(600f, 400f), 1000, 800, 0f, 0f, 1f, 0.5f, 0f, 1000, 1000, 2000, 2000))
        for ((flipX, flipY) in listOf(false to false, true to false, false to true, true to true)) {
            val p = Offset(321f, 654f)
            // An uneven pan, a zoom of 1.7 and a rotation of 33 make a term dropped from either
            // direction show up in the round trip.
            val doc = widgetToImage(p, 1000, 800, 35f, -20f, 1.7f, 0.5f, 33f, 1000, 1000, 2000, 2000, flipX, flipY)
            val back = imageToWidget(doc, 1000, 800, 35f, -20f, 1.7f, 0.5f, 33f, 1000, 1000, 2000, 2000, flipX, flipY)
            // The 0.01 tolerance absorbs float rounding through the rotation and back.
            assertEquals(p.x, back.x, 0.01f)
            assertEquals(p.y, back.y, 0.01f)
        }
    }

    @Test
    fun aStrokeIsCommittedOnlyByTheFamilyItBeganWith() {
        assertEquals(StrokeFinish.COMMIT, StrokeDispatch.finish(true, Tool.BRUSH, Tool.ERASER, isCancel = false))
        assertEquals(StrokeFinish.CANCEL, StrokeDispatch.finish(true, Tool.BRUSH, Tool.LIQUIFY, isCancel = false))
        assertEquals(StrokeFinish.CANCEL, StrokeDispatch.finish(true, Tool.BRUSH, Tool.BRUSH, isCancel = true))
        // With no stroke in progress the result is NONE even for a cancel, so nothing is committed
        // or discarded.
        assertEquals(StrokeFinish.NONE, StrokeDispatch.finish(false, Tool.BRUSH, Tool.BRUSH, isCancel = true))
        // During a stroke, moves keep going to the tool it began with even after the current tool
        // changes; with no stroke and a null start tool, the current tool is used.
        assertEquals(Tool.BRUSH, StrokeDispatch.toolForMove(true, Tool.BRUSH, Tool.LIQUIFY))
        assertEquals(Tool.LIQUIFY, StrokeDispatch.toolForMove(false, null, Tool.LIQUIFY))
    }
}
