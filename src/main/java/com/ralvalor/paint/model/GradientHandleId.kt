/*
 * Int constants for gradient handles, with NONE as -1.
 */
package com.ralvalor.paint.model

object GradientHandleId {
    const val NONE: Int = -1
    const val START: Int = 0
    const val END: Int = 1
    const val MID_BODY: Int = 2
    const val STOP_BASE: Int = 100
}
