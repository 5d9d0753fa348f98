/*
 * Orders panel keys by their index in a shared mutable list, reading that list on every
 * comparison.
 */
package com.ralvalor.paint.ui.painting

import androidx.compose.runtime.MutableState

/**
 * 面板排序比较器 — 按用户自定义顺序排列
 */
class PanelOrderComparator(
    private val currentPanelOrderDelegate: MutableState<List<String>>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Keys absent from the list get index 99 and sort after listed ones.
        val ia = currentPanelOrderDelegate.value.indexOf(a).let { if (it < 0) 99 else it }
        val ib = currentPanelOrderDelegate.value.indexOf(b).let { if (it < 0) 99 else it }
        return compareValues(ia, ib)
    }
}
