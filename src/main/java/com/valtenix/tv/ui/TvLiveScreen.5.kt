package com.valtenix.tv.ui

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.epg.dedupeEpgListingsPreferArchive
import com.valtenix.tv.epg.effectiveEpgArchiveDays
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill
import com.valtenix.tv.epg.TvEpgRepository

/** Fetch live EPG for one channel, preferring stored cache rows before fetching; null on failure. */
suspend fun loadLiveEpgForChannel(
    api: XtreamApiClient,
    session: UserSession,
    channel: XtreamLiveStream,
    shortLimit: Int,
    epgRepository: TvEpgRepository? = null,
    epgCache: TvEpgCache? = null,
): List<XtreamEpgListing>? {
    val fp = liveCatalogFingerprint(session)
    val sid = channel.stream_id
    if (epgCache != null && epgCache.needsMemoryHydration(fp, sid)) {
        val stored = epgCache.getStored(fp, sid)
        // Stored rows are served only when they need no API backfill; otherwise this falls through
        // to the network fetch.
        if (stored != null && !epgStoreNeedsApiBackfill(stored, channel, stored.size)) {
            // Uncapped here so the cache holds the full stored window.
            val windowed = windowEpgListings(stored, channel, capResults = false)
            epgCache.put(fp, sid, windowed, false)
            return windowed
        }
    }
    return try {
        fetchMergedLiveEpgListings(api, session, channel, shortLimit, epgRepository, epgCache)
    } catch (_: Throwable) {
        null
    }
}

fun includeEpgListing(l: XtreamEpgListing, channel: XtreamLiveStream): Boolean {
    val now = System.currentTimeMillis() / 1000
    val archiveCutoff = now - (effectiveEpgArchiveDays(channel) * 24L * 60L * 60L)
    val futureHorizon = now + (7L * 24 * 60 * 60)
    val ts = epgListingUnixSeconds(l.start_timestamp)
    val endsAt = epgListingUnixSeconds(l.stop_timestamp)
    // Drops zero-length or inverted listings before any window test.
    if (endsAt <= ts) return false
    // Compares the end time, so a programme that started before the archive cutoff but is still
    // running at it is kept.
    if (endsAt < archiveCutoff) return false
    // Compares the start time, so anything starting within seven days is kept.
    if (ts > futureHorizon) return false
    return true
}

fun shortEpgFetchLimitForChannel(channel: XtreamLiveStream, requested: Int): Int {
    val archiveDays = effectiveEpgArchiveDays(channel).toLong()
    val archiveWindowDays = archiveDays + 7L
    val archiveListingLimit = (12 * archiveWindowDays).toInt()
    // With 3 archive days the window is 10 days, so the floor is 120 listings; the result is then
    // clamped to 36..576, even if the caller asks for less or more.
    return requested.coerceAtLeast(archiveListingLimit).coerceIn(36, 576)
}

/** Keeps listings inside the channel's archive/future window, dedupes them, and optionally caps the count. */
fun windowEpgListings(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    shortLimit: Int = 36,
    capResults: Boolean = true,
): List<XtreamEpgListing> {
    val windowed = dedupeEpgListingsPreferArchive(listings.filter { includeEpgListing(it, channel) })
        .let { enrichEpgArchiveFlags(it, channel) }
    // Capping happens after filtering and deduping.
    return if (capResults) windowed.take(shortEpgFetchLimitForChannel(channel, shortLimit)) else windowed
}
