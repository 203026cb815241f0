package com.valtenix.tv.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.theme.BodleColors
import java.util.Calendar
import java.util.TimeZone

internal const val QUICK_MENU_LEN = 7
private const val LIVE_RECENT_CHANNEL_CAP = 7
const val FAVORITES_GROUP_ID = "__favorites__"
val GlassEdge = BodleColors.panelEdge
val GlassHighlight = BodleColors.green.copy(alpha = 0.18f)
private val CaptionOutlineOffsets = listOf(
    -1f to 0f,
    1f to 0f,
    0f to -1f,
    0f to 1f,
    -1f to -1f,
    1f to -1f,
    -1f to 1f,
    1f to 1f,
)

internal fun isAdultFlag(value: String?): Boolean {
    val v = value?.trim()?.lowercase().orEmpty()
    // Case and surrounding spaces are ignored; null or any other value counts as not adult.
    return v == "1" || v == "true" || v == "yes"
}
val ProgressTsStart = Color(0xFFDC2626)
val ProgressTsEnd = Color(0xFFF87171)
val ProgressTsBuffered = Color(0xFFFECACA)
private val EpgTimelineTileFill = Color(0xFF1E293B).copy(alpha = 0.82f)
private val EpgTimelineTileFillSelected = Color(0xFF1E293B).copy(alpha = 0.94f)
val EpgGuideRowHeight: Dp = 70.dp
/** Hours of guide shown across the viewport width. */
const val EPG_GUIDE_VISIBLE_HOURS = 3f
const val EPG_GUIDE_RENDER_HOURS_CAP = 24L

/** Vertical gap between guide rows. */
val EpgGuideRowSpacing = 6.dp
val EpgGuideRulerHeight = 38.dp
private val ListRowPadV = 5.dp
private val CatColPadV = 1.dp
private val CatColPadH = 4.dp
private val CatColDenseRowPadV = 0.dp
private const val LIVE_LIST_CHANNEL_NAME_SCALE = 2f
/** Minimum width of the collapsed category strip. */
private val CollapsedGroupBarMinWidth = 36.dp
/** Width of the countries column. */
private val CountriesColumnWidth = 198.dp
val ProgressFillStart = Color(0xFF39D66A)
val ProgressFillEnd = Color(0xFF6EE7A0)
val InfobarProgressTrack = Color.White.copy(alpha = 0.14f)

private val ADULT_CATEGORY_KEYWORDS = listOf("adult", "xxx", "18+", "porn", "sex", "erotic")

fun isAdultCategoryName(name: String): Boolean {
    val n = name.lowercase()
    // Substring match, so any name merely containing a keyword is also treated as adult.
    return ADULT_CATEGORY_KEYWORDS.any { n.contains(it) }
}

/** Rounds [unixSec] up to the next whole hour in [tzId]; an exact hour is returned unchanged. */
fun alignUnixToNextHour(unixSec: Long, tzId: String): Long {
    val tz = TimeZone.getTimeZone(tzId)
    val cal = Calendar.getInstance(tz).apply { timeInMillis = unixSec * 1000L }
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    var t = cal.timeInMillis / 1000L
    // Truncating to the hour moves backwards, so only a time that was not already on the hour is
    // pushed forward one hour; adding via the calendar keeps DST transitions correct.
    if (t < unixSec) {
        cal.add(Calendar.HOUR_OF_DAY, 1)
        t = cal.timeInMillis / 1000L
    }
    return t
}

fun formatEpgGuideHourLabel(unixSec: Long): String {
    // Hour labels are always rendered in this fixed zone, independent of the device zone.
    val c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade")).apply { timeInMillis = 1000L * unixSec }
    return liveInfobarPad2(c.get(Calendar.HOUR_OF_DAY)) + ":" + liveInfobarPad2(c.get(Calendar.MINUTE))
}

/**
 * Horizontal centre (px) of the programme at [progIndex] inside a track of [trackWpx] px covering
 * [windowStart]..[windowEnd], or null when that programme is not laid out in the window.
 */
