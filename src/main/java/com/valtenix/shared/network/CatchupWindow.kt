package com.valtenix.shared.network

/** Normal capped window: 4 hours. */
const val CATCHUP_PLAYBACK_MAX_SPAN_SEC = 4L * 3600L

/** Extended catch-up window: 5 hours. */
const val CATCHUP_EXTENDED_WINDOW_MS = 5L * 3600_000L

/**
 * 18000 seconds.
 */
const val CATCHUP_EXTENDED_WINDOW_SEC = CATCHUP_EXTENDED_WINDOW_MS / 1000L

/** Request stop = start + extended window, capped at now. */
fun extendedCatchupRequestStopSec(startTimestampSec: Long, nowSec: Long = System.currentTimeMillis() / 1000): Long =
    minOf(startTimestampSec + CATCHUP_EXTENDED_WINDOW_SEC, nowSec)
