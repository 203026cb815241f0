package com.valtenix.shared.network

private const val CATCHUP_LIVE_EDGE_MAX_MS = 30_000L
private const val CATCHUP_EPG_SLACK_MS = 120_000L
private const val CATCHUP_EPG_MIN_RATIO = 0.8

/** EPG timestamps may be Unix seconds or milliseconds; normalizes to seconds. */
fun epgUnixSeconds(ts: Long): Long =
    if (ts > 1_000_000_000_000L) ts / 1000L else ts

/**
 * True when a catch-up manifest looks plausible for the requested EPG window.
 *
 * Rejects live-edge manifests and manifests that are too short vs EPG.
 */
fun isCatchupManifestPlausible(manifestMs: Long, epgMs: Long): Boolean {
    // 30 s or less is treated as a live-edge stub, never a real programme.
    if (manifestMs <= CATCHUP_LIVE_EDGE_MAX_MS) return false
    // Without an EPG length, anything over one minute is accepted.
    if (epgMs <= 0L) return manifestMs > 60_000L
    // Within two minutes of the EPG length passes; e.g. epg 3600 s accepts 3480 s.
    if (manifestMs >= epgMs - CATCHUP_EPG_SLACK_MS) return true
    // Otherwise at least 80% is needed; for epg 3600 s, 2880 s passes.
    return manifestMs >= (epgMs * CATCHUP_EPG_MIN_RATIO).toLong()
}

/** Manifest exists but is too short / truncated for the requested EPG window. */
fun isCatchupManifestFalseSuccess(manifestMs: Long, epgMs: Long): Boolean =
    epgMs > 0L && !isCatchupManifestPlausible(manifestMs, epgMs)

/**
 * Auto-advance at the EPG end when the manifest duration is unknown or shorter
 * than the EPG window by more than the slack.
 */
fun catchupUseEpgEndForAutoAdvance(manifestMs: Long, epgMs: Long?): Boolean =
    when {
        // Without a positive EPG length there is no EPG end to advance at.
        epgMs != null && epgMs > 0L -> {
            if (manifestMs <= 0L) true
            else epgMs > manifestMs + CATCHUP_EPG_SLACK_MS
        }
        else -> false
    }
