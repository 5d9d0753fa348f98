package com.ralvalor.paint.model

/**
 * Pure policy for the quiet window after painting and document loads.
 * Every entry takes its inputs as parameters.
 */
object FrontBufferQuiet {

  /**
   * Next value for the quiet window: while already painting the existing
   * deadline is kept; otherwise it is pushed to at least now + [quietMs].
   */
  fun untilMs(
    alreadyPainting: Boolean,
    nowUptimeMs: Long,
    quietMs: Long,
    existingUntilMs: Long,
  ): Long = if (alreadyPainting) existingUntilMs else maxOf(existingUntilMs, nowUptimeMs + quietMs)

  /** After a document load finishes, a [quietMs]-wide window opens from now. */
  fun onDocumentLoaded(
    nowUptimeMs: Long,
    quietMs: Long,
  ): Long = nowUptimeMs + quietMs
}
