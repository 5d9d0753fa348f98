package com.ralvalor.paint.model

data class FloatingUiConfig(
    val enabled: Boolean = false,
    val topBarPosition: PanelPosition = PanelPosition(PanelEdge.TOP, PanelAlignment.END),
    val toolRailPosition: PanelPosition = PanelPosition(PanelEdge.LEFT, PanelAlignment.START),
    val sliderRailPosition: PanelPosition = PanelPosition(PanelEdge.LEFT, PanelAlignment.END),
    val marginDp: Int = 12,
    val scale: Float = 1.0f,
    /**
     * QuickActions shown in the top bar, in display order. Empty by default.
     */
    val topBarActions: List<QuickAction> = emptyList(),
    /**
     * Order of the three floating panels, as panel tokens
     * ("TOPBAR", "TOOLRAIL", "SLIDERRAIL").
     */
    val panelOrder: List<String> = DEFAULT_PANEL_ORDER,
) {

    /**
     * Inward margin (dp) for a popup hanging from a panel at [hostPos].
     *
     * Every other panel sharing [hostPos] adds one strip (46dp on a
     * horizontal edge, 48dp otherwise), then the popup (36dp) and a fixed
     * 14dp gap are added. Strip and popup sizes are scaled by 1.13 × [scale];
     * the sum is rounded to the nearest integer and added to [marginDp].
     */
    fun popupInwardMarginDp(hostPos: PanelPosition): Int {
        val freeBundles = listOf(topBarPosition, toolRailPosition, sliderRailPosition)
            .count { it == hostPos }
        // The host panel is among those counted, so it is dropped. When no panel sits at hostPos
        // the count is 0, and this clamps it to 0 rather than -1.
        val siblingsBefore = (freeBundles - 1).coerceAtLeast(0)
        val aS = scale * 1.13f
        val stripPx = if (hostPos.edge.isHorizontal) 46f * aS else 48f * aS
        val popupPx = aS * 36f
        // This gap does not scale with the panels.
        val breathingPx = 14f
        // For example, at scale 1 on a horizontal edge with all three panels at hostPos:
        // round(2×51.98 + 40.68 + 14) = 159, plus marginDp 12 gives 171.
        return marginDp + kotlin.math.round(siblingsBefore * stripPx + popupPx + breathingPx).toInt()
    }

    companion object {
        /**
         * Default tokens for the three floating panels, in default order.
         */
        val DEFAULT_PANEL_ORDER: List<String> = listOf("TOOLRAIL", "SLIDERRAIL", "TOPBAR")
    }
}
