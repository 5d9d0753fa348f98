package com.ralvalor.paint.core

/**
 * Tracing hooks of the render path and the `debug.ralvalor.*` debug properties. Tracing is off
 * in this build, so the sinks do nothing (like the loggers in perf/); the properties are read
 * from the system properties, falling back to the given default.
 */
object PerfTrace {
    const val enabled = false

    fun tick(name: String, periodMs: Long) {}

    fun tickNanos(name: String, nanos: Long) {}

    fun renderPath(path: Int, nanos: Long, pixels: Long) {}

    fun renderFlip(bytes: Long, pixels: Long) {}

    private fun prop(key: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    } catch (_: Throwable) {
        null
    }

    fun debugPropInt(key: String, default: Int): Int = prop(key)?.trim()?.toIntOrNull() ?: default

    fun debugPropString(key: String, default: String): String = prop(key)?.trim()?.takeIf { it.isNotEmpty() } ?: default
}
