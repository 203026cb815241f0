/*
 * Fetches, trims and caches per-channel EPG listings, does the time and pixel math for the
 * programme guide and timeshift lists, and hosts the live TV screen composable along with small
 * drawing helpers. EPG requests check the in-memory cache first, then stored rows, and only then
 * the Xtream API. Results are trimmed by one of the forward or window filters and written back to
 * the cache. TvLiveScreen keeps its mutable state on a controller that is created anew for each
 * session catalog fingerprint. From it the screen derives the filtered channels, the guide
 * channels and the day's timeshift programmes, and passes the same values to TvLiveScreenEffects
 * and then TvLiveScreenChrome. The constants at the end set the fetch limits, stored row counts
 * and time horizons that the EPG helpers use.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.listingIsCatchupPlayable
import com.valtenix.common.ui.listingSame
import com.valtenix.common.ui.pickNextShortEpgListing
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.StartupLoadState
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.epg.dedupeEpgListingsPreferArchive
import com.valtenix.tv.epg.effectiveEpgArchiveDays
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.epg.epgForwardListingCount
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.theme.BodleColors
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.flowOf

internal const val QUICK_MENU_LEN = 7
/**
 * Upper bound used by pushRecentLiveChannelIds: the recent-channel list never holds more than
 * seven ids.
 */
private const val LIVE_RECENT_CHANNEL_CAP = 7
/**
 * Sentinel category id that makes TvLiveScreen show favourite channels instead of one category; it
 * is compared before any real category id.
 */
const val FAVORITES_GROUP_ID = "__favorites__"
val GlassEdge = BodleColors.panelEdge
val GlassHighlight = BodleColors.green.copy(alpha = 0.18f)
/**
 * Four side and four corner unit directions; OutlinedTvCaptionText multiplies each by the stroke
 * width and draws one black copy of the caption at every resulting offset.
 */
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

/**
 * Trims and lowercases before comparing, so " Yes " and "TRUE" count as adult while null, "" or
 * "2" do not.
 */
internal fun isAdultFlag(value: String?): Boolean {
    val v = value?.trim()?.lowercase().orEmpty()
    return v == "1" || v == "true" || v == "yes"
}
val ProgressTsStart = Color(0xFFDC2626)
val ProgressTsEnd = Color(0xFFF87171)
val ProgressTsBuffered = Color(0xFFFECACA)
val EpgGuideRowHeight: Dp = 70.dp
/** Hours of guide shown across the viewport width. */
const val EPG_GUIDE_VISIBLE_HOURS = 3f
const val EPG_GUIDE_RENDER_HOURS_CAP = 24L

/** Vertical gap between guide rows. */
val EpgGuideRowSpacing = 6.dp
val EpgGuideRulerHeight = 38.dp
private const val LIVE_LIST_CHANNEL_NAME_SCALE = 2f
/** Minimum width of the collapsed category strip. */
private val CollapsedGroupBarMinWidth = 36.dp
/** Width of the countries column. */
val CountriesColumnWidth = 198.dp
val ProgressFillStart = Color(0xFF39D66A)
val ProgressFillEnd = Color(0xFF6EE7A0)
val InfobarProgressTrack = Color.White.copy(alpha = 0.14f)

private val ADULT_CATEGORY_KEYWORDS = listOf("adult", "xxx", "18+", "porn", "sex", "erotic")

/**
 * Matching is by substring on the lowercased name, so a name containing any keyword anywhere
 * counts; TvLiveScreen turns the matches into its set of adult category ids.
 */
fun isAdultCategoryName(name: String): Boolean {
    val n = name.lowercase()
    return ADULT_CATEGORY_KEYWORDS.any { n.contains(it) }
}

/** Rounds [unixSec] up to the next whole hour in [tzId]; an exact hour is returned unchanged. */
fun alignUnixToNextHour(unixSec: Long, tzId: String): Long {
    // TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad zone string still yields
    // an hour boundary, just in GMT.
    val tz = TimeZone.getTimeZone(tzId)
    val cal = Calendar.getInstance(tz).apply { timeInMillis = unixSec * 1000L }
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    var t = cal.timeInMillis / 1000L
    // Truncating to the hour can only move the time back; an hour is added only when it did. For
    // example 10:20:00 truncates to 10:00, which is earlier, so the result is 11:00. An input of
    // exactly 10:00:00 is left as is.
    if (t < unixSec) {
        cal.add(Calendar.HOUR_OF_DAY, 1)
        t = cal.timeInMillis / 1000L
    }
    return t
}

/** Two-digit clock field, e.g. 7 → "07". */
internal fun liveInfobarPad2(n: Int): String = n.toString().padStart(2, '0')

fun formatEpgGuideHourLabel(unixSec: Long): String {
    // Hour labels use a fixed zone id rather than the device zone. The minute field is kept, so a
    // ruler tick at half past shows as "hh:30".
    val c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Belgrade")).apply { timeInMillis = 1000L * unixSec }
    return liveInfobarPad2(c.get(Calendar.HOUR_OF_DAY)) + ":" + liveInfobarPad2(c.get(Calendar.MINUTE))
}

/**
 * Horizontal centre (px) of the programme at [progIndex] inside a track of [trackWpx] px covering
 * [windowStart]..[windowEnd], or null when that programme is not laid out in the window.
 */
