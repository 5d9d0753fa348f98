package com.ralvalor.paint.core

/** The last user actions, kept in memory for crash and diagnostics reports. */
object Breadcrumbs {
    private const val MAX = 100
    private val entries = ArrayDeque<String>()

    @Synchronized
    fun record(category: String, message: String) {
        if (entries.size == MAX) entries.removeFirst()
        entries.addLast("${System.currentTimeMillis()} [$category] $message")
    }

    @Synchronized
    fun snapshot(): List<String> = entries.toList()
}
