package com.valtenix.tv.epg

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

const val DEFAULT_EPG_ARCHIVE_DAYS = 7
const val MIN_EPG_PAST_HORIZON_DAYS = 2L
const val MIN_EPG_FUTURE_COVERAGE_DAYS = 2L
const val EPG_FUTURE_HORIZON_DAYS = 7L
const val MIN_EPG_PROGRAMMES = 3

/** Catch-up lookback in days for [channel]. */
fun effectiveEpgArchiveDays(channel: XtreamLiveStream): Long {
    val d = channel.tv_archive_duration
    if (d > 0L) return d.toLong()
    // Zero or negative duration falls back to 7 days when catch-up is on, else the 2-day minimum
    // past horizon.
    return if (channel.tv_archive == 1) DEFAULT_EPG_ARCHIVE_DAYS.toLong() else MIN_EPG_PAST_HORIZON_DAYS
}

/**
 * True when cached EPG reaches back far enough to cover the channel’s catch-up window.
 */
fun epgStoreCoversArchiveWindow(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000,
): Boolean {
    if (listings.isEmpty()) return false
    val archiveDays = effectiveEpgArchiveDays(channel)
    // With archive 7 days and now 1,000,000, the oldest listing must start at or before 395,200.
    val minStartSec = nowSec - archiveDays * 24L * 60L * 60L
    val oldestStart = listings.minOf { epgListingUnixSeconds(it.start_timestamp) }
    return oldestStart <= minStartSec
}

/**
 * True when cached EPG extends at least [minFutureDays] ahead of [nowSec].
 */
fun epgStoreCoversFutureWindow(
    listings: List<XtreamEpgListing>,
    nowSec: Long = System.currentTimeMillis() / 1000,
    minFutureDays: Long = MIN_EPG_FUTURE_COVERAGE_DAYS,
): Boolean {
    if (listings.isEmpty()) return false
    val minFutureSec = nowSec + minFutureDays * 24L * 60L * 60L
    val newestStop = listings.maxOf { epgListingUnixSeconds(it.stop_timestamp) }
    return newestStop >= minFutureSec
}

fun minExpectedProgrammesForChannel(channel: XtreamLiveStream): Int {
    val horizonDays = effectiveEpgArchiveDays(channel) + EPG_FUTURE_HORIZON_DAYS
    val perDay = 4L
    // Four programmes per day over past plus future days; 7 + 7 days gives 56, and the result is
    // kept between 3 and 96.
    return (horizonDays * perDay).toInt().coerceIn(
        MIN_EPG_PROGRAMMES,
        24 * 4,
    )
}

/** True when stored EPG is too sparse or too short and should be refetched from the API. */
fun epgStoreNeedsApiBackfill(
    listings: List<XtreamEpgListing>?,
    channel: XtreamLiveStream,
    programmeCount: Int = listings?.size ?: 0,
): Boolean {
    // Checked before the null test so a caller-supplied count below the minimum forces a refetch
    // even without listings.
    if (programmeCount < MIN_EPG_PROGRAMMES) return true
    if (listings == null) return true
    if (!epgStoreCoversArchiveWindow(listings, channel)) return true
    if (!epgStoreCoversFutureWindow(listings)) return true
    return programmeCount < minExpectedProgrammesForChannel(channel)
}

/** When catch-up is enabled, marks ended listings inside the archive window as archived. */
fun enrichEpgArchiveFlags(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000,
): List<XtreamEpgListing> {
    if (channel.tv_archive != 1) return listings
    val archiveCutoffSec = nowSec - effectiveEpgArchiveDays(channel) * 24L * 60L * 60L
    return listings.map { row ->
        if (row.has_archive == 1) return@map row
        val start = epgListingUnixSeconds(row.start_timestamp)
        val stop = epgListingUnixSeconds(row.stop_timestamp)
        // Only fully ended rows whose start lies inside the archive window are flagged; rows
        // already flagged pass through unchanged.
        if (stop <= nowSec && start >= archiveCutoffSec) row.copy(has_archive = 1) else row
    }
}

/**
 * Collapse duplicate rows with the same start, stop and title; prefer rows that carry
 * catch-up archive metadata.
 */
fun dedupeEpgListingsPreferArchive(
    listings: List<XtreamEpgListing>,
): List<XtreamEpgListing> {
    return listings
        .groupBy { Triple(it.start_timestamp, it.stop_timestamp, it.title) }
        .map { (_, group) -> group.maxByOrNull { it.has_archive } ?: group.first() }
        .sortedBy { epgListingUnixSeconds(it.start_timestamp) }
}

/** Number of listings that have not ended by [nowSec]. */
fun epgForwardListingCount(
    listings: List<XtreamEpgListing>,
    nowSec: Long = System.currentTimeMillis() / 1000,
): Int = listings.count { row ->
    val start = epgListingUnixSeconds(row.start_timestamp)
    val stop = epgListingUnixSeconds(row.stop_timestamp)
    // Rows whose stop is not after start are ignored as malformed.
    stop > start && stop > nowSec
}