internal fun guideProgrammeCenterPxInTrack(
    sorted: List<XtreamEpgListing>,
    progIndex: Int,
    windowStart: Long,
    windowEnd: Long,
    trackWpx: Float,
): Float? {
    // Walks the programmes in list order and accumulates pixels for the gap before each clipped
    // programme and then for the programme itself. It relies on the list being sorted by start.
    // Example: with a window of 0..3600 s on a 600 px track, a programme from 900 to 1800 adds a
    // 150 px gap and a 150 px body, so its centre is at 150 + 75 = 225 px.
    if (progIndex !in sorted.indices) return null
    // Clamping to one second keeps the division defined when windowEnd is not after windowStart.
    val totalSec = (windowEnd - windowStart).toFloat().coerceAtLeast(1f)
    var cursor = windowStart
    var accPx = 0f
    for (i in sorted.indices) {
        val p = sorted[i]
        val s = epgListingUnixSeconds(p.start_timestamp)
        val e = epgListingUnixSeconds(p.stop_timestamp)
        // Empty or inverted programmes are skipped without moving the cursor, so a progIndex that
        // points at one returns null.
        if (e <= s) continue
        val a = maxOf(s, windowStart)
        val b = minOf(e, windowEnd)
        // A programme wholly outside the window is skipped, so asking for its index returns null.
        if (b <= a) continue
        val gapSec = (a - cursor).toFloat()
        // A programme that overlaps the previous one gives a negative gap, which is ignored rather
        // than subtracted.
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
internal fun densityScaledTrackWidth(durationSec: Long, viewportWidth: Dp, density: Density): Dp {
    // Anything shorter than an hour counts as one hour. Example: with a 960 dp viewport each hour
    // is 320 dp wide, so 2 h gives 640 dp, which is raised to 960 dp, while 6 h gives 1920 dp.
    val hours = durationSec.coerceAtLeast(3600L) / 3600f
    val perHour = viewportWidth / EPG_GUIDE_VISIBLE_HOURS
    return (perHour * hours).coerceAtLeast(viewportWidth)
}

/**
 * Keeps every well-formed listing that has not ended yet, including the one on air now, in its
 * original order; there is no upper bound on the start time.
 */
fun guideForwardListings(listings: List<XtreamEpgListing>, nowSec: Long): List<XtreamEpgListing> =
    listings.filter { l ->
        val s = epgListingUnixSeconds(l.start_timestamp)
        val e = epgListingUnixSeconds(l.stop_timestamp)
        e > s && e > nowSec
    }

/** Index of the programme on air at [nowSec], else the next upcoming one, else the last. */
fun indexTodayAnchoredTimeshiftProgram(progs: List<XtreamEpgListing>, nowSec: Long): Int {
    // An empty list returns 0, so callers must check for emptiness before using the index. The
    // first matching listing in list order wins, so the list is expected to be chronological.
    if (progs.isEmpty()) return 0
    val onAir = progs.indexOfFirst { p ->
        val s = epgListingUnixSeconds(p.start_timestamp)
        val e = epgListingUnixSeconds(p.stop_timestamp)
        nowSec >= s && nowSec < e
    }
    if (onAir >= 0) return onAir
    val nextIx = progs.indexOfFirst { epgListingUnixSeconds(it.start_timestamp) > nowSec }
    if (nextIx >= 0) return nextIx
    return progs.lastIndex.coerceAtLeast(0)
}

/**
 * Duplicates are removed and keys sorted descending as plain strings, which puts the newest day
 * first only while the keys compare like zero-padded year-first dates.
 */
fun orderedTimeshiftDateKeys(ymdKeys: List<String>): List<String> =
    ymdKeys.distinct().sortedDescending()

/**
 * Moves streamId to the front, drops its older copy and trims to the cap. Example: [3, 5, 9] with
 * 5 becomes [5, 3, 9].
 */
fun pushRecentLiveChannelIds(existing: List<Int>, streamId: Int): List<Int> =
    (listOf(streamId) + existing.filter { it != streamId }).take(LIVE_RECENT_CHANNEL_CAP)

/**
 * Keeps the order of ids, so the most recent comes first. Ids with no matching stream in the
 * catalog are dropped, and each id does a linear scan of all.
 */
fun resolveRecentLiveChannels(ids: List<Int>, all: List<XtreamLiveStream>): List<XtreamLiveStream> =
    ids.mapNotNull { id -> all.firstOrNull { it.stream_id == id } }

// The seek bar's own defaults (blue on white), apart from the live list's timeshift colours.
private val SeekBarPlayed = Color(0xFF1E88E5)
private val SeekBarBuffered = Color.White.copy(alpha = 0.35f)
private val SeekBarTrack = Color.White.copy(alpha = 0.22f)

/**
 * Draws nothing while the duration is C.TIME_UNSET or not positive. Otherwise it stacks the track,
 * the buffered part, the played bar and the thumb in this order, so each paints over the one
 * before.
 */
@Composable
fun SeekablePlaybackProgressBar(
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    playedColor: Color = SeekBarPlayed,
    bufferedColor: Color = SeekBarBuffered,
    trackColor: Color = SeekBarTrack,
    /** When taller than [height], the played segment is a thicker bar; [height] stays the unplayed track. */
    playedHeight: Dp = height + 4.dp,
    thumbSize: Dp = 10.dp,
    thumbColor: Color = playedColor,
) {
    val durationKnown = durationMs != C.TIME_UNSET && durationMs > 0L
    if (!durationKnown) return
    val dur = durationMs.toFloat()
    // Example: 30 000 ms of 120 000 ms gives 0.25; positions past the end or below zero clamp to 1
    // or 0.
    val playedFrac = (positionMs / dur).coerceIn(0f, 1f)
    // The lower bound is the played fraction, so the buffered bar never ends behind the played
    // one, and it is drawn only when strictly ahead.
    val bufFrac = (bufferedPositionMs / dur).coerceIn(playedFrac, 1f)
    val track = RoundedCornerShape(4.dp)
    // The row takes the tallest of the three heights so the thicker played bar and the thumb are
    // not cut off.
    val rowH = maxOf(playedHeight, height, thumbSize)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(rowH),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .align(Alignment.CenterStart)
                .background(trackColor, track),
        )
        if (bufFrac > playedFrac) {
            Box(
                Modifier
                    .fillMaxWidth(bufFrac)
                    .height(height)
                    .align(Alignment.CenterStart)
                    .background(bufferedColor, track),
            )
        }
        Box(
            Modifier
                .fillMaxWidth(playedFrac)
                .height(playedHeight)
                .align(Alignment.CenterStart)
                .background(playedColor, track),
        )
        val thumbCenterPx = maxWidth * playedFrac
        // Clamping keeps the whole thumb inside the bar. Example: with a 200 dp width, a 10 dp
        // thumb and fraction 1, the centre is 200 dp and the start would be 195 dp, which is
        // clamped to 190 dp. At fraction 0 the start is 0 rather than −5 dp.
        val thumbStartPx = (thumbCenterPx - thumbSize / 2).coerceIn(0.dp, maxWidth - thumbSize)
        Box(
            Modifier
                .offset(x = thumbStartPx)
                .size(thumbSize)
                .align(Alignment.CenterStart)
                .background(thumbColor, CircleShape)
                .border(1.5.dp, Color.White, CircleShape),
        )
    }
}

