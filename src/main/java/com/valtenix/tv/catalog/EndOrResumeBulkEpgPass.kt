/*
 * Counts the channels that already have live-browse-depth EPG stored under fingerprint fp and
 * reports that progress. It then takes one of three paths: clear the bulk session when nothing is
 * pending, leave the rest pending while live playback defers catalog EPG, or wait three seconds
 * and resume. Each path ends by notifying epgCache.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.XtreamLiveStream
import kotlinx.coroutines.delay

internal suspend fun TvCatalogService.endOrResumeBulkEpgPass(
    channels: List<XtreamLiveStream>,
    fp: String,
    total: Int,
    reason: String,
) {
    var done = 0
    for (ch in channels) {
        if (epgCache.hasLiveBrowseDepthStored(fp, ch.stream_id)) done++
    }
    val pending = total - done
    epgLog { "bulk short-EPG $reason: $done/$total channels deep enough${if (pending > 0) " ($pending still pending)" else " (complete)"}" }
    updateBackgroundEpgProgress(done, total)
    // For example, with total 40 and 40 stored, pending is 0 and the session state is reset.
    if (pending == 0) {
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        epgCache.notifyUpdated()
        return
    }
    if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
        epgLog { "bulk short-EPG leave pending while live on LOW ($pending left)" }
        epgCache.notifyUpdated()
        return
    }
    delay(3_000)
    resumeBulkEpgIfNeeded(
        if (playbackResourceGate.shouldThrottleBackgroundWork()) "pending after pass (throttled)"
        else "pending after pass",
    )
    epgCache.notifyUpdated()
}
