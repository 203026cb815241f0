package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.epg.dedupeEpgListingsPreferArchive
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill
import com.valtenix.tv.liveCatalogFingerprint

/**
 * Any failure yields null rather than an exception.
 */
suspend fun loadLiveCurrentProgrammeForChannel(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    epgCache: TvEpgCache? = null
): List<XtreamEpgListing>? =
    runCatching { fetchCurrentProgrammeOnly(api, session, channel, epgCache) }.getOrNull()

suspend fun fetchMergedLiveEpgListings(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    shortLimit: Int,
    epgRepository: TvEpgRepository? = null,
    epgCache: TvEpgCache? = null
): List<XtreamEpgListing> {
    val fp = liveCatalogFingerprint(session)
    val sid = channel.stream_id
    // In-memory cache first, then the persistent EPG store.
    val fromStore = epgCache?.getStored(fp, sid) ?: epgRepository?.getListings(fp, sid)
    // A stored list is served only when it needs no API backfill; otherwise it is merged with API
    // results below rather than discarded.
    if (fromStore != null && !epgStoreNeedsApiBackfill(fromStore, channel, fromStore.size)) {
        val windowed = windowEpgListings(fromStore, channel, capResults = false)
        epgCache?.put(fp, sid, windowed, false)
        return windowed
    }
    val apiLimit = shortEpgFetchLimitForChannel(channel, shortLimit)
    val sidStr = sid.toString()
    // Each API call fails independently to an empty list, so one failing endpoint still lets the
    // other and the store contribute.
    val table = runCatching { api.getSimpleDataTable(session, sidStr).epg_listings }
        .getOrElse { emptyList() }
    val short = runCatching { api.getShortEpg(session, sidStr, apiLimit).epg_listings }
        .getOrElse { emptyList() }
    // Store entries go last in the concatenation; duplicates are resolved by the dedupe helper,
    // which prefers archive entries.
    val merged = dedupeEpgListingsPreferArchive(
        (table + short + (fromStore ?: emptyList())).filter { includeEpgListing(it, channel) }
    )
    // An empty merge is not cached or persisted, so a later call retries the API.
    if (merged.isNotEmpty()) {
        epgCache?.put(fp, sid, merged, false)
        epgCache?.persist(fp, sid, merged)
    }
    return windowEpgListings(merged, channel, apiLimit, true)
}