val EpgTimelineTileFill = Color(0xFF141E2E)
val EpgTimelineTileFillSelected = Color(0xFF1B3A5C)

fun filterForwardEpgWindow(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000L,
): List<XtreamEpgListing> {
    // The empty check returns before the dedupe and enrich calls.
    if (listings.isEmpty()) return emptyList()
    // With the 24 h horizon and nowSec = 1000, a listing is kept when it ends after 1000 and
    // starts at or before 87 400.
    val horizonSec = LIVE_BROWSE_EPG_HORIZON_HOURS * 60L * 60L
    val maxStart = horizonSec + nowSec
    return enrichEpgArchiveFlags(dedupeEpgListingsPreferArchive(listings), channel, nowSec)
        .filter { l ->
            val stop = epgListingUnixSeconds(l.stop_timestamp)
            val start = epgListingUnixSeconds(l.start_timestamp)
            stop > nowSec && start <= maxStart
        }
}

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
    // Both cache tiers are keyed by the catalog fingerprint and stream id, so entries from another
    // portal or session are never read.
    val fp = liveCatalogFingerprint(session)
    val sid = channel.stream_id
    val nowSec = System.currentTimeMillis() / 1000
    // CurrentOnly asks the provider for 8 listings and LiveBrowse for 24.
    val fetchLimit = when (mode) {
        ForwardEpgFetchMode.CurrentOnly -> STAGE1_FETCH_LIMIT
        ForwardEpgFetchMode.LiveBrowse -> STAGE1_DEEP_FETCH_LIMIT
    }

    // A memory hit is enough for CurrentOnly when something is on air now; for LiveBrowse it is
    // used unless the cache reports that it needs a depth backfill.
    epgCache?.getFromMemory(fp, sid)?.let { mem ->
        val ok = when (mode) {
            ForwardEpgFetchMode.CurrentOnly -> pickShortEpgListing(mem, nowSec) != null
            ForwardEpgFetchMode.LiveBrowse -> !epgCache.needsLiveBrowseDepthBackfill(fp, sid, nowSec)
        }
        if (ok) return mem
    }
    // Stored rows may be old, so they are re-sliced against the current time first. LiveBrowse
    // accepts them only when something is on air and at least STAGE1_DEEP_STORE_MIN forward rows
    // remain; accepted rows are copied into memory without notifying observers.
    epgCache?.getStored(fp, sid)?.let { stored ->
        val sliced = finalizeForwardListings(mode, nowSec, channel, stored)
        if (sliced.isNotEmpty()) {
            val ok = when (mode) {
                ForwardEpgFetchMode.CurrentOnly -> pickShortEpgListing(sliced, nowSec) != null
                ForwardEpgFetchMode.LiveBrowse ->
                    pickShortEpgListing(sliced, nowSec) != null &&
                        epgForwardListingCount(sliced, nowSec) >= STAGE1_DEEP_STORE_MIN
            }
            if (ok) {
                epgCache.put(fp, sid, sliced, notify = false)
                return sliced
            }
        }
    }

    // Any failure of the provider call becomes an empty list, so this function yields an empty
    // result instead of an error for provider failures.
    val rawListings = runCatching {
        api.getShortEpg(session, sid.toString(), limit = fetchLimit).epg_listings
    }.getOrDefault(emptyList())
    // When nothing lies in the forward window the raw rows are kept, so finalizeForwardListings
    // still has rows to pick from.
    val forward = filterForwardEpgWindow(rawListings, channel, nowSec).ifEmpty { rawListings }
    val result = finalizeForwardListings(mode, nowSec, channel, forward)
    // Only non-empty results are cached, and only LiveBrowse results are persisted, so the short
    // CurrentOnly slice never replaces deeper stored rows.
    if (result.isNotEmpty()) {
        epgCache?.put(fp, sid, result, notify = false)
        if (mode == ForwardEpgFetchMode.LiveBrowse) {
            epgCache?.persist(fp, sid, result)
        }
    }
    return result
}

/**
 * CurrentOnly yields the on-air and next programme, or failing that up to two forward rows;
 * LiveBrowse delegates to sliceLiveBrowseEpgListings.
 */
private fun finalizeForwardListings(
    mode: ForwardEpgFetchMode,
    nowSec: Long,
    channel: XtreamLiveStream,
    rows: List<XtreamEpgListing>,
): List<XtreamEpgListing> = when (mode) {
    ForwardEpgFetchMode.CurrentOnly ->
        sliceStage1EpgListings(rows, nowSec).ifEmpty {
            filterForwardEpgWindow(rows, channel, nowSec).take(STAGE1_STORE_MAX)
        }
    ForwardEpgFetchMode.LiveBrowse -> sliceLiveBrowseEpgListings(rows, channel, nowSec)
}

