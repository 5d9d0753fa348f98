package com.ralvalor.paint.model

/**
 * 实感笔长按策略的纯函数，不持有可变状态。
 */
object RealInkHoldPolicy {

    /** 仅当工具与生效工具均为 BRUSH 时成立。 */
    fun isRealInkTool(tool: Tool, effTool: Tool): Boolean =
        tool == Tool.BRUSH && effTool == Tool.BRUSH

    /** 支持长按的生效工具：笔刷、橡皮、涂抹。 */
    fun isHoldToolSupported(effTool: Tool): Boolean =
        effTool == Tool.BRUSH || effTool == Tool.ERASER || effTool == Tool.SMUDGE

    /** 有棋盘格且无 3D 可见时才可 bake。 */
    fun bakeSupported(hasCheckerboard: Boolean, has3DVisible: Boolean): Boolean =
        hasCheckerboard && !has3DVisible

    /** 笔刷面板拦截实感笔的充要条件：开着且未锁住。 */
    fun brushPanelBlocksHold(open: Boolean, pinned: Boolean): Boolean = open && !pinned

    /** 色彩面板拦截实感笔的充要条件：开着且未锁住。 */
    fun colorPanelBlocksHold(open: Boolean, pinned: Boolean): Boolean = open && !pinned

    /**
     * 图层面板拦截实感笔的充要条件：开着、未锁住、且不处于滤镜调整穿透状态。
     */
    fun layerPanelBlocksHold(open: Boolean, pinned: Boolean, filterAdjustPassThrough: Boolean): Boolean =
        open && !pinned && !filterAdjustPassThrough

    /** 任一面板或弹窗阻挡即拦截；drawingGuidePanelOpen 不参与判断。 */
    fun overlayPanelsBlockHold(
        brushPanelBlocking: Boolean, layerPanelBlocking: Boolean, colorPanelBlocking: Boolean,
        settingsPanelOpen: Boolean, moreToolsOpen: Boolean, drawingGuidePanelOpen: Boolean = false,
        modalDialogOpen: Boolean = false
    ): Boolean = brushPanelBlocking || layerPanelBlocking || colorPanelBlocking ||
        settingsPanelOpen || moreToolsOpen || modalDialogOpen

    /**
     * Clears once not held, armed and drawn has reached target;
     * a target of Long.MAX_VALUE never clears.
     */
    fun shouldClearAfterDraw(held: Boolean, armed: Boolean, drawnRev: Long, targetRev: Long): Boolean =
        !held && armed && targetRev != Long.MAX_VALUE && drawnRev >= targetRev

    /** Releases only when held and the hold is no longer wanted. */
    fun shouldReleaseOnReject(held: Boolean, wantsHold: Boolean): Boolean =
        held && !wantsHold
}
