package com.valtenix.common.ui

import android.util.Base64
import com.valtenix.shared.model.XtreamEpgListing
import java.util.Calendar
import java.util.TimeZone

private val EpgBelgrade: TimeZone = TimeZone.getTimeZone("Europe/Belgrade")

/** Xtream may send Unix seconds or milliseconds; normalize to seconds for comparisons and [formatShortEpgLine]. */
fun epgUnixSeconds(ts: Long): Long = if (ts > 1_000_000_000_000L) ts / 1000 else ts

/**
 * Xtream [XtreamEpgListing.start_timestamp] / [stop_timestamp] are already **Unix time** (seconds or ms).
 */
fun epgListingUnixSeconds(ts: Long): Long = epgUnixSeconds(ts)

/**
 * Xtream short EPG often uses Base64 for [XtreamEpgListing.title] / [XtreamEpgListing.description].
 * Returns plain text when [text] is empty, too short for base64, not base64, or decodes to non-printable text.
 */
fun decodeEpgText(text: String?): String {
    val t = text?.trim().orEmpty()
    // Strings of four characters or fewer are returned as sent; a short word made only of base64
    // letters would otherwise be decoded into garbage.
    if (t.length <= 4) return t
    if (!t.matches(Regex("^[A-Za-z0-9+/=]+$"))) return t
    return try {
        val bytes = Base64.decode(t, Base64.DEFAULT)
        val s = String(bytes, Charsets.UTF_8)
        // Rejects decodes that produce control characters or bytes that are not UTF-8 (read as
        // U+FFFD), such as a plain word that happens to form valid base64. Codes 127..159 also
        // fail, so the raw text is kept.
        if ('\uFFFD' !in s && s.all { it.isWhitespace() || it.code in 32..126 || it.code >= 160 }) s else t
    } catch (_: Exception) {
        t
    }
}

private fun Int.pad2() = toString().padStart(2, '0')

private fun belgradeCal(epochSec: Long): Calendar {
    val c = Calendar.getInstance(EpgBelgrade)
    c.timeInMillis = epochSec * 1000L
    return c
}

private fun formatBelgradeTimeHm(epochSec: Long): String {
    val c = belgradeCal(epochSec)
    return "${c.get(Calendar.HOUR_OF_DAY).pad2()}:${c.get(Calendar.MINUTE).pad2()}"
}

private fun formatBelgradeDateDmy(epochSec: Long): String {
    val c = belgradeCal(epochSec)
    return "${c.get(Calendar.DAY_OF_MONTH).pad2()}/${(c.get(Calendar.MONTH) + 1).pad2()}/${c.get(Calendar.YEAR)}"
}

/** Archive / catch-up rows only — always Europe/Belgrade. [offsetMinutes] shifts both ends before formatting. */
fun formatArchiveTimeRange(
    startRaw: Long,
    stopRaw: Long,
    offsetMinutes: Int = 0,
): String {
    // Both ends are shifted by the same offset, so the duration is unchanged; -60 moves the range
    // one hour earlier.
    val offSec = offsetMinutes * 60L
    val start = epgListingUnixSeconds(startRaw) + offSec
    val stop = epgListingUnixSeconds(stopRaw) + offSec
    val t1 = formatBelgradeTimeHm(start)
    val t2 = formatBelgradeTimeHm(stop)
    val d1 = formatBelgradeDateDmy(start)
    val d2 = formatBelgradeDateDmy(stop)
    // When both ends fall on the same Belgrade day, the date is shown once. Otherwise each time
    // gets its own date, e.g. "23:30 | 24/04/2026 - 00:30 | 25/04/2026".
    return if (d1 == d2) {
        "$t1 - $t2 | $d1"
    } else {
        "$t1 | $d1 - $t2 | $d2"
    }
}