/** Stage 1: current + next only. */
internal fun sliceStage1EpgListings(
    listings: List<XtreamEpgListing>,
    nowSec: Long = System.currentTimeMillis() / 1000,
): List<XtreamEpgListing> {
    if (listings.isEmpty()) return emptyList()
    // Returns empty whenever nothing is on air at nowSec, even if later programmes exist.
    val now = pickShortEpgListing(listings, nowSec) ?: return emptyList()
    val next = pickNextShortEpgListing(listings, now, nowSec)
    return listOfNotNull(now, next).take(STAGE1_STORE_MAX)
}

internal fun sliceLiveBrowseEpgListings(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000,
    maxRows: Int = STAGE1_DEEP_STORE_MAX,
): List<XtreamEpgListing> {
    // Filters to the channel's archive and future window, then keeps rows that end after now and
    // start within the next 86 400 s, capped at maxRows.
    if (listings.isEmpty()) return emptyList()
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
    if (forward.isNotEmpty()) return forward.take(maxRows)
    // With no forward rows the fallbacks are tried in order: the current and next pair, then the
    // first rows of the window.
    val stage1 = sliceStage1EpgListings(inWindow, nowSec)
    // The last fallback takes at least two rows even when maxRows is smaller, and those rows may
    // already have ended.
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
    // Provider errors are already turned into an empty list inside the fetch, so null here comes
    // only from exceptions raised elsewhere, such as in cache calls or slicing.
    fetchLiveBrowseEpgDepth(api, session, channel, epgCache)
}.getOrNull()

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
    // Unlike the forward fetch, this merges past and future listings across the archive window for
    // timeshift use.
    val fp = liveCatalogFingerprint(session)
    val sid = channel.stream_id
    // In-memory cache first, then the persistent EPG store.
    val fromStore = epgCache?.getStored(fp, sid) ?: epgRepository?.getListings(fp, sid)
    // Complete stored rows are returned uncapped and without any network call.
    if (fromStore != null && !epgStoreNeedsApiBackfill(fromStore, channel, fromStore.size)) {
        val windowed = windowEpgListings(fromStore, channel, capResults = false)
        epgCache?.put(fp, sid, windowed, false)
        return windowed
    }
    val apiLimit = shortEpgFetchLimitForChannel(channel, shortLimit)
    val sidStr = sid.toString()
    // The two endpoints are called one after the other, and each failure independently becomes an
    // empty list, so one failing still lets the other's rows through.
    val table = runCatching { api.getSimpleDataTable(session, sidStr).epg_listings }
        .getOrElse { emptyList() }
    val short = runCatching { api.getShortEpg(session, sidStr, apiLimit).epg_listings }
        .getOrElse { emptyList() }
    // Stored rows are merged in as well, so API results extend the store rather than replace it.
    val merged = dedupeEpgListingsPreferArchive(
        (table + short + (fromStore ?: emptyList())).filter { includeEpgListing(it, channel) }
    )
    // The full merged list is cached and persisted, while the caller receives a copy windowed and
    // capped to apiLimit.
    if (merged.isNotEmpty()) {
        epgCache?.put(fp, sid, merged, false)
        epgCache?.persist(fp, sid, merged)
    }
    return windowEpgListings(merged, channel, apiLimit, true)
}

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
    // The stored-row shortcut is taken only when the cache reports that memory needs hydrating;
    // otherwise the full merged fetch runs.
    if (epgCache != null && epgCache.needsMemoryHydration(fp, sid)) {
        val stored = epgCache.getStored(fp, sid)
        if (stored != null && !epgStoreNeedsApiBackfill(stored, channel, stored.size)) {
            val windowed = windowEpgListings(stored, channel, capResults = false)
            epgCache.put(fp, sid, windowed, false)
            return windowed
        }
    }
    // Any throwable from the merged fetch, not only network errors, becomes null.
    return try {
        fetchMergedLiveEpgListings(api, session, channel, shortLimit, epgRepository, epgCache)
    } catch (_: Throwable) {
        null
    }
}

fun includeEpgListing(l: XtreamEpgListing, channel: XtreamLiveStream): Boolean {
    // Reads the clock on every call, so filtering a long list evaluates now once per row.
    val now = System.currentTimeMillis() / 1000
    // Example: 3 archive days put the cutoff 259 200 s before now and the horizon 604 800 s after;
    // a listing is kept when it ends at or after the cutoff and starts at or before the horizon.
    val archiveCutoff = now - (effectiveEpgArchiveDays(channel) * 24L * 60L * 60L)
    val futureHorizon = now + (TIMESHIFT_FUTURE_HORIZON_DAYS * 24 * 60 * 60)
    val ts = epgListingUnixSeconds(l.start_timestamp)
    val endsAt = epgListingUnixSeconds(l.stop_timestamp)
    if (endsAt <= ts) return false
    if (endsAt < archiveCutoff) return false
    if (ts > futureHorizon) return false
    return true
}

/**
 * Allows 12 listings per day over the archive days plus a week, then clamps to 36..576. Example: 3
 * archive days give 12 × 10 = 120, which beats a request of 36. With 0 days the result is 84, and
 * 41 or more days reach the 576 ceiling.
 */
fun shortEpgFetchLimitForChannel(channel: XtreamLiveStream, requested: Int): Int {
    val archiveDays = effectiveEpgArchiveDays(channel).toLong()
    val archiveWindowDays = archiveDays + 7L
    val archiveListingLimit = (12 * archiveWindowDays).toInt()
    return requested.coerceAtLeast(archiveListingLimit).coerceIn(36, 576)
}

/** Keeps listings inside the channel's archive/future window, dedupes them, and optionally caps the count. */
fun windowEpgListings(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    shortLimit: Int = TV_SHORT_EPG_FETCH_LIMIT,
    capResults: Boolean = true,
): List<XtreamEpgListing> {
    // Filtering runs before dedupe and enrich, so listings outside the window never affect which
    // duplicate is kept.
    val windowed = dedupeEpgListingsPreferArchive(listings.filter { includeEpgListing(it, channel) })
        .let { enrichEpgArchiveFlags(it, channel) }
    return if (capResults) windowed.take(shortEpgFetchLimitForChannel(channel, shortLimit)) else windowed
}

