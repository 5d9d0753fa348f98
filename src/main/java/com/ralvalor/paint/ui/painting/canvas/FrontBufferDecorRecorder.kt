/*
 * Records canvas decorations for the current view size under a given CanvasPose into up to two
 * Pictures. The pixel grid goes into the under picture, and the selection ants plus drawing guides
 * go into the over picture; both are returned as a FrontBufferDecor. record also captures every
 * input it depends on as keys. isStale compares the current inputs against those keys, and
 * invalidate discards them. anyVisible applies the same visibility tests as record without
 * recording anything. The CanvasDrawScope and Density are created once and reused for every over
 * recording.
 */
package com.ralvalor.paint.ui.painting.canvas

import android.graphics.Picture

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.CanvasDecorGeometry
import com.ralvalor.paint.model.CanvasPose
import com.ralvalor.paint.model.DrawingGuideConfig

/**
 * 前缓冲装饰录制器。持有录制用的 [CanvasDrawScope] / [Density]（避免每帧新建），
 * 在指定姿态下把装饰录为两个 [Picture] 打包成 [FrontBufferDecor]。
 */
internal class FrontBufferDecorRecorder(private val view: CanvasTouchView) {

    // 复用录制用 DrawScope + Density（避免每帧新建）。
    private val drawScope = CanvasDrawScope()
    /**
     * Read from the view's context once, at construction, and reused for every recording.
     */
    private val density: Density = Density(view.context)

    // 上次 record 时的输入键；任一变化即需重录。
    private var hasKey = false
    private var keyGrid = false
    /**
     * keyGuide and keyOutline are compared by reference in isStale, so an equal but newly created
     * object still counts as a change. keyPose is compared with equals.
     */
    private var keyGuide: DrawingGuideConfig? = null
    private var keyGuidePanelOpen = false
    private var keyHasSelection = false
    private var keyOutline: Path? = null
    private var keyPose: CanvasPose? = null
    private var keyTransform = false
    private var keyRenderW = -1
    private var keyRenderH = -1
    private var keyDocW = -1
    private var keyDocH = -1
    private var keyViewW = -1
    private var keyViewH = -1
    /**
     * NaN start values never take part in the first comparison, because hasKey is false until
     * record runs.
     */
    private var keyZoom = Float.NaN
    private var keyFit = Float.NaN

    /** 从未录制过，或任一录制输入与上次 [record] 时不同，即返回 true。 */
    fun isStale(v: PaintViewModel, pose: CanvasPose, isTransform: Boolean): Boolean {
        // Returns true before the first record, and again after invalidate.
        if (!hasKey) return true
        return keyGuide !== v.drawingGuide || keyOutline !== v.selectionOutlinePath ||
            keyHasSelection != v.hasSelection || keyTransform != isTransform ||
            keyGrid != v.pixelGridEnabled || keyPose != pose ||
            keyRenderW != v.renderW || keyRenderH != v.renderH || keyDocW != v.docWidth ||
            keyDocH != v.docHeight || keyGuidePanelOpen != v.drawingGuidePanelOpen ||
            keyViewW != view.width || keyViewH != view.height || keyZoom != view.canvasZoom ||
            keyFit != view.canvasFitScale
    }

    /** 清除键，强制下次重录。 */
    fun invalidate() {
        // Only the reference-typed keys are cleared, which drops the objects they hold. Clearing
        // hasKey alone is enough to make isStale return true.
        hasKey = false
        keyGuide = null
        keyOutline = null
        keyPose = null
    }

    /**
     * The grid test comes first because the grid does not depend on the overlay bitmap size.
     * Guides and the selection outline need a positive width and height, exactly as in record.
     */
    fun anyVisible(v: PaintViewModel, pose: CanvasPose, isTransform: Boolean): Boolean {
        if (view.width <= 0 || view.height <= 0) return false
        val grid = CanvasDecorGeometry.pixelGridDrawn(v.pixelGridEnabled, pose.scale)
        if (grid) return true
        val bw = CanvasDecorGeometry.overlayBitmapSize(v.renderW, v.docWidth)
        val bh = CanvasDecorGeometry.overlayBitmapSize(v.renderH, v.docHeight)
        if (bw <= 0 || bh <= 0) return false
        if (CanvasDecorGeometry.guidesVisible(v.drawingGuide)) return true
        val outlinePath = v.selectionOutlinePath
        return outlinePath != null && CanvasDecorGeometry.selectionOutlineVisible(
            v.hasSelection, isTransform, false, v.selectionMode)
    }