private fun guideProgrammeCenterPxInTrack(
    sorted: List<XtreamEpgListing>,
    progIndex: Int,
    windowStart: Long,
    windowEnd: Long,
    trackWpx: Float,
): Float? {
    // Walks every listing in order, accumulating gap and clipped widths, so the result matches a
    // layout that places tiles left to right with empty gaps between them; assumes [sorted] is
    // ordered by start.
    if (progIndex !in sorted.indices) return null
    // Clamped to one second so an empty or inverted window never divides by zero.
    val totalSec = (windowEnd - windowStart).toFloat().coerceAtLeast(1f)
    var cursor = windowStart
    var accPx = 0f
    for (i in sorted.indices) {
        val p = sorted[i]
        val s = epgListingUnixSeconds(p.start_timestamp)
        val e = epgListingUnixSeconds(p.stop_timestamp)
        // Listings with no positive duration take no width and are never reported, even when they
        // are [progIndex].
        if (e <= s) continue
        val a = maxOf(s, windowStart)
        val b = minOf(e, windowEnd)
        if (b <= a) continue
        // Example: window 18:00-21:00 on a 900 px track, first programme at 18:30, gives a 150 px
        // gap before it.
        val gapSec = (a - cursor).toFloat()
        if (gapSec > 0f) {
            accPx += gapSec / totalSec * trackWpx
        }
        val evSec = (b - a).toFloat()
        val wEv = evSec / totalSec * trackWpx
        if (i == progIndex) {
            return wEv / 2f + accPx
        }
        accPx += wEv
        cursor = b
    }
    return null
}

/** Track width for [durationSec] (at least one hour) at [EPG_GUIDE_VISIBLE_HOURS] per viewport, never narrower than the viewport. */
private fun densityScaledTrackWidth(durationSec: Long, viewportWidth: Dp, density: Density): Dp {
    // Shorter spans are padded to one hour; at 3 visible hours, a 6 h span is twice the viewport
    // width.
    val hours = durationSec.coerceAtLeast(3600L) / 3600f
    val perHour = viewportWidth / EPG_GUIDE_VISIBLE_HOURS
    return (perHour * hours).coerceAtLeast(viewportWidth)
}

fun guideForwardListings(listings: List<XtreamEpgListing>, nowSec: Long): List<XtreamEpgListing> =
    listings.filter { l ->
        val s = epgListingUnixSeconds(l.start_timestamp)
        val e = epgListingUnixSeconds(l.stop_timestamp)
        // Keeps programmes still running or upcoming at [nowSec]; one ending exactly at [nowSec]
        // is dropped.
        e > s && e > nowSec
    }

/** Index of the programme on air at [nowSec], else the next upcoming one, else the last. */
fun indexTodayAnchoredTimeshiftProgram(progs: List<XtreamEpgListing>, nowSec: Long): Int {
    if (progs.isEmpty()) return 0
    val onAir = progs.indexOfFirst { p ->
        val s = epgListingUnixSeconds(p.start_timestamp)
        val e = epgListingUnixSeconds(p.stop_timestamp)
        // End is exclusive so a programme ending at [nowSec] yields to the one starting then.
        nowSec >= s && nowSec < e
    }
    if (onAir >= 0) return onAir
    val nextIx = progs.indexOfFirst { epgListingUnixSeconds(it.start_timestamp) > nowSec }
    if (nextIx >= 0) return nextIx
    // No programme is current or upcoming, so the last one is used.
    return progs.lastIndex.coerceAtLeast(0)
}

fun orderedTimeshiftDateKeys(ymdKeys: List<String>): List<String> =
    ymdKeys.distinct().sortedDescending()

fun pushRecentLiveChannelIds(existing: List<Int>, streamId: Int): List<Int> =
    (listOf(streamId) + existing.filter { it != streamId }).take(LIVE_RECENT_CHANNEL_CAP)

fun resolveRecentLiveChannels(ids: List<Int>, all: List<XtreamLiveStream>): List<XtreamLiveStream> =
    ids.mapNotNull { id -> all.firstOrNull { it.stream_id == id } }