/** Narrow full-height strip that shows the group label rotated, centered in the strip. */
@Composable
fun CollapsedGroupBar(
    label: String,
    modifier: Modifier = Modifier
) {
    // Measures the label twice in a SubcomposeLayout: once unrotated to size the strip, and once
    // inside a rotated zero-size box to place it.
    val listUi = LocalLiveListUiColors.current
    val headerStyle = liveListColumnHeaderStyle(MaterialTheme.typography)
    val labelColor = listUi.collapsedGroupLabel
    SubcomposeLayout(
        modifier =
            modifier
                .fillMaxHeight()
                .clip(RectangleShape)
                .background(listUi.panelCatsBg)
                .padding(vertical = 8.dp)
    ) { constraints ->
        // The rotated label may be as wide as the strip is tall.
        val maxW = constraints.maxHeight.coerceAtLeast(1)
        val pad = 6.dp.roundToPx()
        val minW = CollapsedGroupBarMinWidth.roundToPx()
        // One unrotated line of the label; its height decides the strip width.
        val linePlaceable =
            subcompose("collapsedGroupLineBox") {
                Text(
                    text = label,
                    style = headerStyle.copy(fontWeight = FontWeight.Medium),
                    color = labelColor,
                    maxLines = 1,
                    softWrap = false
                )
            }
                .first()
                .measure(Constraints(0, Int.MAX_VALUE, 0, Int.MAX_VALUE))
        // Strip width is the line height plus padding on both sides, at least
        // CollapsedGroupBarMinWidth. Example: a 40 px line with 6 dp padding at density 2 gives 40
        // + 24 = 64 px.
        val wrapW = (linePlaceable.height + pad * 2).coerceAtLeast(minW)
        val labelPlaceable =
            subcompose("collapsedGroupLabel") {
                // Label rotated by -90 degrees around the center of a zero-sized box.
                Box(modifier = Modifier.size(0.dp)) {
                    Text(
                        text = label,
                        style = headerStyle.copy(fontWeight = FontWeight.Medium),
                        color = labelColor,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .wrapContentSize(Alignment.Center, unbounded = true)
                                .graphicsLayer {
                                    // Rotating by −90 degrees makes the label read from bottom to
                                    // top.
                                    rotationZ = -90f
                                    transformOrigin = TransformOrigin.Center
                                }
                    )
                }
            }
                .first()
                .measure(Constraints(0, maxW, 0, Int.MAX_VALUE))
        // The placeable is the zero-size box, so placing it at half the width and height puts its
        // centre point in the strip's middle. The unbounded rotated text is drawn around that
        // point.
        layout(wrapW, constraints.maxHeight) {
            labelPlaceable.place(
                (wrapW - labelPlaceable.width) / 2,
                (constraints.maxHeight - labelPlaceable.height) / 2
            )
        }
    }
}

fun formatPortalServiceExpiry(expiresAtMs: Long): String {
    // Zero or negative timestamps give an empty string. Otherwise it formats day.month.year in the
    // device zone, e.g. "05.03.2026", with Calendar's zero-based month shifted by one.
    if (expiresAtMs <= 0) return ""
    val c = Calendar.getInstance().apply { timeInMillis = expiresAtMs }
    return String.format(
        Locale.getDefault(),
        "%02d.%02d.%04d",
        c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.YEAR)
    )
}

// The unavailable-channel backdrop
// composable and helpers for finding timeshift and catch-up listings.

// The backdrop panel's own light border, apart from the shared glass edge.
private val BackdropPanelEdge = Color(0xFFFFFFFF).copy(alpha = 0.22f)

