/*
 * Checks the pure EPG helpers against a fixed clock: how many archive days a channel gets, which
 * guide rows are flagged as catch-up, and how many rows reach past now.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.epg.effectiveEpgArchiveDays
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.epg.epgForwardListingCount
import org.junit.Assert.assertEquals
import org.junit.Test

/** The EPG window and catch-up archive rules the catalog's EPG work rests on. */
class EpgConstantsTest {
    private val now = 1_000_000_000L
    private val archive = XtreamLiveStream(stream_id = 1, tv_archive = 1, tv_archive_duration = 3)
    private val plain = XtreamLiveStream(stream_id = 2)
    private fun row(start: Long, stop: Long) = XtreamEpgListing(start_timestamp = start, stop_timestamp = stop)

    @Test fun archiveDaysComeFromTheChannelElseSevenForCatchupElseTwo() {
        // Channel 1 has tv_archive 1 and 3 days, so 3; with duration 0 it falls back to 7; channel
        // 2, with no archive, gets 2.
        assertEquals(3L, effectiveEpgArchiveDays(archive))
        assertEquals(7L, effectiveEpgArchiveDays(archive.copy(tv_archive_duration = 0)))
        assertEquals(2L, effectiveEpgArchiveDays(plain))
    }

    @Test fun onlyEndedRowsInsideTheArchiveWindowOfACatchupChannelAreFlagged() {
        // Relative to now, the rows are: ended four days ago (outside the 3-day window), ended
        // half an hour ago (inside it), and on air.
        val rows = listOf(row(now - 4 * 86400, now - 4 * 86400 + 1800), row(now - 3600, now - 1800), row(now - 1800, now + 1800))
        assertEquals(listOf(0, 1, 0), enrichEpgArchiveFlags(rows, archive, now).map { it.has_archive })
        // A channel without catch-up gets its rows back unchanged, unflagged.
        assertEquals(rows, enrichEpgArchiveFlags(rows, plain, now))
        // Only the on-air row stops after now, so the count is 1.
        assertEquals(1, epgForwardListingCount(rows, now))
    }
}