/** `2026-04-25` → `25/04/2026` (UI uses `/`). */
fun formatArchiveDayHeading(ymd: String): String {
    val parts = ymd.split('-').mapNotNull { it.toIntOrNull() }
    // Input that is not three numeric parts separated by '-' is returned unchanged.
    if (parts.size != 3) return ymd
    val (y, m, d) = parts
    return "${d.pad2()}/${m.pad2()}/$y"
}

/** Stable key for a programme row (Belgrade calendar day from start). */
fun archiveDayKey(startTimestampRaw: Long): String {
    val start = epgListingUnixSeconds(startTimestampRaw)
    val c = belgradeCal(start)
    val y = c.get(Calendar.YEAR)
    val m = (c.get(Calendar.MONTH) + 1).pad2()
    val d = c.get(Calendar.DAY_OF_MONTH).pad2()
    return "$y-$m-$d"
}

private fun XtreamEpgListing.listingRangeSec(): Pair<Long, Long>? {
    val s = epgListingUnixSeconds(start_timestamp)
    val e = epgListingUnixSeconds(stop_timestamp)
    // Ranges where stop is not after start are rejected, so callers never divide by, or show, a
    // zero or negative span.
    if (e <= s) return null
    return s to e
}

/**
 * Whether a short EPG interval is playable for catch-up: airing now, or already ended with an archive.
 * A programme that has not started yet is never playable.
 */
fun listingIsCatchupPlayable(
    listing: XtreamEpgListing,
    nowSec: Long = System.currentTimeMillis() / 1000,
): Boolean {
    val s = epgListingUnixSeconds(listing.start_timestamp)
    val e = epgListingUnixSeconds(listing.stop_timestamp)
    if (e <= s) return false
    if (nowSec < s) return false
    // Ended rows are playable only when has_archive == 1; a row still airing is always playable.
    return nowSec >= s && (nowSec < e || listing.has_archive == 1)
}

/**
 * Catch-up tab: past programmes are playable only if they started within [archiveDurationDays] of [nowSec];
 * rows not yet ended follow [listingIsCatchupPlayable].
 */
fun listingIsCatchupTabPastRowPlayable(
    listing: XtreamEpgListing,
    nowSec: Long,
    archiveDurationDays: Int,
): Boolean {
    val s = epgListingUnixSeconds(listing.start_timestamp)
    val e = epgListingUnixSeconds(listing.stop_timestamp)
    if (e <= s) return false
    // A row still airing, or not started yet, uses the live rule; only rows already ended are
    // checked against the archive window.
    if (nowSec < e) return listingIsCatchupPlayable(listing, nowSec)
    // Zero or negative durations are treated as one day, so the window is never empty or reversed.
    val days = archiveDurationDays.coerceAtLeast(1)
    // Example with days = 7: the cutoff is nowSec - 604_800, and a programme that started earlier
    // than that is not playable.
    val cutoff = nowSec - days.toLong() * 24 * 60 * 60
    return s >= cutoff
}

/**
 * Prefer Xtream [XtreamEpgListing.now_playing] == 1; else overlap with [nowSec]; else first row.
 */
fun pickShortEpgListing(
    listings: List<XtreamEpgListing>,
    nowSec: Long = System.currentTimeMillis() / 1000,
): XtreamEpgListing? {
    if (listings.isEmpty()) return null
    // The server's now_playing flag takes precedence over the local clock.
    listings.firstOrNull { it.now_playing == 1 }?.let { return it }
    for (l in listings) {
        val (s, e) = l.listingRangeSec() ?: continue
        if (nowSec >= s && nowSec < e) return l
    }
    // If nothing overlaps now, the first row in list order is returned, not the nearest one in
    // time.
    return listings.firstOrNull()
}

/**
 * Next row after [current] for “Next” line on live TV.
 * If [current] is null or has an invalid range, pick the first row that
 * starts strictly after [nowSec] so upcoming programmes still show instead of an empty “Next”.
 */