@Composable
fun UnavailableChannelBackdrop(
    message: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF08121E),
                        Color(0xFF101C2B),
                        Color(0xFF1A1116),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.padding(horizontal = 36.dp, vertical = 20.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color(0x66304358),
            border = BorderStroke(1.5.dp, BackdropPanelEdge),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.LinkOff,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = BodleColors.greenHover,
                )
                Text(
                    text = message,
                    color = BodleColors.text,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Requires both the archive flag to be 1 and a positive archive duration.
 */
fun hasTimeshift(ch: XtreamLiveStream): Boolean = ch.tv_archive == 1 && ch.tv_archive_duration > 0

fun epgProgrammeDurationMs(p: XtreamEpgListing): Long {
    val a = epgListingUnixSeconds(p.start_timestamp)
    val b = epgListingUnixSeconds(p.stop_timestamp)
    // The result is clamped to at least one second, so an empty or inverted listing gives 1000 ms
    // and never zero.
    return (b - a).coerceAtLeast(1L) * 1000L
}

fun catchupStorageKey(session: UserSession, channelId: Int, startUnix: Long): String =
    catchupProgressKey(session, channelId, startUnix)

/**
 * Finds cur by listingSame first. If that fails it tries an exact start and stop match, and last a
 * start-only match, so a listing whose stop time changed between fetches is still found.
 */
private fun chronoIndexOfTimeshiftListing(
    chronoAsc: List<XtreamEpgListing>,
    cur: XtreamEpgListing,
): Int {
    val byId = chronoAsc.indexOfFirst { listingSame(it, cur) }
    if (byId >= 0) return byId
    val s = epgListingUnixSeconds(cur.start_timestamp)
    val e = epgListingUnixSeconds(cur.stop_timestamp)
    val byRange =
        chronoAsc.indexOfFirst {
            epgListingUnixSeconds(it.start_timestamp) == s &&
                epgListingUnixSeconds(it.stop_timestamp) == e
        }
    if (byRange >= 0) return byRange
    return chronoAsc.indexOfFirst { epgListingUnixSeconds(it.start_timestamp) == s }
}

fun nextTimeshiftChainPlayable(
    list: List<XtreamEpgListing>,
    cur: XtreamEpgListing,
    nowSec: Long,
): XtreamEpgListing? {
    val i = chronoIndexOfTimeshiftListing(list, cur)
    // Returns null when cur is not in the list or is already the last entry.
    if (i < 0 || i >= list.lastIndex) return null
    for (j in i + 1..list.lastIndex) {
        val cand = list[j]
        // Unplayable programmes are skipped, so the chain continues at the first later one that
        // listingIsCatchupPlayable accepts.
        if (listingIsCatchupPlayable(cand, nowSec)) return cand
    }
    return null
}

/**
 * Live TV screen: holds the controller and the derived channel / EPG state and
 * hands them to [TvLiveScreenEffects] and [TvLiveScreenChrome].
 */
@Composable
fun TvLiveScreen(
    session: UserSession,
    portals: List<PortalAccount> = emptyList(),
    activePortalId: String? = null,
    onSelectPortal: (String) -> Unit = {},
    settings: AppSettings,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogCache: TvLiveCatalogCache,
    catalogService: TvCatalogService? = null,
    onNavigateToExtras: () -> Unit,
    onNavigateToCatchup: () -> Unit,
    onNavigateToRadio: () -> Unit,
    onOpenSettings: () -> Unit,
    /** True while the settings modal is visible. */
    settingsModalVisible: Boolean = false,
    /** Changes when the live screen is resumed; passed on to the effects. */
    liveResumeNonce: Int = 0,
) {
    val str = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // The controller is keyed on the session's catalog fingerprint.
    val sessionCatalogKey = liveCatalogFingerprint(session)

    // Catalog build state: its progress drives the loading bar and its readiness
    // is passed to the effects.
    val startupLoad by (
        catalogService?.startupState
            ?: flowOf(StartupLoadState(StartupLoadState.Phase.Ready, 1f))
    ).collectAsStateWithLifecycle(StartupLoadState(StartupLoadState.Phase.Ready, 1f))

    // All mutable Live-TV state lives on the controller; a new instance per
    // catalog fingerprint resets the session-scoped state.
    val c = remember(sessionCatalogKey) {
        // Remembering on the fingerprint discards the previous controller when the session's
        // catalog changes, so no channel or EPG state carries across portals.
        TvLiveScreenController().apply { resetSessionScopedState() }
    }

    // Reset portal focus when the active portal or the portal list changes.
    LaunchedEffect(activePortalId, portals) { c.resetPortalFocus(activePortalId, portals) }

    // Favourites start empty until the preference flow emits.
    val favoriteIds by prefs.favoriteLiveIdsFlow.collectAsStateWithLifecycle(emptySet())
    // The lock defaults to enabled until the stored preference arrives, so adult categories stay
    // locked during the first frames.
    val adultLockEnabled by prefs.tvAdultLockEnabledFlow.collectAsStateWithLifecycle(initialValue = true)
    val adultLockPin by prefs.tvAdultLockPinFlow.collectAsStateWithLifecycle(initialValue = "0000")
    val playbackState by playbackViewModel.state.collectAsStateWithLifecycle()
    val epgReminders by prefs.epgRemindersFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Pulse counter for the live quick menu.
    val liveQuickMenuPulse by playbackViewModel.liveQuickMenuPulse
        .collectAsStateWithLifecycle()

    val categories = c.categories
    // Recomputed only when the categories list instance changes.
    val adultCategoryIds = remember(categories) {
        categories.filter { isAdultCategoryName(it.category_name) }.map { it.category_id }.toSet()
    }
    // The portal switcher appears only when there are at least two portals.
    val showPortals = portals.size > 1

    // Action handlers, rebuilt when the session, adult lock, adult categories,
    // active portal or catalog service change.
    val actions = remember(sessionCatalogKey, adultLockEnabled, adultCategoryIds, activePortalId, catalogService) {
        // The playback kind is passed as a lambda that reads the delegated state when called, so
        // the actions see the current kind without being rebuilt on every playback update.
        TvLiveScreenActions(
            c, session, prefs, playbackViewModel, scope, str, adultCategoryIds,
            adultLockEnabled, { playbackState.kind }, activePortalId, catalogService
        )
    }

    // Channels of the selected category (or the favorites).
    val allChannels = c.allChannels
    val selectedCategory = c.selectedCategory

    // A null category shows every channel; the favourites sentinel filters by the stored favourite
    // ids.
    val filtered = remember(allChannels, selectedCategory, favoriteIds) {
        when {
            selectedCategory == FAVORITES_GROUP_ID -> c.allChannels.filter { it.stream_id in favoriteIds }
            selectedCategory == null -> c.allChannels
            else -> c.allChannels.filter { it.category_id == c.selectedCategory }
        }
    }

    // Cheap fingerprint of the displayed channel set (category, size, first and
    // last id), so effects keyed on it run once per real channel-set change rather
    // than once per new list instance.
    val filteredIdsKey = remember(selectedCategory, filtered) {
        "${c.selectedCategory ?: "all"}:${filtered.size}:${filtered.firstOrNull()?.stream_id ?: 0}" +
            ":${filtered.lastOrNull()?.stream_id ?: 0}"
    }

    // Same idea for the recent-channel ids.
    val recentLiveChannelIds = c.recentLiveChannelIds
    // The joined id string changes only when the ids or their order change, giving effects a
    // stable key.
    val recentIdsKey = remember(recentLiveChannelIds) {
        c.recentLiveChannelIds.joinToString(",")
    }

    // Channels that have any current/upcoming EPG data. Only computed while the
    // EPG guide is open; otherwise the list is empty.
    val channelsWithEpg = remember(filtered, c.epgGuideOpen, c.selectedChannel?.stream_id, c.nowMs) {
        // nowMs is one of the keys, so while the guide is open this list is rebuilt on every clock
        // update of the controller.
        if (!c.epgGuideOpen) {
            emptyList()
        } else {
            val nowSec = c.nowMs / 1000L
            // The focused channel is scanned first, then at most 191 others, which
            // caps the work per tick.
            val prio = c.selectedChannel?.stream_id
            // Example: among 500 filtered channels with a focused one present, 1 + 191 = 192 are
            // checked. If the focused id is not in the list, only 191 are checked.
            val scan = if (prio != null) {
                filtered.filter { it.stream_id == prio } +
                    filtered.filter { it.stream_id != prio }.take(191)
            } else filtered.take(192)
            scan.filter { ch ->
                guideForwardListings(c.epgListingsByChannel[ch.stream_id].orEmpty(), nowSec).isNotEmpty()
            }
        }
    }

    // Timeshift/archive programs for the selected day, in airing order (the actions and the today
    // anchor index this list chronologically).
    val tsProgramsForDay = remember(c.tsListings, c.tsDates, c.tsDateIdx) {
        // An out-of-range date index yields an empty list instead of an exception.
        val key = c.tsDates.getOrNull(c.tsDateIdx)
            ?: return@remember emptyList<XtreamEpgListing>()
        c.tsListings
            .filter { archiveDayKey(it.start_timestamp) == key }
            .sortedBy { epgListingUnixSeconds(it.start_timestamp) }
    }

    // Focus ordering: 2 static rows ("All" + Favorites) + category rows.
    val catCount = c.categories.size + 2

    // Effects are composed before the chrome, and both receive the same derived values from this
    // pass.
    TvLiveScreenEffects(
        c = c, actions = actions, session = session, settings = settings, prefs = prefs,
        playbackViewModel = playbackViewModel, catalogCache = catalogCache,
        catalogService = catalogService, focusRequester = focusRequester, playbackState = playbackState,
        favoriteIds = favoriteIds,
        epgReminders = epgReminders, filtered = filtered,
        filteredIdsKey = filteredIdsKey, recentIdsKey = recentIdsKey,
        channelsWithEpg = channelsWithEpg, catCount = catCount,
        tsProgramsForDay = tsProgramsForDay, scope = scope, showPortals = showPortals,
        activePortalId = activePortalId, portals = portals,
        liveQuickMenuPulse = liveQuickMenuPulse,
        sessionCatalogKey = sessionCatalogKey, liveResumeNonce = liveResumeNonce,
        startupReady = startupLoad.isReady
    )

    // The list-theme setting picks the palette of the category and channel lists.
    val liveListTheme by prefs.liveListThemeFlow.collectAsStateWithLifecycle("classic")
    // The palette is looked up from the stored preference code, with "classic" used until the flow
    // emits.
    CompositionLocalProvider(LocalLiveListUiColors provides liveListUiColorsForPreferenceCode(liveListTheme)) {
        TvLiveScreenChrome(
            c = c, actions = actions, session = session, portals = portals,
            activePortalId = activePortalId, onSelectPortal = onSelectPortal, prefs = prefs,
            playbackViewModel = playbackViewModel, focusRequester = focusRequester, str = str,
            favoriteIds = favoriteIds, adultLockEnabled = adultLockEnabled,
            adultLockPin = adultLockPin, playbackState = playbackState,
            filtered = filtered, channelsWithEpg = channelsWithEpg,
            tsProgramsForDay = tsProgramsForDay, catCount = catCount,
            showPortals = showPortals, categories = c.categories,
            onNavigateToExtras = onNavigateToExtras, onNavigateToCatchup = onNavigateToCatchup,
            onNavigateToRadio = onNavigateToRadio, onOpenSettings = onOpenSettings,
            settingsModalVisible = settingsModalVisible, scope = scope,
            loadingProgress = startupLoad.progress
        )
    }
}

private enum class LiveCategoryRailEntry { Portal, All, Favorites, Category }

// Cards-mode logo box and card padding.
private val LIVE_CARDS_LOGO_BOX = 96.dp
private val LIVE_CARDS_LOGO_PAD = 6.dp
internal val LIVE_CARD_PAD_X = 10.dp
internal val LIVE_CARD_PAD_Y = 8.dp

private const val TS_PROGRAM_PAGE_SIZE = 12
private const val LIVE_TUNE_NUDGE_TRIES = 7

/** Vertical gap between EPG-grid rows. */
internal val EPG_ROW_GAP = 4.dp
internal val LIVE_VOD_FAV_ICON = 14.dp

/**
 * Channel number badge and EPG status dot: muted while EPG is still loading,
 * accent when the channel has EPG content, danger when it has none.
 */
@Composable
internal fun LiveTuningChannelMeta(
    channelNum: String,
    epgDone: Boolean,
    epgHasContent: Boolean,
    modifier: Modifier = Modifier,
) {
    // The channel number label is omitted when the number string is empty, leaving only the status
    // dot.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (channelNum.isNotEmpty()) {
            Text("ch $channelNum", color = TvTheme.Accent, fontSize = 11.sp)
        }
        Box(
            Modifier
                .size(6.dp)
                .background(
                    when {
                        // The loading state is checked first, so a channel shows the muted colour
                        // until its EPG finishes, whatever data it already has.
                        !epgDone -> TvTheme.TextMut
                        epgHasContent -> TvTheme.Accent
                        else -> TvTheme.Danger
                    },
                    TvPillShape,
                ),
        )
    }
}

