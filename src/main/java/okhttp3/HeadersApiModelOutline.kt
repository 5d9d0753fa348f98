/*
 * Builds an accessibility CollectionInfo from row, column and hierarchy values, and provides a
 * static method that does nothing.
 */
package okhttp3

import android.view.accessibility.AccessibilityNodeInfo

object HeadersApiModelOutline {

    /**
     * JvmStatic lets Java call this directly on the class instead of through INSTANCE.
     */
    @JvmStatic
    fun createCollectionInfo(
        rowCount: Int,
        columnCount: Int,
        hierarchical: Boolean,
    ): AccessibilityNodeInfo.CollectionInfo {
        return AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, hierarchical)
    }

    @JvmStatic
    fun noOp() {}
}
