/*
 * Builds a comparator that sorts panel ids by their index in panelOrder; ids missing from it get
 * rank 99.
 */
package com.ralvalor.paint.ui.painting

import com.ralvalor.paint.model.FloatingUiConfig

internal val panelOrderComparator2: (FloatingUiConfig) -> Comparator<String> = { config ->
    compareBy { id -> config.panelOrder.indexOf(id).let { if (it < 0) 99 else it } }
}
