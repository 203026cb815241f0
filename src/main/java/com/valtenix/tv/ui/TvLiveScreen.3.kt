package com.valtenix.tv.ui

import com.valtenix.common.ui.pickNextShortEpgListing
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.epg.dedupeEpgListingsPreferArchive
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.epg.epgForwardListingCount

/**
 * Returns forward EPG listings for [channel], trying the in-memory cache, then the stored cache,
 * before asking the provider. Provider failures yield an empty list.
 */
suspend fun fetchForwardLiveEpgListings(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    mode: ForwardEpgFetchMode = ForwardEpgFetchMode.LiveBrowse,
    epgCache: TvEpgCache? = null,
): List<XtreamEpgListing> {
    val fp = liveCatalogFingerprint(session)
    val sid = channel.stream_id
    val nowSec = System.currentTimeMillis() / 1000
    // The provider limit is 8 rows for current-only and 24 for live browse, matching the default
    // maxRows of the live-browse slice.
    val fetchLimit = when (mode) {
        ForwardEpgFetchMode.CurrentOnly -> 8
        ForwardEpgFetchMode.LiveBrowse -> 24
    }

    epgCache?.getFromMemory(fp, sid)?.let { mem ->
        val ok = when (mode) {
            ForwardEpgFetchMode.CurrentOnly -> pickShortEpgListing(mem, nowSec) != null
            ForwardEpgFetchMode.LiveBrowse -> !epgCache.needsLiveBrowseDepthBackfill(fp, sid, nowSec)
        }
        if (ok) return mem
    }
    // The stored copy is re-sliced against the current time because its rows may have ended since
    // they were saved.
    epgCache?.getStored(fp, sid)?.let { stored ->
        val sliced = finalizeForwardListings(mode, nowSec, channel, stored)
        if (sliced.isNotEmpty()) {
            val ok = when (mode) {
                ForwardEpgFetchMode.CurrentOnly -> pickShortEpgListing(sliced, nowSec) != null
                // Live browse accepts stored rows only if a current programme exists and at least
                // four forward rows remain; otherwise the provider is asked for fresh depth.
                ForwardEpgFetchMode.LiveBrowse ->
                    pickShortEpgListing(sliced, nowSec) != null &&
                        epgForwardListingCount(sliced, nowSec) >= 4
            }
            if (ok) {
                // Stored rows that qualify are promoted to memory so the next call takes the first
                // branch.
                epgCache.put(fp, sid, sliced, notify = false)
                return sliced
            }
        }
    }

    // Any provider error, including a thrown exception, becomes an empty list; an empty result is
    // neither cached in memory nor persisted.
    val rawListings = runCatching {
        api.getShortEpg(session, sid.toString(), limit = fetchLimit).epg_listings
    }.getOrDefault(emptyList())
    // When no fetched row falls in the forward window, the raw provider rows are still passed on,
    // so the slicing below decides what is shown instead of returning nothing.
    val forward = filterForwardEpgWindow(rawListings, channel, nowSec).ifEmpty { rawListings }
    val result = finalizeForwardListings(mode, nowSec, channel, forward)
    if (result.isNotEmpty()) {
        epgCache?.put(fp, sid, result, notify = false)
        // Only live-browse results are persisted; current-only results are short (at most two
        // rows) and stay in memory alone.
        if (mode == ForwardEpgFetchMode.LiveBrowse) {
            epgCache?.persist(fp, sid, result)
        }
    }
    return result
}

private fun finalizeForwardListings(
    mode: ForwardEpgFetchMode,
    nowSec: Long,
    channel: XtreamLiveStream,
    rows: List<XtreamEpgListing>,
): List<XtreamEpgListing> = when (mode) {
    ForwardEpgFetchMode.CurrentOnly ->
        sliceStage1EpgListings(rows, nowSec).ifEmpty {
            filterForwardEpgWindow(rows, channel, nowSec).take(2)
        }
    ForwardEpgFetchMode.LiveBrowse -> sliceLiveBrowseEpgListings(rows, channel, nowSec)
}

/** Stage 1: current + next only. */
internal fun sliceStage1EpgListings(
    listings: List<XtreamEpgListing>,
    nowSec: Long = System.currentTimeMillis() / 1000,
): List<XtreamEpgListing> {
    if (listings.isEmpty()) return emptyList()
    val now = pickShortEpgListing(listings, nowSec) ?: return emptyList()
    val next = pickNextShortEpgListing(listings, now, nowSec)
    return listOfNotNull(now, next).take(2)
}

internal fun sliceLiveBrowseEpgListings(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000,
    maxRows: Int = 24,
): List<XtreamEpgListing> {
    if (listings.isEmpty()) return emptyList()
    // The forward window spans 24 hours: with nowSec = 1000, rows starting at or before 87400 and
    // ending after 1000 are kept.
    val windowEnd = nowSec + 86400L
    val inWindow = enrichEpgArchiveFlags(
        dedupeEpgListingsPreferArchive(listings.filter { includeEpgListing(it, channel) }),
        channel,
        nowSec,
    )
    val forward = inWindow.filter { listing ->
        epgListingUnixSeconds(listing.stop_timestamp) > nowSec &&
            epgListingUnixSeconds(listing.start_timestamp) <= windowEnd
    }
    // A row already running counts as forward because only its stop must lie after now.
    if (forward.isNotEmpty()) return forward.take(maxRows)
    val stage1 = sliceStage1EpgListings(inWindow, nowSec)
    // With nothing forward, current and next are tried, then the first in-window rows, never fewer
    // than two.
    return stage1.ifEmpty { inWindow.take(maxRows.coerceAtLeast(2)) }
}

/**
 * Current + next programme for a channel, forward-only.
 * Returns an empty list when no usable programme info is available.
 */
suspend fun fetchCurrentProgrammeOnly(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    epgCache: TvEpgCache? = null,
): List<XtreamEpgListing> =
    fetchForwardLiveEpgListings(api, session, channel, ForwardEpgFetchMode.CurrentOnly, epgCache)

/** Live-browse depth fetch (up to ~24h ahead). */
suspend fun fetchLiveBrowseEpgDepth(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    epgCache: TvEpgCache? = null,
): List<XtreamEpgListing> =
    fetchForwardLiveEpgListings(api, session, channel, ForwardEpgFetchMode.LiveBrowse, epgCache)

/** Live-browse depth fetch for one channel; returns null on failure. */
suspend fun loadLiveBrowseEpgForChannel(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    epgCache: TvEpgCache? = null,
): List<XtreamEpgListing>? = runCatching {
    // Exceptions thrown by the fetch become null here, unlike the empty list returned for provider
    // failures.
    fetchLiveBrowseEpgDepth(api, session, channel, epgCache)
}.getOrNull()