fun pickNextShortEpgListing(
    listings: List<XtreamEpgListing>,
    current: XtreamEpgListing?,
    nowSec: Long = System.currentTimeMillis() / 1000,
): XtreamEpgListing? {
    if (listings.isEmpty()) return null
    // Rows are sorted by start time because the server's order is not relied on.
    val sorted = listings.sortedBy { epgListingUnixSeconds(it.start_timestamp) }
    if (current == null) {
        return sorted.firstOrNull { epgListingUnixSeconds(it.start_timestamp) > nowSec }
    }
    val curStart = epgListingUnixSeconds(current.start_timestamp)
    val curStop = epgListingUnixSeconds(current.stop_timestamp)
    if (curStop <= curStart) {
        return sorted.firstOrNull { epgListingUnixSeconds(it.start_timestamp) > nowSec }
    }
    return sorted.firstOrNull { l ->
        val s = epgListingUnixSeconds(l.start_timestamp)
        val e = epgListingUnixSeconds(l.stop_timestamp)
        // Skips rows whose start and stop both equal the current programme's, so a duplicate copy
        // of [current] is never returned as "Next".
        s >= curStop && (s != curStart || e != curStop)
    }
}

/** Live row currently airing (for list highlight). */
fun listingIsAiringNow(listing: XtreamEpgListing, nowSec: Long): Boolean {
    // As in [pickShortEpgListing], the now_playing flag wins even when the timestamps disagree.
    if (listing.now_playing == 1) return true
    val (s, e) = listing.listingRangeSec() ?: return false
    return nowSec in s until e
}

/** Programme still ahead (full interval ahead of [nowSec]); uses raw start when range is invalid. */
fun listingIsFuture(listing: XtreamEpgListing, nowSec: Long): Boolean {
    val (s, _) = listing.listingRangeSec() ?: return epgListingUnixSeconds(listing.start_timestamp) > nowSec
    return nowSec < s
}

fun formatEpgScheduleLine(
    listing: XtreamEpgListing?,
    noProgramLabel: String = "No programme",
    offsetMinutes: Int = 0,
): String {
    if (listing == null) return noProgramLabel
    val (startRaw, endRaw) = listing.listingRangeSec() ?: return noProgramLabel
    val offSec = offsetMinutes * 60L
    val start = startRaw + offSec
    val end = endRaw + offSec
    val d = formatBelgradeDateDmy(start)
    val t1 = formatBelgradeTimeHm(start)
    val t2 = formatBelgradeTimeHm(end)
    return "$t1 - $t2 | $d"
}

/** Wall-clock progress of [listing] within start/stop (epoch **milliseconds** [nowEpochMs]). */
fun epgProgressForListing(listing: XtreamEpgListing?, nowEpochMs: Long = System.currentTimeMillis()): Float {
    if (listing == null) return 0f
    val (st, en) = listing.listingRangeSec() ?: return 0f
    val nowSec = nowEpochMs / 1000L
    return when {
        nowSec < st -> 0f
        nowSec >= en -> 1f
        else -> {
            // The span is already at least one second, given stop > start; the clamp keeps the
            // division finite regardless.
            val span = (en - st).toFloat().coerceAtLeast(1f)
            ((nowSec - st).toFloat() / span).coerceIn(0f, 1f)
        }
    }
}

fun formatShortEpgLine(listing: XtreamEpgListing?): String {
    if (listing == null) return ""
    val title = decodeEpgText(listing.title).trim()
    // Without a valid range, only the title is shown, capped at 120 characters.
    val (startSec, endSec) = listing.listingRangeSec() ?: return title.take(120)
    val time =
        "${formatBelgradeTimeHm(startSec)} – ${formatBelgradeTimeHm(endSec)} | ${formatBelgradeDateDmy(startSec)}"
    // An empty title drops the " · " separator so the line does not begin with it.
    return if (title.isNotEmpty()) "$title · $time" else time
}