// Small private helpers that read the current value from Compose state holders used by the live TV screen.

private fun startupLoadValue(startupLoad: State<StartupLoadState>): StartupLoadState {
    // Each helper returns the holder's current value; reading it during composition subscribes the
    // calling scope to later changes.
    return startupLoad.value
}

private fun favoriteIdsValue(favoriteIds: State<Set<Int>>): Set<Int> {
    return favoriteIds.value
}

private fun adultLockEnabledValue(adultLockEnabled: State<Boolean>): Boolean {
    return adultLockEnabled.value
}

private fun adultLockPinValue(adultLockPin: State<String>): String {
    return adultLockPin.value
}

private fun playbackStateValue(playbackState: State<PlaybackUiState>): PlaybackUiState {
    return playbackState.value
}

private fun epgRemindersValue(epgReminders: State<List<StoredEpgReminder>>): List<StoredEpgReminder> {
    return epgReminders.value
}

private fun liveQuickMenuPulseValue(liveQuickMenuPulse: State<Int>): Int {
    return liveQuickMenuPulse.value
}

/** Caption text with a black outline drawn from offset copies behind the coloured text. */
@Composable
fun OutlinedTvCaptionText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
) {
    // Stacks eight black copies of the text shifted by the stroke width, then the coloured text on
    // top, all with the same style, alignment and line limits.
    val density = LocalDensity.current
    // Outline stroke width in pixels.
    val strokePx = with(density) { (2.dp / 3f).toPx() }
    val align = textAlign ?: TextAlign.Start

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        CaptionOutlineOffsets.forEach { (sx, sy) ->
            val offset: Density.() -> IntOffset =
                remember(strokePx, sx, sy) {
                    {
                        IntOffset(
                            sx.times(strokePx).roundToInt(),
                            sy.times(strokePx).roundToInt(),
                        )
                    }
                }
            Text(
                text = text,
                modifier = Modifier.offset(offset),
                color = Color.Black,
                textAlign = align,
                overflow = overflow,
                maxLines = maxLines,
                style = style,
            )
        }
        // Drawn last, so it sits above all outline copies in the Box.
        Text(
            text = text,
            modifier = Modifier,
            color = color,
            textAlign = align,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
    }
}

