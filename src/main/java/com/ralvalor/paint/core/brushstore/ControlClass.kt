package com.ralvalor.paint.core.brushstore

/**
 * Override control class: applied live, needs a rebuild, or used by the app only.
 */
enum class ControlClass { LIVE, REBUILD, APP_ONLY }
