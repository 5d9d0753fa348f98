/*
 * Gives each panel slot three things: a single bit in an Int mask of active panels (taken from its
 * ordinal), an evadable flag that puts it in the evadable subset, and three dp insets for its
 * shadow (sides, top and bottom). The companion filters the evadable slots from entries once and
 * mirrors them as an array. Inserting or reordering entries shifts every later bit. Because bit is
 * 1 shl ordinal on an Int, ordinals past 31 no longer give distinct bits.
 */
package com.ralvalor.paint.model

// ============================================================
// 可躲避 UI 面板信封
// ============================================================

/**
 * 面板槽位元数据。
 *
 * 每个 entry 是一个绘图区可感知的面板槽位，对应两个独立维度的事实：
 *
 * 1. **bit**：在活跃面板位掩码里占一位。bit 取自
 *    `entry.ordinal`（即声明顺序指定 1<<index），改动枚举顺序等同于改位号。
 * 2. **evadable**：是否纳入可躲避面板集合 [EVADABLE] / [EVADABLE_ARRAY]。
 *
 * **shadow padding**：每项声明自己投影所需的 inset（dp），
 * 分为水平、顶部、底部三项。
 */
@Suppress("MagicNumber")
enum class UiPanelSlot(
    val evadable: Boolean = false,
    val shadowPadHDp: Float = 18f,
    val shadowPadTopDp: Float = 12f,
    val shadowPadBottomDp: Float = 26f,
) {
    // ── 常驻层级面板 ──
    TOP_BAR(
        shadowPadHDp = 12f,
        shadowPadTopDp = 8f,
        shadowPadBottomDp = 16f,
    ),
    TOOL_RAIL(
        shadowPadHDp = 12f,
        shadowPadTopDp = 8f,
        shadowPadBottomDp = 16f,
    ),
    SLIDER_RAIL(
        shadowPadHDp = 12f,
        shadowPadTopDp = 8f,
        shadowPadBottomDp = 16f,
    ),
    /**
     * All three insets are zero, so this slot reserves no shadow padding.
     */
    ANIMATION_TIMELINE(
        shadowPadHDp = 0f,
        shadowPadTopDp = 0f,
        shadowPadBottomDp = 0f,
    ),
    /**
     * Passes no arguments, so it takes the defaults: not evadable, with insets of 18, 12 and 26
     * dp.
     */
    BOTTOM_TOOL_PANEL,
    SOLO_MODE_BAR,
    PICKER_SOURCE_BAR,
    ACTIVE_SELECTION_PILL(
        shadowPadHDp = 12f,
        shadowPadTopDp = 8f,
        shadowPadBottomDp = 16f,
    ),
    SHIFT_TRACE_CAPSULE,

    // ── 中央浮层 ──
    TOP_HUD_TOAST(
        shadowPadHDp = 12f,
        shadowPadTopDp = 8f,
        shadowPadBottomDp = 16f,
    ),
    SAVED_SELECTIONS_POPUP,
    ANIMATION_SETTINGS_CARD,
    LAYER_FILTER_ADJUST_CARD,

    // ── 可躲避且未固定的快捷面板 ──
    QUICK_ACTION(
        evadable = true,
        shadowPadHDp = 16f,
        shadowPadTopDp = 10f,
        shadowPadBottomDp = 22f,
    ),
    /**
     * Ordinal 14, so its bit is 16384. QUICK_ACTION just above has ordinal 13 and bit 8192.
     */
    QUICK_BRUSH(
        evadable = true,
        shadowPadHDp = 16f,
        shadowPadTopDp = 10f,
        shadowPadBottomDp = 22f,
    ),
    QUICK_COLOR(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    ),
    QUICK_OKLCH(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    ),
    QUICK_LAYER(
        evadable = true,
        shadowPadHDp = 16f,
        shadowPadTopDp = 10f,
        shadowPadBottomDp = 24f,
    ),
    REFERENCE_WINDOW(
        evadable = true,
        shadowPadHDp = 16f,
        shadowPadTopDp = 10f,
        shadowPadBottomDp = 24f,
    ),

    // ── 可躲避且已固定的快捷面板 ──
    PINNED_BRUSH_PANEL(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    ),
    PINNED_LAYER_PANEL(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    ),
    PINNED_COLOR_PANEL(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    ),
    /**
     * Last entry at ordinal 22, so the highest bit in use is 4194304.
     */
    DRAWING_GUIDE_PANEL(
        evadable = true,
        shadowPadHDp = 18f,
        shadowPadTopDp = 12f,
        shadowPadBottomDp = 26f,
    );

    /** 该槽位在活跃面板位掩码里的位值（1<<ordinal）。 */
    val bit: Int get() = 1 shl ordinal

    /**
     * COUNT reads entries.size on every access. EVADABLE and EVADABLE_ARRAY are built once, at
     * class initialization. Both hold the ten evadable slots in declaration order, from
     * QUICK_ACTION to DRAWING_GUIDE_PANEL.
     */
    companion object {
        /** UiPanelSlot 总数。 */
        @PublishedApi
        internal val COUNT: Int get() = entries.size

        /** 从 [entries] 派生一次可躲避子集。 */
        @PublishedApi
        internal val EVADABLE: List<UiPanelSlot> = entries.filter { it.evadable }

        /** 可躲避面板集合。 */
        internal val EVADABLE_ARRAY: Array<UiPanelSlot> = EVADABLE.toTypedArray()
    }
}