/** Compact live list typography (half of Material scale). */
fun TextStyle.compactList(): TextStyle =
    copy(
        fontSize = fontSize * 0.5f,
        lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight * 0.5f else TextUnit.Unspecified,
    )

/**
 * Scales size and line height together; an unspecified line height stays unspecified. In
 * liveListChannelNameBase, a 16 sp titleMedium becomes 8 sp after compactList, 9.12 sp when
 * emphasised, and 18.24 sp after scaleSp.
 */
fun TextStyle.boostIf(focused: Boolean, factor: Float = 1.14f): TextStyle =
    if (!focused) this
    else
        copy(
            fontSize = fontSize * factor,
            lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight * factor else TextUnit.Unspecified,
        )

/** Scale resolved Sp values from a compacted Material style for live (TV-sized) columns. */
private fun TextStyle.scaleSp(factor: Float): TextStyle =
    copy(
        fontSize = if (fontSize.type == TextUnitType.Sp) (fontSize.value * factor).sp else fontSize,
        lineHeight =
            if (lineHeight == TextUnit.Unspecified) {
                // Only sp values are scaled; em or unspecified values pass through unchanged.
                TextUnit.Unspecified
            } else if (lineHeight.type == TextUnitType.Sp) {
                (lineHeight.value * factor).sp
            } else {
                lineHeight
            },
    )

/** Channel name style for the live list, boosted when emphasised. */
fun liveListChannelNameBase(typography: Typography, emphasis: Boolean): TextStyle =
    typography.titleMedium.compactList().boostIf(emphasis).scaleSp(LIVE_LIST_CHANNEL_NAME_SCALE)

/** Header row letters — match channel title scale. */
fun liveListColumnHeaderStyle(typography: Typography): TextStyle =
    typography.titleMedium.compactList().scaleSp(LIVE_LIST_CHANNEL_NAME_SCALE)

val ListRowPadV = 1.dp
val CatColPadH = 8.dp
val CatColPadV = 2.dp

val CatColDenseRowPadV = 1.dp


/**
 * Provider row limit for the CurrentOnly fetch mode.
 */
const val STAGE1_FETCH_LIMIT = 8

/**
 * Provider row limit for the LiveBrowse fetch mode.
 */
const val STAGE1_DEEP_FETCH_LIMIT = 24

/**
 * Default shortLimit for windowEpgListings; it equals the lower bound of
 * shortEpgFetchLimitForChannel's clamp.
 */
const val TV_SHORT_EPG_FETCH_LIMIT = 36

/**
 * Maximum rows kept for CurrentOnly: the on-air programme and the next one.
 */
const val STAGE1_STORE_MAX = 2

/**
 * Minimum forward rows that stored listings must have before LiveBrowse accepts them without a
 * fetch.
 */
const val STAGE1_DEEP_STORE_MIN = 4

/**
 * Default row cap in sliceLiveBrowseEpgListings.
 */
const val STAGE1_DEEP_STORE_MAX = 24

/**
 * Start-time horizon used by filterForwardEpgWindow.
 */
const val LIVE_BROWSE_EPG_HORIZON_HOURS: Long = 24

/**
 * Days ahead a listing may start and still pass includeEpgListing.
 */
const val TIMESHIFT_FUTURE_HORIZON_DAYS: Long = 7

/** Parallel workers for EPG list prefetch. */
const val EPG_LIST_PREFETCH_PARALLEL: Int = 16

const val TV_GUIDE_SHORT_EPG_FETCH_LIMIT = 64

const val TV_GUIDE_DEEP_FETCH_LIMIT = 192

/** Parallel workers for guide EPG fetches. */
const val EPG_GUIDE_FETCH_PARALLEL: Int = 16

/** Remaining time of the current catch-up window at which prefetch starts. */
const val CATCHUP_PREFETCH_WHEN_REMAINING_MS: Long = 60_000L

/** Delay before the live infobar auto-hides. */
const val LIVE_INFOBAR_HIDE_AFTER_MS: Long = 10_000L

/** How long OK must be held on Live TV to open the menu. */
const val LIVE_OK_HOLD_MENU_MS: Long = 3_000L
