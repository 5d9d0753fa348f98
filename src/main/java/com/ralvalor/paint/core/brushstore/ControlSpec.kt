package com.ralvalor.paint.core.brushstore

import com.ralvalor.paint.core.BrushParams

class ControlSpec(
    val id: ControlId,
    val get: (BrushParams) -> Any?,
    val set: (BrushParams, Any?) -> BrushParams,
    val read: ((String) -> Any?)? = null,
    val write: ((String, Any?, BrushParams) -> String)? = null,
    /** Whether the control applies in the given preset context. */
    val applicable: (PresetContext) -> Boolean = { !it.isMyPaint },
    /** Normalizes a value; identity by default. */
    val normalize: (Any) -> Any = { it },
)