    /**
     * 在指定 [pose] 下分别录制像素网格（under）与选区蚂蚁线 + 绘图参考线（over）两层；两层皆空返回 null。
     * 同时记下本次输入作为 [isStale] 的比较键。
     *
     * @param forMask true 时以 mask 形式录制蚂蚁线
     * @param antsPhase 蚂蚁线相位
     */
    fun record(
        v: PaintViewModel,
        pose: CanvasPose,
        isTransform: Boolean,
        forMask: Boolean = false,
        antsPhase: Float = 0f,
    ): FrontBufferDecor? {
        val w = view.width; val h = view.height
        // The keys are stored before the size and visibility exits, so a record call that returns
        // null still makes isStale false until some input changes.
        hasKey = true
        keyGuide = v.drawingGuide
        keyOutline = v.selectionOutlinePath
        keyHasSelection = v.hasSelection
        keyTransform = isTransform
        keyGrid = v.pixelGridEnabled
        keyPose = pose
        keyRenderW = v.renderW
        keyRenderH = v.renderH
        keyDocW = v.docWidth
        keyDocH = v.docHeight
        keyGuidePanelOpen = v.drawingGuidePanelOpen
        keyViewW = w
        keyViewH = h
        keyZoom = view.canvasZoom
        keyFit = view.canvasFitScale
        if (w <= 0 || h <= 0) return null
        val gridDrawn = CanvasDecorGeometry.pixelGridDrawn(v.pixelGridEnabled, pose.scale)
        val guidesVisible = CanvasDecorGeometry.guidesVisible(v.drawingGuide)
        val outlinePath = v.selectionOutlinePath
        val selectionVisible = outlinePath != null && CanvasDecorGeometry.selectionOutlineVisible(
            v.hasSelection, isTransform, false, v.selectionMode)
        val bw = CanvasDecorGeometry.overlayBitmapSize(v.renderW, v.docWidth).toFloat()
        val bh = CanvasDecorGeometry.overlayBitmapSize(v.renderH, v.docHeight).toFloat()
        // For example, if guides are visible but overlayBitmapSize gives 0 for the width, no over
        // picture is recorded.
        val needCanvas = (guidesVisible || selectionVisible) && bw > 0f && bh > 0f
        if (!gridDrawn && !needCanvas) return null

        var under: Picture? = null
        if (gridDrawn) {
            // 像素网格：按 pose 变换后直接画在 Android Canvas 上。
            under = Picture()
            val c = under.beginRecording(w, h)
            // Canvas transforms apply to later drawing in reverse order. A point is therefore
            // mirrored first, then scaled, rotated, and finally moved to the pose center.
            c.translate(pose.centerX, pose.centerY)
            c.rotate(pose.rotation)
            c.scale(pose.scale, pose.scale)
            // The mirroring scale is skipped when neither sign is negative.
            if (pose.signX < 0 || pose.signY < 0) {
                c.scale(pose.signX, pose.signY)
            }
            view.drawPixelGrid(c, v, pose.scale, pose.bmpW, pose.bmpH)
            under.endRecording()
        }
        var over: Picture? = null
        if (needCanvas) {
            over = Picture()
            val c = over.beginRecording(w, h)
            // Wraps the recording Android Canvas so that Compose DrawScope calls are captured into
            // the Picture.
            val acs = ComposeCanvas(c)
            val zoom = view.canvasZoom
            val fit = view.canvasFitScale
            // 录制形同 view matrix：translate(centerX, centerY).rotate(rotation).scale(s, s).scale(signX, signY)
            drawScope.draw(density, LayoutDirection.Ltr, acs, Size(w.toFloat(), h.toFloat())) {
                translate(pose.centerX, pose.centerY) {
                    rotate(pose.rotation, Offset.Zero) {
                        scale(pose.scale, pose.scale, Offset.Zero) {
                            scale(pose.signX, pose.signY, Offset.Zero) {
                                if (selectionVisible) {
                                    // forMask picks the mask variant of the ants, which takes no
                                    // phase.
                                    if (forMask) with(CanvasDecorDraw) { drawSelectionAntsMask(outlinePath!!, pose.scale) }
                                    else with(CanvasDecorDraw) { drawSelectionAnts(outlinePath!!, pose.scale, antsPhase) }
                                }
                                // The guides are drawn after the ants, so they appear above them
                                // in the over picture.
                                drawDrawingGuides(v, bw, bh, zoom, fit)
                            }
                        }
                    }
                }
            }
            over.endRecording()
        }

        // The pose is stored with the pictures, which records the transform they were made under.
        return if (under == null && over == null) null else FrontBufferDecor(under, over, pose)
    }

}
