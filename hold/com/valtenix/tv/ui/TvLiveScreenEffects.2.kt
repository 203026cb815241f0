package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill

private fun channelNeedsLiveBrowseDepthWork(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    val sid = channel.stream_id
    val cache = catalogService?.epgCache
    if (cache != null && !cache.needsLiveBrowseDepthBackfill(sessionCatalogKey, sid)) {
        return false
    }
    val ui = c.epgListingsByChannel[sid].orEmpty()
    if (ui.isNotEmpty()) {
        val now = System.currentTimeMillis() / 1000
        // The UI already has a current programme and at least four upcoming ones, so no deeper
        // fetch is needed for this channel.
        if (pickShortEpgListing(ui, now) != null &&
            guideForwardListings(ui, now).size >= 4
        ) {
            return false
        }
    }
    // Reached with a non-null cache only when the cache still wants backfill, so this is true
    // unless an earlier check returned.
    return cache == null || cache.needsLiveBrowseDepthBackfill(sessionCatalogKey, sid)
}

internal suspend fun channelNeedsFullEpgWork(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    val sid = channel.stream_id
    val epgCache = catalogService?.epgCache
    if (epgCache != null) {
        if (epgCache.needsMemoryHydration(sessionCatalogKey, sid)) return true
        if (epgCache.needsBackfillStored(sessionCatalogKey, channel)) return true
    }
    val ui = c.epgListingsByChannel[sid].orEmpty()
    // With no listings in the UI, work is needed only when there is no cache to consult; a present
    // cache already passed both checks above.
    if (ui.isEmpty()) return epgCache == null
    return epgStoreNeedsApiBackfill(
        ui,
        channel,
        ui.size,
    )
}

private fun nearbyChannelIds(filtered: List<XtreamLiveStream>, centerIdx: Int, max: Int = 96): List<Int> {
    if (filtered.isEmpty()) return emptyList()
    // An out-of-range centre index is clamped, so a stale selection still yields a window.
    val cx = centerIdx.coerceIn(0, filtered.lastIndex)
    // Never below 1, so a max of 0 or 1 still centres on at least one row.
    val half = (max / 2).coerceAtLeast(1)
    val start = (cx - half).coerceAtLeast(0)
    val end = (start + max).coerceAtMost(filtered.size)
    // If the window ran past the end of the list, shift its start back so it still spans max rows;
    // e.g. 200 rows, centre 190, max 96: start 142, end 200, adjusted start 104.
    val adjStart = (end - max).coerceAtLeast(0)
    return filtered.subList(adjStart, end).map { it.stream_id }
}

private fun visibleChannelIds(
    filtered: List<XtreamLiveStream>,
    listState: LazyListState,
    padding: Int = 6,
): List<Int> {
    val info = listState.layoutInfo.visibleItemsInfo
    if (info.isEmpty() || filtered.isEmpty()) return emptyList()
    val first = info.minOf { it.index }
    val last = info.maxOf { it.index }
    val start = (first - padding).coerceAtLeast(0)
    // Visible indices are clamped to the filtered list, so an index past its end can never be
    // read.
    val end = (last + padding).coerceAtMost(filtered.lastIndex)
    return (start..end).map { filtered[it].stream_id }
}

/**
 * While the list is scrolling we hydrate the **visible rows + 6** on each side plus the selected channel.
 * Otherwise (or for [fullList]) a **96-row** window centered on [TvLiveScreenController.chIdx] is used.
 */
internal fun scrollAwareHydrateChannelIds(
    filtered: List<XtreamLiveStream>,
    c: TvLiveScreenController,
    fullList: Boolean,
    window: Int = 96,
): List<Int> =
    when {
        fullList -> nearbyChannelIds(filtered, c.chIdx, window)
        c.isChListScrolling -> {
            // The selected channel is added even when it has scrolled off screen; distinct drops
            // the duplicate when it is visible.
            val vis = visibleChannelIds(filtered, c.chListState)
            (vis + listOfNotNull(c.selectedChannel?.stream_id))
                .distinct()
        }
        else -> nearbyChannelIds(filtered, c.chIdx, window)
    }

/**
 * Same gate as [channelNeedsLiveBrowseDepthWork], but also skips channels whose
 * live browse depth is already stored in the EPG cache.
 */
internal suspend fun channelNeedsLiveBrowseDepthWorkStored(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    if (!channelNeedsLiveBrowseDepthWork(catalogService, sessionCatalogKey, c, channel)) return false
    // Without a cache nothing can be stored yet, so the work stays needed.
    val cache = catalogService?.epgCache ?: return true
    val sid = channel.stream_id
    return !cache.hasLiveBrowseDepthStored(sessionCatalogKey, sid)
}
