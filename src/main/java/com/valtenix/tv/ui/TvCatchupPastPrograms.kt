/*
 * Returns a live channel's finished programmes that started inside its catch-up archive window,
 * newest first.
 */
package com.valtenix.tv.ui

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.effectiveEpgArchiveDays

internal suspend fun TvCatalogService.catchupArchiveListings(
    session: UserSession,
    stream: XtreamLiveStream,
): List<XtreamEpgListing> {
    val client = XtreamApiClient()
    val merged = fetchMergedLiveEpgListings(
        client,
        session,
        stream,
        36,
        epgRepository,
        epgCache,
    )
    // Current time in whole Unix seconds, the unit the filter compares listing timestamps in.
    val now = System.currentTimeMillis() / 1000
    // With 3 archive days, the cutoff is now minus 259200 seconds.
    val archiveCutoff = now - (effectiveEpgArchiveDays(stream) * 24L * 60L * 60L)
    return merged
        .filter { e ->
            val stop = epgListingUnixSeconds(e.stop_timestamp)
            val start = epgListingUnixSeconds(e.start_timestamp)
            // Drops programmes still airing and programmes that started before the cutoff, even if
            // they end after it.
            stop < now && start >= archiveCutoff
        }
        .sortedByDescending { epgListingUnixSeconds(it.start_timestamp) }
}
