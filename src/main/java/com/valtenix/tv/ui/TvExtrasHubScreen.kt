/*
 * Builds the TV hub for the Home, movie and series sections and drives it. Suspend builders turn
 * catalog categories and the last-watched lists into rows of movie and show items.
 * TvBrowseHubScreen shows those rows as a grid that a single focusable box steers with D-pad keys,
 * with a hero, a detail panel, an episode list and resume dialogs on top. The screen keeps its
 * selection in remembered state holders and passes them by reference to loadHubRows, playVod and
 * playEpisode, so their coroutines can set rows, close the detail and flag it to reopen after
 * playback. playEpisode also gives the view model the show's playlist and an episode callback, and
 * the screen's effects register the next-episode handler and clear it on dispose.
 */
package com.valtenix.tv.ui

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.fetchLastWatchedSeriesRows
import com.valtenix.common.ui.fetchLastWatchedVodStreams
import com.valtenix.common.ui.formatResumeTime
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.common.viewmodel.SeriesPlaylistItem
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.resolveStreamBaseUrl
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.catalog.resolveVodPlayUrls
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.i18n.TvStrings
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.theme.BodleColors
import com.valtenix.tv.ui.browse.TvBrowseFocusRing
import com.valtenix.tv.ui.browse.TvBrowsePanelBg
import com.valtenix.tv.ui.browse.TvContentRow
import com.valtenix.tv.ui.browse.TvMediaHero

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Home samples scan at most this many categories, taken in catalog order, and never fetch the
 * rest.
 */
private const val HOME_SCAN_CAT_CAP = 4

/**
 * Each scanned category adds at most its 48 newest items to a Home sample, so a sample holds at
 * most 4 × 48 = 192 items before repeats are dropped.
 */
private const val HOME_SAMPLE_PER_CAT = 48

/**
 * A row with no stored count in rowVisibleCounts shows this many items, and visibleCount caps that
 * number at the row size.
 */
private const val ROW_INITIAL_VISIBLE = 20

/**
 * A row's visible count grows by this step when the selection comes within three items of its end,
 * and the result is capped at the row size.
 */
private const val ROW_LOAD_MORE_CHUNK = 16

/**
 * Clamps a column into 0..itemCount-1 so that changing rows never leaves the selection past the
 * new row's end. For example, column 15 on a row showing 4 items becomes 3. An empty row gives 0
 * here, because coerceIn would throw on the empty range 0..-1.
 */
private fun safeColIndex(
    colIdx: Int,
    itemCount: Int,
): Int {
    if (itemCount <= 0) return 0
    return colIdx.coerceIn(0, itemCount - 1)
}

// Values above 1e12 are treated as milliseconds and converted to seconds.
private fun vodAddedSortKey(v: XtreamVodStream): Long {
    val a = v.added.trim()
    // Blank or non-numeric values sort as 0, after every valid key in the descending sorts below.
    // For example, "1700000000000" gives 1700000000 and "abc" gives 0.
    if (a.isEmpty()) return 0L
    val n = a.toLongOrNull() ?: return 0L
    return if (n > 1_000_000_000_000L) n / 1000 else n
}

/**
 * Applies the same rule as vodAddedSortKey to last_modified: a blank or non-numeric value gives 0,
 * and a value above 1e12 is divided by 1000.
 */
private fun seriesModifiedSortKey(s: XtreamSeries): Long {
    val a = s.last_modified.trim()
    if (a.isEmpty()) return 0L
    val n = a.toLongOrNull() ?: return 0L
    return if (n > 1_000_000_000_000L) n / 1000 else n
}

/**
 * Ratings of zero or below all become 0.0, so they tie at the bottom of the descending trending
 * sort.
 */
private fun vodRatingSortKey(v: XtreamVodStream): Double = v.rating_5based.takeIf { it > 0.0 } ?: 0.0

/**
 * Fetches the first maxCategories VOD categories one at a time and keeps each one's
 * HOME_SAMPLE_PER_CAT newest streams. It then drops repeats by stream_id, keeping the first copy
 * met, and sorts the merged list newest first again, because each chunk was only ordered within
 * its own category.
 */
private suspend fun sampleVodStreams(
    session: UserSession,
    catalogService: TvCatalogService,
    categories: List<XtreamCategory>,
    maxCategories: Int = HOME_SCAN_CAT_CAP,
): List<XtreamVodStream> {
    val out = mutableListOf<XtreamVodStream>()
    for (cat in categories.take(maxCategories)) {
        val chunk =
            catalogService.getVodStreams(session, cat.category_id)
                .sortedByDescending { vodAddedSortKey(it) }
                .take(HOME_SAMPLE_PER_CAT)
        out.addAll(chunk)
    }
    return out.distinctBy { it.stream_id }.sortedByDescending { vodAddedSortKey(it) }
}

/**
 * Series counterpart of sampleVodStreams: it uses the same category cap and per-category limit,
 * orders by last_modified and drops repeats by series_id.
 */
private suspend fun sampleSeries(
    session: UserSession,
    catalogService: TvCatalogService,
    categories: List<XtreamCategory>,
    maxCategories: Int = HOME_SCAN_CAT_CAP,
): List<XtreamSeries> {
    val out = mutableListOf<XtreamSeries>()
    for (cat in categories.take(maxCategories)) {
        val chunk =
            catalogService.getSeries(session, cat.category_id)
                .sortedByDescending { seriesModifiedSortKey(it) }
                .take(HOME_SAMPLE_PER_CAT)
        out.addAll(chunk)
    }
    return out.distinctBy { it.series_id }.sortedByDescending { seriesModifiedSortKey(it) }
}

/** Storage key for the playback progress of a VOD stream. */
fun vodProgressKey(streamId: Int): String = "vod.$streamId"

/**
 * Keys an episode's progress by its trimmed id when it has one, and otherwise by season and
 * episode number. For series 12, the id " 345 " gives "series.12.ep.345", and a blank id in season
 * "2", episode 5 gives "series.12.s2.e5". episodeIndexForResumeKey parses both shapes back.
 */
internal fun seriesEpStorageKey(
    seriesId: Int,
    seasonKey: String,
    ep: XtreamEpisode,
): String {
    val id = ep.id.trim()
    return if (id.isNotEmpty()) {
        "series.$seriesId.ep.$id"
    } else {
        "series.$seriesId.s${seasonKey}.e${ep.episode_num}"
    }
}

/**
 * Reads the series id from the leading "series.<digits>." of a storage key, for example 12 from
 * "series.12.ep.345". Keys of any other shape, and digits too large for an Int, give null.
 */
private fun seriesIdFromResumeStorageKey(storageKey: String): Int? {
    val m = Regex("""^series\.(\d+)\.""").find(storageKey)
    return m?.groupValues?.getOrNull(1)?.toIntOrNull()
}

/**
 * Finds the position in flat, a list of season-to-episode pairs, of the episode a resume key
 * names. It tries the id shape before the season-and-number shape. It returns -1 when the key
 * belongs to another series, names no listed episode or fits neither shape.
 */
private fun episodeIndexForResumeKey(
    flat: List<Pair<String, XtreamEpisode>>,
    seriesId: Int,
    storageKey: String,
): Int {
    // Id shape: "series.12.ep.345" yields series 12 and the id "345", which is then compared with
    // each episode's id.
    Regex("""^series\.(\d+)\.ep\.(.+)$""").matchEntire(storageKey)?.let { m ->
        val sid = m.groupValues[1].toInt()
        if (sid != seriesId) return -1
        val id = m.groupValues[2]
        return flat.indexOfFirst { it.second.id == id }
    }
    // Season shape: "series.12.s2.e5" yields season "2" and episode 5. The season part must equal
    // the list's season string exactly, so "s02" does not find season "2".
    Regex("""^series\.(\d+)\.s(.+)\.e(\d+)$""").matchEntire(storageKey)?.let { m ->
        val sid = m.groupValues[1].toInt()
        if (sid != seriesId) return -1
        val sk = m.groupValues[2]
        val epNum = m.groupValues[3].toIntOrNull() ?: return -1
        return flat.indexOfFirst { it.first == sk && it.second.episode_num == epNum }
    }
    return -1
}

/**
 * Builds one row per non-empty series category, newest first; pauses briefly every
 * second loaded category on low-tier devices.
 */
internal suspend fun buildSeriesHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
): List<ExtrasHubRow> {
    val rows = mutableListOf<ExtrasHubRow>()
    // catPulse counts only the rows actually added, so empty categories never trigger the pause.
    var catPulse = 0
    val ser = catalogService.getSeriesCategories(session)
    for (cat in ser) {
        // The trimmed id is used both for the fetch and for the row id, so category " 7" becomes
        // row "series-7".
        val cid = cat.category_id.trim()
        val list =
            catalogService.getSeries(session, cid)
                .sortedByDescending { seriesModifiedSortKey(it) }
        // A category whose list is empty adds no row, so the result can be shorter than the
        // category list, or empty. Each row keeps every series of its category; visibleCount
        // limits how many are drawn.
        if (list.isEmpty()) continue
        rows +=
            ExtrasHubRow(
                id = "series-$cid",
                title = cat.category_name,
                allItems = list.map { ExtrasHubItem.Show(it) },
            )
        catPulse++
        if (catalogService.isLowTierDevice && (catPulse % 2 == 0)) {
            delay(80L)
        }
    }
    return rows
}

/**
 * Prefers the catalog service's VOD snapshot: when the snapshot has streams, the rows are built
 * from it without any per-category fetch, and otherwise each VOD category is fetched in turn. Rows
 * keep the category order of getVodCategories and hold all streams of their category, newest
 * first. Each row id is "vod-" plus the trimmed category id.
 */
internal suspend fun buildVodHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
): List<ExtrasHubRow> {
    val vodCats = catalogService.getVodCategories(session)
    val warmVod = catalogService.vodIndexSnapshot(session)
    if (warmVod.isNotEmpty()) {
        // Repeats are dropped by stream_id before grouping. Both sides are trimmed, so a stream in
        // category " 3" lands in row "vod-3".
        val byCat = warmVod
            .distinctBy { it.stream_id }
            .groupBy { it.category_id.trim() }
        // Only categories listed by getVodCategories become rows; a snapshot stream whose category
        // is not listed appears in no row.
        val rows = vodCats.mapNotNull { cat ->
            val cid = cat.category_id.trim()
            val streams = (byCat[cid] ?: emptyList()).sortedByDescending { vodAddedSortKey(it) }
            if (streams.isEmpty()) null
            else ExtrasHubRow("vod-$cid", cat.category_name, streams.map { ExtrasHubItem.Movie(it) })
        }
        if (rows.isNotEmpty()) return rows
        // When no listed category matches any snapshot stream, every stream goes into one
        // "vod-all" row instead, so a non-empty snapshot never yields an empty hub.
        val flat = warmVod.sortedByDescending { vodAddedSortKey(it) }
        return listOf(
            ExtrasHubRow("vod-all", "Movies", flat.map { ExtrasHubItem.Movie(it) }),
        )
    }
    // Cold path: one fetch per category in catalog order. Empty categories are skipped and do not
    // count toward the pause.
    val out = ArrayList<ExtrasHubRow>()
    var catIdx = 0
    for (cat in vodCats) {
        val cid = cat.category_id.trim()
        val streams = catalogService.getVodStreams(session, cid).sortedByDescending { vodAddedSortKey(it) }
        if (streams.isEmpty()) continue
        out.add(ExtrasHubRow("vod-$cid", cat.category_name, streams.map { ExtrasHubItem.Movie(it) }))
        catIdx++
        // Yield between catalog fetches on low-tier devices.
        if (catalogService.isLowTierDevice && catIdx % 2 == 0) delay(80)
    }
    return out
}

/**
 * Builds the Home rows in a fixed order, adding each one only when it has items: continue watching
 * (last-watched movies, then series), recently added movies, trending, and recently added series.
 * The two samples come only from the first HOME_SCAN_CAT_CAP categories of each kind, so titles in
 * later categories never reach Home.
 */
internal suspend fun buildHomeHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
    lastWatchedVodIds: List<Int>,
    lastWatchedSeriesIds: List<Int>,
    str: TvStrings,
): List<ExtrasHubRow> {
    // Runs before any fetch on this path; the series detail effect and playEpisode make the same
    // call before their own work.
    catalogService.pauseLiveBackgroundWorkForExtras(session)
    val out = ArrayList<ExtrasHubRow>()
    val seriesLbl = str.t("series")
    val cwVod = fetchLastWatchedVodStreams(session, lastWatchedVodIds)
    val cwSer = fetchLastWatchedSeriesRows(session, lastWatchedSeriesIds)
    // Sized for both lists. Movies come first in the continue row, and each list keeps the order
    // its fetch returned.
    val cwItems = ArrayList<ExtrasHubItem>(cwVod.size + cwSer.size)
    cwVod.forEach { cwItems.add(ExtrasHubItem.Movie(it)) }
    cwSer.forEach { cwItems.add(ExtrasHubItem.Show(it)) }
    if (cwItems.isNotEmpty()) {
        out.add(ExtrasHubRow("continue", str.t("continueWatching"), cwItems))
    }

    val vodCats = catalogService.getVodCategories(session)
    val serCats = catalogService.getSeriesCategories(session)
    val vodSample = sampleVodStreams(session, catalogService, vodCats)
    if (vodSample.isNotEmpty()) {
        out.add(
            ExtrasHubRow("recent-vod", str.t("recentlyAdded"), vodSample.map { ExtrasHubItem.Movie(it) }),
        )
        // Trending reuses the recency sample rather than the whole catalog. sortedByDescending is
        // stable, so equal ratings keep their recency order and unrated items fall to the end.
        val trending = vodSample.sortedByDescending { vodRatingSortKey(it) }.take(60)
        if (trending.isNotEmpty()) {
            out.add(ExtrasHubRow("trending", str.t("trending"), trending.map { ExtrasHubItem.Movie(it) }))
        }
    }
    val serSample = sampleSeries(session, catalogService, serCats)
    if (serSample.isNotEmpty()) {
        // The series row's title joins the localized "recentlyAdded" and "series" labels with " ·
        // ".
        out.add(
            ExtrasHubRow("recent-series", "${str.t("recentlyAdded")} · $seriesLbl", serSample.map { ExtrasHubItem.Show(it) }),
        )
    }
    return out
}

/**
 * Hosts one hub section. It loads the section's rows on the IO dispatcher, shows a hero for the
 * selected item above either the row grid or the detail panel, and takes all D-pad input in one
 * focusable Box. navFocused means the navigation rail holds focus, and while it is true the Box
 * passes every key on. onRequestNavFocus hands focus to the rail, onFocusPlayback hands it to the
 * player, and onVodSeriesBackDuringPlayback handles Back while a movie or episode plays.
 */
@Composable
internal fun TvBrowseHubScreen(
    section: BrowseHubSection,
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogService: TvCatalogService,
    navFocused: Boolean,
    onRequestNavFocus: () -> Unit,
    onFocusPlayback: () -> Unit = {},
    onVodSeriesBackDuringPlayback: () -> Unit = {},
    onNavigateToLive: () -> Unit = {},
) {
    val str = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    // Kept as a State as well as a delegate, so isSeekablePlayback reads the latest value when a
    // key arrives.
    val playbackUiState = playbackViewModel.state.collectAsStateWithLifecycle()
    val playbackState by playbackUiState
    // Points at the hub Box; the effects below request focus through it after a short delay once
    // rows exist.
    val focusRequester = remember { FocusRequester() }
    val columnState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    // Loading, rows and the selection are raw holders too, so loadHubRows can apply the built rows.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val rowsState = remember { mutableStateOf<List<ExtrasHubRow>>(emptyList()) }
    var rows by rowsState
    val rowIdxState = remember { mutableIntStateOf(0) }
    var rowIdx by rowIdxState
    val colIdxState = remember { mutableIntStateOf(0) }
    var colIdx by colIdxState
    val detailOpenState = remember { mutableStateOf(false) }
    var detailOpen by detailOpenState
    // playVod and playEpisode set this when they start playback; the restore effect below reopens
    // the detail once playback ends and then clears it.
    val restoreDetailAfterPlaybackState = remember { mutableStateOf(false) }
    var restoreDetailAfterPlayback by restoreDetailAfterPlaybackState
    val vodDetailState = remember { mutableStateOf<XtreamVodInfoDetail?>(null) }
    var vodDetail by vodDetailState
    val seriesInfoState = remember { mutableStateOf<XtreamSeriesInfo?>(null) }
    var seriesInfo by seriesInfoState
    var detailLoading by remember { mutableStateOf(false) }
    var savedResumeMs by remember { mutableStateOf<Long?>(null) }
    // savedSeriesResume is the resume offer found for the selected show, and pendingSeriesResume
    // is the offer whose dialog is showing. savedResumeMs and pendingVodResume work the same way
    // for movies.
    var savedSeriesResume by remember { mutableStateOf<PendingExtrasSeriesResume?>(null) }
    var pendingVodResume by remember { mutableStateOf<PendingExtrasVodResume?>(null) }
    var pendingSeriesResume by remember { mutableStateOf<PendingExtrasSeriesResume?>(null) }
    // Index into flatEpisodes of the highlighted episode; it is reset to 0 whenever the detail
    // opens.
    var episodeIdx by remember { mutableIntStateOf(0) }
    val inEpisodeListState = remember { mutableStateOf(false) }
    var inEpisodeList by inEpisodeListState
    /** Per-row loaded count: row.id → visible item count. */
    val rowVisibleCountsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var rowVisibleCounts by rowVisibleCountsState
    // True while the player's transport, rather than the grid, takes the arrow keys.
    var playbackTransportFocused by remember { mutableStateOf(false) }
    // Also collected as State objects so loadHubRows receives them by reference; a change to
    // either list restarts the row load below.
    val lastWatchedVodIdsState = prefs.lastWatchedVodStreamIdsFlow.collectAsStateWithLifecycle(emptyList())
    val lastWatchedVodIds by lastWatchedVodIdsState
    val lastWatchedSeriesIdsState = prefs.lastWatchedSeriesIdsFlow.collectAsStateWithLifecycle(emptyList())
    val lastWatchedSeriesIds by lastWatchedSeriesIdsState
    // A change in this catalog fingerprint restarts the row load.
    val sessionCatalogKey = liveCatalogFingerprint(session)

    // Without media there is no transport to steer, so the arrow keys go back to the grid.
    LaunchedEffect(playbackState.hasMedia) {
        if (!playbackState.hasMedia) playbackTransportFocused = false
    }

    // Restarts on a new section, catalog or last-watched list, which cancels any load still
    // running. Rows and counts are cleared first so the spinner shows and stale rows disappear.
    // loadHubRows then fills rowsState, the selection and loadingState through the holders passed
    // to it.
    LaunchedEffect(section, sessionCatalogKey, lastWatchedVodIds, lastWatchedSeriesIds) {
        loading = true
        rowVisibleCounts = emptyMap()
        rows = emptyList()
        withContext(Dispatchers.IO) {
            loadHubRows(
                section, session, catalogService, str, lastWatchedVodIdsState, lastWatchedSeriesIdsState,
                rowsState, rowIdxState, colIdxState, loadingState,
            )
        }
    }

    // Expand the per-row loaded count as the selection nears the end of what is shown.
    LaunchedEffect(rowIdx, colIdx, rows, rowVisibleCounts) {
        val row = rows.getOrNull(rowIdx) ?: return@LaunchedEffect
        val count = visibleCount(rowVisibleCountsState, row)
        // Example: with 20 of 30 items shown, reaching column 17 raises the count to min(36, 30) =
        // 30. The effect is keyed on the counts, so it runs again afterwards, but it stops once
        // the count equals the row size.
        if (colIdx >= count - 3 && count < row.allItems.size) {
            rowVisibleCounts = rowVisibleCounts + (row.id to minOf(count + ROW_LOAD_MORE_CHUNK, row.allItems.size))
        }
    }

    // The selection is derived on every composition. colIdx indexes the visible slice, so an index
    // past that slice gives no current item.
    val currentRow = rows.getOrNull(rowIdx)
    val currentRowItems = currentRow?.let { visibleItems(rowVisibleCountsState, it) } ?: emptyList()
    val currentItem = currentRowItems.getOrNull(colIdx)
    val currentMovie = (currentItem as? ExtrasHubItem.Movie)?.vod
    val currentShow = (currentItem as? ExtrasHubItem.Show)?.series
    // Flattens the series info into season-to-episode pairs, ordered by numeric season and then by
    // episode number. Seasons that do not parse as numbers sort as 0, so "Extras", "1", "2" come
    // in that order. The list is rebuilt only when seriesInfo changes.
    val flatEpisodes = remember(seriesInfo) {
        val info = seriesInfo
        if (info == null) {
            emptyList()
        } else {
            info.episodes.flatMap { (season, eps) -> eps.map { season to it } }
                .sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
        }
    }

    // Reloads the hero or detail data whenever the selection or the detail flag changes, and
    // cancels the previous run. detailLoading is true only while the detail panel is open. Opening
    // the detail also sends the episode list back to its start.
    LaunchedEffect(currentItem, detailOpen) {
        if (currentItem == null) {
            vodDetail = null
            seriesInfo = null
            savedResumeMs = null
            savedSeriesResume = null
            inEpisodeList = false
            episodeIdx = 0
            return@LaunchedEffect
        }
        if (detailOpen) {
            inEpisodeList = false
            episodeIdx = 0
        }
        detailLoading = detailOpen
        when (val item = currentItem) {
            is ExtrasHubItem.Movie -> {
                val (info, resume) = withContext(Dispatchers.IO) {
                    loadMovieResume(catalogService, session, item, prefs)
                }
                vodDetail = info
                seriesInfo = null
                // Positions under 30 seconds do not count as resumable: 25 000 ms gives null,
                // while 95 000 ms is kept.
                savedResumeMs = resume?.takeIf { it >= 30_000L }
                detailLoading = false
            }
            is ExtrasHubItem.Show -> {
                vodDetail = null
                savedResumeMs = null
                savedSeriesResume = null
                catalogService.pauseLiveBackgroundWorkForExtras(session)
                seriesInfo = withContext(Dispatchers.IO) {
                    loadSeriesInfo(catalogService, session, item)
                }
                // The stored key names the last episode started in any series, so it is used only
                // when its series id equals this show's.
                val resumeKey = prefs.lastSeriesResumeStorageKeyFlow.first()
                // Rebuilt here because the flatEpisodes this coroutine captured still holds the
                // value from before seriesInfo was set above. The order matches flatEpisodes, so
                // the index episodeIndexForResumeKey returns points into the same list.
                val eps = seriesInfo?.episodes
                    ?.flatMap { (season, list) -> list.map { season to it } }
                    ?.sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
                    ?: emptyList()
                // Each early exit clears detailLoading itself, because the flag was set before the
                // load.
                if (resumeKey.isNullOrBlank() || eps.isEmpty()) {
                    detailLoading = false
                    return@LaunchedEffect
                }
                val sid = seriesIdFromResumeStorageKey(resumeKey)
                if (sid == null || sid != item.series.series_id) {
                    detailLoading = false
                    return@LaunchedEffect
                }
                val epIx = episodeIndexForResumeKey(eps, sid, resumeKey)
                if (epIx < 0) {
                    detailLoading = false
                    return@LaunchedEffect
                }
                val (season, ep) = eps[epIx]
                val pos = prefs.getResumePositionMs(resumeKey)
                // Uses the same 30-second threshold as movies. Below it, Enter on the show opens
                // its detail directly with no resume offer.
                if (pos != null && pos >= 30_000L) {
                    savedSeriesResume = PendingExtrasSeriesResume(season, ep, resumeKey, pos)
                }
                detailLoading = false
            }
            null -> Unit
        }
    }

    // Lets playback move on to the next episode of the open series.
    DisposableEffect(playbackViewModel, flatEpisodes, currentShow) {
        // The view model calls this with the id of the episode that just ended. The next pair in
        // the flattened order then starts from its beginning through playEpisode. The handler is
        // registered again whenever the show or its episode list changes, and removed when the
        // effect leaves.
        playbackViewModel.setNextEpisodeHandler { currentEpisodeId ->
            val idx = flatEpisodes.indexOfFirst { it.second.id == currentEpisodeId }
            val next = flatEpisodes.getOrNull(idx + 1)
            // Returns false on the last episode, or when the current episode is not in this show;
            // the view model then goes on through the playlist playEpisode set for its own show.
            if (idx >= 0 && next != null) {
                playEpisode(
                    currentShow, scope, catalogService, session, prefs, flatEpisodes, playbackViewModel,
                    currentRow, onFocusPlayback, seriesInfoState, restoreDetailAfterPlaybackState,
                    detailOpenState, inEpisodeListState, next.first, next.second,
                )
                true
            } else {
                false
            }
        }
        onDispose { playbackViewModel.setNextEpisodeHandler(null) }
    }

    // playEpisode gives the player's previous and next episode controls the show that plays; the
    // callback goes when the screen leaves.
    DisposableEffect(playbackViewModel) { clearSeriesEpisodeCallback(playbackViewModel) }

    // Puts focus on the hub once rows exist, the rail has let go and nothing plays. The 48 ms wait
    // lets the content compose first, and runCatching catches the exception a request throws while
    // the Box is not yet attached.
    LaunchedEffect(loading, rows, navFocused, playbackState.hasMedia) {
        if (playbackState.hasMedia) return@LaunchedEffect
        if (loading || rows.isEmpty() || navFocused) return@LaunchedEffect
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }

    // Runs when playback ends. Only playVod and playEpisode set restoreDetailAfterPlayback, so
    // only a play started here reopens the detail, and a show reopens inside its episode list. The
    // flag is cleared first so the detail reopens only once.
    LaunchedEffect(playbackState.hasMedia, playbackState.shellPlaybackPending, restoreDetailAfterPlayback) {
        if (playbackState.hasMedia || playbackState.shellPlaybackPending) return@LaunchedEffect
        if (!restoreDetailAfterPlayback) return@LaunchedEffect
        restoreDetailAfterPlayback = false
        if (currentMovie != null || currentShow != null) {
            detailOpen = true
            if (currentShow != null) inEpisodeList = true
        }
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }

    // Takes focus back when the rail gives it up or the media stops, provided the rows are ready.
    LaunchedEffect(navFocused, playbackState.hasMedia) {
        if (navFocused || playbackState.hasMedia) return@LaunchedEffect
        if (loading || rows.isEmpty()) return@LaunchedEffect
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }

    // Also keyed on the rows: a rebuilt list (a new continue-watching row above) would otherwise
    // stay scrolled to the old first row while the selection is back on row 0.
    LaunchedEffect(rowIdx, rows) {
        if (rows.isNotEmpty()) {
            // rowIdx is clamped because a rebuilt list can be shorter than the old selection.
            columnState.animateScrollToItem(rowIdx.coerceIn(0, rows.lastIndex))
        }
    }

    // Keeps the selected episode on screen. It is also keyed on the list size, so a newly loaded
    // list scrolls to the clamped index.
    LaunchedEffect(episodeIdx, inEpisodeList, flatEpisodes.size) {
        if (inEpisodeList && flatEpisodes.isNotEmpty()) {
            episodeListState.animateScrollToItem(episodeIdx.coerceIn(0, flatEpisodes.lastIndex))
        }
    }

    // While the shell's immersive overlay shows a movie or an episode, or is about to, the hub
    // draws nothing and registers no back handlers. The effects above are already composed, so
    // they keep running and the remembered selection and restore flag stay in place.
    val immersiveVodSeries = playbackState.useShellImmersiveOverlay &&
        (playbackState.kind == PlaybackKind.Vod || playbackState.kind == PlaybackKind.Series) &&
        (playbackState.hasMedia || playbackState.shellPlaybackPending)
    if (immersiveVodSeries) return

    // The back handlers follow the same modes as the key handler: a resume dialog is dismissed,
    // the episode list falls back to the detail buttons, the detail closes, Back during seekable
    // playback goes to onVodSeriesBackDuringPlayback, and otherwise focus returns to the rail.
    BackHandler(enabled = pendingVodResume != null) { pendingVodResume = null }
    BackHandler(enabled = pendingSeriesResume != null) { pendingSeriesResume = null }
    BackHandler(enabled = !navFocused && detailOpen && inEpisodeList) { inEpisodeList = false }
    BackHandler(enabled = !navFocused && detailOpen) {
        detailOpen = false
        inEpisodeList = false
    }
    BackHandler(
        enabled = !navFocused && !detailOpen && playbackTransportFocused && isSeekablePlayback(playbackUiState),
    ) {
        onVodSeriesBackDuringPlayback()
    }
    BackHandler(enabled = !navFocused && !detailOpen && !playbackTransportFocused) {
        onRequestNavFocus()
    }

    // The hub's single focusable node, through whose key handler all navigation runs. The handler
    // looks only at key-down events and picks a mode in this order: episode list, detail panel,
    // playback transport, grid. Returning false leaves the key to the parent, and while the rail
    // has focus every key is passed on.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBrowsePanelBg)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Episode list mode: Up and Down move through the flattened list and stop at its
                // ends, Enter plays the selected episode from the start, and Back returns to the
                // detail buttons.
                if (detailOpen && inEpisodeList) {
                    when (event.key) {
                        Key.DirectionDown -> {
                            if (flatEpisodes.isNotEmpty()) {
                                episodeIdx = (episodeIdx + 1).coerceAtMost(flatEpisodes.lastIndex)
                            }
                            true
                        }
                        Key.DirectionUp -> {
                            if (flatEpisodes.isNotEmpty()) {
                                episodeIdx = (episodeIdx - 1).coerceAtLeast(0)
                            }
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            flatEpisodes.getOrNull(episodeIdx)?.let { (season, ep) ->
                                playEpisode(
                                    currentShow, scope, catalogService, session, prefs, flatEpisodes,
                                    playbackViewModel, currentRow, onFocusPlayback, seriesInfoState,
                                    restoreDetailAfterPlaybackState, detailOpenState, inEpisodeListState, season, ep,
                                )
                            }
                            true
                        }
                        Key.Back, Key.Escape -> {
                            inEpisodeList = false
                            true
                        }
                        else -> false
                    }
                } else if (detailOpen) {
                    // Detail mode: Enter opens the episode list for a show that has episodes; for
                    // a movie, Enter is consumed without any action.
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            when (currentItem) {
                                is ExtrasHubItem.Movie -> Unit
                                is ExtrasHubItem.Show -> if (flatEpisodes.isNotEmpty()) inEpisodeList = true
                                null -> Unit
                            }
                            true
                        }
                        Key.Back, Key.Escape -> {
                            detailOpen = false
                            true
                        }
                        else -> false
                    }
                } else if (!navFocused) {
                    // Transport mode, entered with Up from the first row while a movie or episode
                    // plays. Left and Right seek 10 seconds and show the controls, Enter toggles
                    // play and pause, and Down gives the arrow keys back to the grid.
                    if (playbackTransportFocused && isSeekablePlayback(playbackUiState)) {
                        when (event.key) {
                            Key.DirectionLeft -> {
                                playbackViewModel.seekRelativeMs(-10_000L)
                                playbackViewModel.revealTransportControls()
                                true
                            }
                            Key.DirectionRight -> {
                                playbackViewModel.seekRelativeMs(10_000L)
                                playbackViewModel.revealTransportControls()
                                true
                            }
                            Key.Enter, Key.NumPadEnter, Key.DirectionCenter, Key.MediaPlayPause -> {
                                playbackViewModel.togglePlayPause()
                                true
                            }
                            Key.DirectionDown -> {
                                playbackTransportFocused = false
                                runCatching { focusRequester.requestFocus() }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                if (playbackState.kind == PlaybackKind.Vod || playbackState.kind == PlaybackKind.Series) {
                                    onVodSeriesBackDuringPlayback()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    } else {
                        when (event.key) {
                            // Up and Down change the row and clamp the column to the new row's
                            // visible items; for example, column 12 becomes 4 on a row showing 5
                            // items.
                            Key.DirectionDown -> {
                                if (rows.isNotEmpty()) {
                                    rowIdx = (rowIdx + 1).coerceAtMost(rows.lastIndex)
                                    val vis = visibleItems(rowVisibleCountsState, rows[rowIdx])
                                    colIdx = safeColIndex(colIdx, vis.size)
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Up from the first row enters transport mode only while seekable
                                // playback runs. Without it, Up on row 0 is consumed and the
                                // selection stays put.
                                if (isSeekablePlayback(playbackUiState) && rowIdx == 0) {
                                    playbackTransportFocused = true
                                    onFocusPlayback()
                                    true
                                } else if (rows.isNotEmpty()) {
                                    rowIdx = (rowIdx - 1).coerceAtLeast(0)
                                    val vis = visibleItems(rowVisibleCountsState, rows[rowIdx])
                                    colIdx = safeColIndex(colIdx, vis.size)
                                    true
                                } else {
                                    false
                                }
                            }
                            Key.DirectionRight -> {
                                currentRow?.let { r ->
                                    val vis = visibleItems(rowVisibleCountsState, r)
                                    if (vis.isNotEmpty()) colIdx = (colIdx + 1).coerceAtMost(vis.lastIndex)
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                // Left at the first column hands focus to the rail instead of
                                // wrapping around.
                                if (colIdx <= 0) {
                                    onRequestNavFocus()
                                } else {
                                    currentRow?.let { r ->
                                        val vis = visibleItems(rowVisibleCountsState, r)
                                        if (vis.isNotEmpty()) colIdx = (colIdx - 1).coerceAtLeast(0)
                                    }
                                }
                                true
                            }
                            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                                when (val item = currentItem) {
                                    is ExtrasHubItem.Movie -> scope.launch {
                                        val vod = item.vod
                                        val key = vodProgressKey(vod.stream_id)
                                        val pos = prefs.getResumePositionMs(key)
                                        if (pos != null && pos >= 30_000L) {
                                            pendingVodResume = PendingExtrasVodResume(vod, key, pos)
                                        } else {
                                            playVod(
                                                scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                                onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState,
                                                detailOpenState, vod,
                                            )
                                        }
                                    }
                                    is ExtrasHubItem.Show -> {
                                        // Shows use the resume offer the detail-loading effect
                                        // found; when there is none, the detail opens instead of
                                        // playing.
                                        val resume = savedSeriesResume
                                        if (resume != null) {
                                            pendingSeriesResume = resume
                                        } else {
                                            detailOpen = true
                                        }
                                    }
                                    null -> Unit
                                }
                                true
                            }
                            Key.Back, Key.Escape -> {
                                onRequestNavFocus()
                                true
                            }
                            else -> false
                        }
                    }
                } else {
                    false
                }
            },
    ) {
        // Resume dialog for a movie: the confirm button plays from the stored position, the second
        // button plays from the start, and dismissing only clears the pending request. Focus moves
        // to the confirm button after a short delay.
        pendingVodResume?.let { pend ->
            val resumeFocus = remember { FocusRequester() }
            LaunchedEffect(pend) {
                delay(48)
                runCatching { resumeFocus.requestFocus() }
            }
            AlertDialog(
                onDismissRequest = { pendingVodResume = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingVodResume = null
                            playVod(
                                scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState, detailOpenState,
                                pend.vod, pend.positionMs,
                            )
                        },
                        modifier = Modifier.focusRequester(resumeFocus),
                    ) {
                        Text(str.t("vodResumeTitle"))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val v = pend.vod
                            pendingVodResume = null
                            playVod(
                                scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState, detailOpenState, v,
                            )
                        },
                    ) {
                        Text(str.t("play"))
                    }
                },
                title = { Text(str.t("vodResumeTitle")) },
                text = { Text(str.t("vodResumeFrom", "time" to formatResumeTime(pend.positionMs))) },
            )
        }

        // Resume dialog for an episode: both buttons start the episode named in the pending offer
        // through playEpisode, which does nothing unless a show is selected.
        pendingSeriesResume?.let { pend ->
            val resumeFocus = remember { FocusRequester() }
            LaunchedEffect(pend) {
                delay(48)
                runCatching { resumeFocus.requestFocus() }
            }
            AlertDialog(
                onDismissRequest = { pendingSeriesResume = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingSeriesResume = null
                            playEpisode(
                                currentShow, scope, catalogService, session, prefs, flatEpisodes, playbackViewModel,
                                currentRow, onFocusPlayback, seriesInfoState, restoreDetailAfterPlaybackState,
                                detailOpenState, inEpisodeListState, pend.season, pend.episode, pend.positionMs,
                            )
                        },
                        modifier = Modifier.focusRequester(resumeFocus),
                    ) {
                        Text(str.t("vodResumeTitle"))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val season = pend.season
                            val ep = pend.episode
                            pendingSeriesResume = null
                            playEpisode(
                                currentShow, scope, catalogService, session, prefs, flatEpisodes, playbackViewModel,
                                currentRow, onFocusPlayback, seriesInfoState, restoreDetailAfterPlaybackState,
                                detailOpenState, inEpisodeListState, season, ep,
                            )
                        },
                    ) {
                        Text(str.t("play"))
                    }
                },
                title = { Text(str.t("vodResumeTitle")) },
                text = { Text(str.t("vodResumeFrom", "time" to formatResumeTime(pend.positionMs))) },
            )
        }

        // The spinner shows only while loading with no rows yet; rows already applied are drawn
        // even while loading is still true.
        if (loading && rows.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = Color(0xFF39D66A))
                    Text(
                        str.t("extrasPreparingLibrary"),
                        modifier = Modifier.padding(top = 16.dp),
                        color = Color(0xFF94A3B8),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        } else if (!loading && rows.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No movies or series found",
                    color = Color(0xFF94A3B8),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                // Title order: the series info name when a show's detail is open, then the
                // selected item's own name, then the section label when nothing is selected.
                val heroTitle = when {
                    detailOpen && currentShow != null -> seriesInfo?.info?.name ?: currentShow.name
                    detailOpen && currentMovie != null -> currentMovie.name
                    currentMovie != null -> currentMovie.name
                    currentShow != null -> currentShow.name
                    section == BrowseHubSection.Home -> str.t("home")
                    section == BrowseHubSection.Vod -> str.t("vod")
                    else -> str.t("series")
                }
                val heroPoster = when (currentItem) {
                    is ExtrasHubItem.Movie -> currentItem.vod.stream_icon
                    is ExtrasHubItem.Show -> seriesInfo?.info?.cover ?: currentItem.series.cover
                    null -> ""
                }
                // The backdrop falls back to the poster when the loaded detail gives none or a
                // blank one; with no selection both are empty.
                val heroBackdrop = when (currentItem) {
                    is ExtrasHubItem.Movie -> vodDetail?.movie_image?.takeIf { it.isNotBlank() }
                    is ExtrasHubItem.Show -> seriesInfo?.info?.backdrop_path?.firstOrNull()?.takeIf { it.isNotBlank() }
                    null -> ""
                } ?: heroPoster
                // Joins the non-blank genre, release date and rating with " · ", with a star
                // before the rating, for example "Drama · 2019 · ★ 7.2". Missing parts are left
                // out.
                val heroSub = when (currentItem) {
                    is ExtrasHubItem.Movie -> listOfNotNull(
                        vodDetail?.genre?.takeIf { it.isNotBlank() },
                        vodDetail?.releasedate?.takeIf { it.isNotBlank() },
                        vodDetail?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                    ).joinToString(" · ")
                    is ExtrasHubItem.Show -> {
                        val meta = seriesInfo?.info
                        listOfNotNull(
                            meta?.genre?.takeIf { it.isNotBlank() },
                            meta?.releaseDate?.takeIf { it.isNotBlank() },
                            meta?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                        ).joinToString(" · ")
                    }
                    null -> ""
                }
                val heroPlot = when (currentItem) {
                    is ExtrasHubItem.Movie -> vodDetail?.plot?.takeIf { it.isNotBlank() }
                    is ExtrasHubItem.Show -> seriesInfo?.info?.plot?.takeIf { it.isNotBlank() }
                    else -> null
                }
                // The right-hand info panel shows for a selection in the movie or series sections
                // when nothing plays, and always while the detail is open; on Home it appears only
                // with the detail open.
                val browseDetailHero = currentItem != null && section != BrowseHubSection.Home &&
                    !playbackState.hasMedia
                // While media plays, the hero is hidden unless the detail is open.
                val showHero = !playbackState.hasMedia || detailOpen

                if (showHero) {
                    // The hero's play action: for a movie, the resume dialog when a saved position
                    // exists, otherwise a play from the start; for a show, opening the detail.
                    // With the detail open, the hero offers no play action.
                    val onPlay: (() -> Unit)? = if (!detailOpen && currentMovie != null) {
                        {
                            val resume = savedResumeMs
                            if (resume != null) {
                                pendingVodResume = PendingExtrasVodResume(
                                    currentMovie,
                                    vodProgressKey(currentMovie.stream_id),
                                    resume,
                                )
                            } else {
                                playVod(
                                    scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                    onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState,
                                    detailOpenState, currentMovie,
                                )
                            }
                        }
                    } else if (!detailOpen && currentShow != null) {
                        { detailOpen = true }
                    } else {
                        null
                    }
                    // The hero's resume action plays a movie straight from its saved position
                    // without the dialog, and for a show it raises the series resume dialog.
                    val onResume: (() -> Unit)? = if (!detailOpen && currentMovie != null && savedResumeMs != null) {
                        {
                            savedResumeMs?.let { ms ->
                                playVod(
                                    scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                    onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState,
                                    detailOpenState, currentMovie, ms,
                                )
                            }
                        }
                    } else if (!detailOpen && currentShow != null && savedSeriesResume != null) {
                        { pendingSeriesResume = savedSeriesResume }
                    } else {
                        null
                    }
                    TvMediaHero(
                        heroTitle,
                        heroSub,
                        heroBackdrop,
                        heroPoster,
                        playLabel = str.t("play"),
                        resumeLabel = str.t("vodResumeTitle"),
                        onPlay = onPlay,
                        onResume = onResume,
                        infoDescription = heroPlot,
                        showRightInfo = browseDetailHero || detailOpen,
                    )
                }

                // Detail panel: a movie gets play, resume and close buttons. A show shows only the
                // spinner until its info loads, then either the buttons or, inside the episode
                // list, the episode lines.
                if (detailOpen) {
                    currentItem?.let { item ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .padding(horizontal = 28.dp, vertical = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            if (detailLoading) {
                                CircularProgressIndicator(color = TvBrowseFocusRing)
                            }
                            when (item) {
                                is ExtrasHubItem.Movie -> {
                                    // Offered only when the detail effect found a position of 30
                                    // seconds or more.
                                    val onResume: (() -> Unit)? = savedResumeMs?.let { ms ->
                                        {
                                            playVod(
                                                scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                                onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState,
                                                detailOpenState, item.vod, ms,
                                            )
                                        }
                                    }
                                    ExtrasDetailButtons(
                                        {
                                            playVod(
                                                scope, prefs, session, catalogService, playbackViewModel, currentRow,
                                                onFocusPlayback, vodDetailState, restoreDetailAfterPlaybackState,
                                                detailOpenState, item.vod,
                                            )
                                        },
                                        onResume,
                                        { detailOpen = false },
                                        str.t("play"),
                                        str.t("vodResumeTitle"),
                                        str.t("close"),
                                    )
                                }
                                is ExtrasHubItem.Show -> {
                                    if (!detailLoading) {
                                        if (!inEpisodeList) {
                                            val r = savedSeriesResume
                                            val onResume: (() -> Unit)? = r?.let {
                                                {
                                                    playEpisode(
                                                        currentShow, scope, catalogService, session, prefs,
                                                        flatEpisodes, playbackViewModel, currentRow, onFocusPlayback,
                                                        seriesInfoState, restoreDetailAfterPlaybackState,
                                                        detailOpenState, inEpisodeListState, r.season, r.episode,
                                                        r.positionMs,
                                                    )
                                                }
                                            }
                                            // Play on a show opens the episode list rather than
                                            // starting playback, and only when the show has
                                            // episodes.
                                            ExtrasDetailButtons(
                                                { if (flatEpisodes.isNotEmpty()) inEpisodeList = true },
                                                onResume,
                                                { detailOpen = false },
                                                str.t("play"),
                                                str.t("vodResumeTitle"),
                                                str.t("close"),
                                            )
                                        } else {
                                            LazyColumn(
                                                modifier = Modifier.weight(1f),
                                                state = episodeListState,
                                            ) {
                                                // Keys combine season, id and episode number, so the
                                                // same episode number in two seasons stays distinct.
                                                itemsIndexed(
                                                    flatEpisodes,
                                                    key = { _, p -> "${p.first}-${p.second.id}-${p.second.episode_num}" },
                                                ) { index, (season, ep) ->
                                                    ExtrasEpisodeItem(season, ep, selected = index == episodeIdx)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (rows.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(str.t("vodSearchEmpty"), color = Color(0xFF94A3B8))
                        }
                    } else {
                        // The grid draws every row, each limited to its visible count; only the
                        // selected row gets the focused column.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            state = columnState,
                        ) {
                            itemsIndexed(rows, key = { _, r -> r.id }) { index, row ->
                                TvContentRow(
                                    title = row.title,
                                    items = visibleItems(rowVisibleCountsState, row).map { it.imageUrl to it.label },
                                    focusedRow = index == rowIdx,
                                    focusedCol = colIdx,
                                    rowIndex = index,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the playback state at call time, for key handlers that run outside composition.
 */
private fun playbackStateOf(playbackState: State<PlaybackUiState>): PlaybackUiState = playbackState.value

private fun isLoadingOf(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(loading: MutableState<Boolean>, v: Boolean) { loading.value = v }

private fun rowsOf(rows: MutableState<List<ExtrasHubRow>>): List<ExtrasHubRow> = rows.value

private fun setRows(rows: MutableState<List<ExtrasHubRow>>, v: List<ExtrasHubRow>) { rows.value = v }

private fun rowIndexOf(rowIdx: MutableIntState): Int = rowIdx.intValue

private fun setRowIndex(rowIdx: MutableIntState, v: Int) { rowIdx.intValue = v }

private fun colIndexOf(colIdx: MutableIntState): Int = colIdx.intValue

private fun setColIndex(colIdx: MutableIntState, v: Int) { colIdx.intValue = v }

private fun isDetailOpen(detailOpen: MutableState<Boolean>): Boolean = detailOpen.value

/**
 * Writes through the holder, so playVod and playEpisode can close the screen's detail from their
 * coroutines.
 */
private fun setDetailOpen(detailOpen: MutableState<Boolean>, v: Boolean) { detailOpen.value = v }

private fun isRestoreDetailAfterPlayback(restoreDetailAfterPlayback: MutableState<Boolean>): Boolean =
    restoreDetailAfterPlayback.value

private fun setRestoreDetailAfterPlayback(restoreDetailAfterPlayback: MutableState<Boolean>, v: Boolean) {
    restoreDetailAfterPlayback.value = v
}

private fun vodDetailOf(vodDetail: MutableState<XtreamVodInfoDetail?>): XtreamVodInfoDetail? = vodDetail.value

private fun setVodDetail(vodDetail: MutableState<XtreamVodInfoDetail?>, v: XtreamVodInfoDetail?) { vodDetail.value = v }

private fun seriesInfoOf(seriesInfo: MutableState<XtreamSeriesInfo?>): XtreamSeriesInfo? = seriesInfo.value

private fun setSeriesInfo(seriesInfo: MutableState<XtreamSeriesInfo?>, v: XtreamSeriesInfo?) { seriesInfo.value = v }

private fun isDetailLoading(detailLoading: MutableState<Boolean>): Boolean = detailLoading.value

private fun setDetailLoading(detailLoading: MutableState<Boolean>, v: Boolean) { detailLoading.value = v }

private fun savedResumeMsOf(savedResumeMs: MutableState<Long?>): Long? = savedResumeMs.value

private fun setSavedResumeMs(savedResumeMs: MutableState<Long?>, v: Long?) { savedResumeMs.value = v }

private fun savedSeriesResumeOf(savedSeriesResume: MutableState<PendingExtrasSeriesResume?>): PendingExtrasSeriesResume? =
    savedSeriesResume.value

private fun setSavedSeriesResume(savedSeriesResume: MutableState<PendingExtrasSeriesResume?>, v: PendingExtrasSeriesResume?) {
    savedSeriesResume.value = v
}

private fun pendingVodResumeOf(pendingVodResume: MutableState<PendingExtrasVodResume?>): PendingExtrasVodResume? =
    pendingVodResume.value

private fun setPendingVodResume(pendingVodResume: MutableState<PendingExtrasVodResume?>, v: PendingExtrasVodResume?) {
    pendingVodResume.value = v
}

private fun pendingSeriesResumeOf(pendingSeriesResume: MutableState<PendingExtrasSeriesResume?>): PendingExtrasSeriesResume? =
    pendingSeriesResume.value

private fun setPendingSeriesResume(
    pendingSeriesResume: MutableState<PendingExtrasSeriesResume?>,
    v: PendingExtrasSeriesResume?,
) {
    pendingSeriesResume.value = v
}

private fun episodeIndexOf(episodeIdx: MutableIntState): Int = episodeIdx.intValue

private fun setEpisodeIndex(episodeIdx: MutableIntState, v: Int) {
    episodeIdx.intValue = v
}

private fun isInEpisodeList(inEpisodeList: MutableState<Boolean>): Boolean = inEpisodeList.value

private fun setInEpisodeList(inEpisodeList: MutableState<Boolean>, v: Boolean) {
    inEpisodeList.value = v
}

private fun rowVisibleCountsOf(rowVisibleCounts: MutableState<Map<String, Int>>): Map<String, Int> = rowVisibleCounts.value

private fun setRowVisibleCounts(rowVisibleCounts: MutableState<Map<String, Int>>, v: Map<String, Int>) { rowVisibleCounts.value = v }

private fun isPlaybackTransportFocused(playbackTransportFocused: MutableState<Boolean>): Boolean =
    playbackTransportFocused.value

private fun setPlaybackTransportFocused(playbackTransportFocused: MutableState<Boolean>, v: Boolean) {
    playbackTransportFocused.value = v
}

private fun lastWatchedVodIdsOf(lastWatchedVodIds: State<List<Int>>): List<Int> = lastWatchedVodIds.value

private fun lastWatchedSeriesIdsOf(lastWatchedSeriesIds: State<List<Int>>): List<Int> = lastWatchedSeriesIds.value

/**
 * A stored count is also capped at the row's current size.
 */
private fun visibleCount(
    rowVisibleCounts: MutableState<Map<String, Int>>,
    row: ExtrasHubRow,
): Int {
    val stored = rowVisibleCountsOf(rowVisibleCounts)[row.id]
    if (stored != null) return stored.coerceAtMost(row.allItems.size)
    // Rows without a stored count show their first 20 items.
    return ROW_INITIAL_VISIBLE.coerceAtMost(row.allItems.size)
}

/**
 * The slice the grid draws and that colIdx refers to.
 */
private fun visibleItems(
    rowVisibleCounts: MutableState<Map<String, Int>>,
    row: ExtrasHubRow,
): List<ExtrasHubItem> = row.allItems.take(visibleCount(rowVisibleCounts, row))

/**
 * True only while media is loaded and it is a movie or an episode; any other kind of playback is
 * never treated as seekable.
 */
private fun isSeekablePlayback(playbackState: State<PlaybackUiState>): Boolean =
    playbackStateOf(playbackState).hasMedia &&
        (playbackStateOf(playbackState).kind == PlaybackKind.Vod ||
            playbackStateOf(playbackState).kind == PlaybackKind.Series)

/**
 * Turns the flattened episodes into the view model's playlist in the same order, so an index into
 * flatEpisodes is also an index into the playlist. Blank titles become "Episode <n>", and each
 * item carries the same storage key playEpisode uses. With no show, the playlist is empty.
 */
private fun seriesPlaylistFromFlat(
    currentShow: XtreamSeries?,
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
): List<SeriesPlaylistItem> {
    val show = currentShow ?: return emptyList()
    return flatEpisodes.map { (sn, ep) ->
        SeriesPlaylistItem(
            sn,
            ep.episode_num,
            ep.title.ifBlank { "Episode ${ep.episode_num}" },
            seriesEpStorageKey(show.series_id, sn, ep),
            ep.id,
        )
    }
}

/**
 * Starts a movie. The coroutine records it as watched and last played, sets the main tab, resolves
 * the two URLs, starts playback and moves focus to the player. Only after that does it set the
 * reopen flag and close the detail, so the restore effect reopens the detail when playback ends.
 */
private fun playVod(
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    vodDetail: MutableState<XtreamVodInfoDetail?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    v: XtreamVodStream,
    // Default marks "no explicit start position".
    startMs: Long = C.TIME_UNSET,
) {
    // Read now, while the shown detail is still this movie's: recording it as watched rebuilds the
    // rows, and the selection, with its detail, moves to another item. A blank plot is passed as
    // null, so the player never shows an empty description.
    val plot = vodDetailOf(vodDetail)?.plot?.takeIf { it.isNotBlank() }
    scope.launch {
        prefs.recordVodStreamWatched(v.stream_id)
        prefs.setLastVodStreamId(v.stream_id)
        prefs.setLastMainTab("extras")
        // The second URL is passed to the player as its fallback.
        val (url, playbackUrl) = resolveVodPlayUrls(session, v, catalogService)
        playbackViewModel.play(
            primaryUrl = url,
            fallbackUrl = playbackUrl,
            kind = PlaybackKind.Vod,
            title = v.name,
            // The player reads the marker as "resume the stored position", so without an explicit
            // position the movie starts from the beginning.
            startPositionMs = startMs.coerceAtLeast(0L),
            progressKey = vodProgressKey(v.stream_id),
            subtitle = currentRow?.title,
            plot = plot,
        )
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        setRestoreDetailAfterPlayback(restoreDetailAfterPlayback, true)
        setDetailOpen(detailOpen, false)
    }
}

/**
 * The buttons are not focusable, so focus stays on the hub Box and its key handler, and the
 * buttons respond to clicks only.
 */
@Composable
private fun ExtrasDetailButtons(
    onPlay: () -> Unit,
    onResume: (() -> Unit)?,
    onBack: () -> Unit,
    playLabel: String,
    resumeLabel: String,
    backLabel: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = onPlay, modifier = Modifier.focusable(false)) {
            Text(playLabel)
        }
        // The resume button is shown only when a resume action is available.
        if (onResume != null) {
            Button(onClick = onResume, modifier = Modifier.focusable(false)) {
                Text(resumeLabel)
            }
        }
        Button(onClick = onBack, modifier = Modifier.focusable(false)) {
            Text(backLabel)
        }
    }
}

/** One line of the detail panel's episode list, titled like the player's heading for it. */
@Composable
private fun ExtrasEpisodeItem(
    season: String,
    ep: XtreamEpisode,
    selected: Boolean,
) {
    // A selected line gets white text and the focus-ring border, and reads like "S2 E5 · Pilot"; a
    // blank title shows as "Episode".
    Text(
        text = "S$season E${ep.episode_num} · ${ep.title.ifBlank { "Episode" }}",
        color = if (selected) Color.White else BodleColors.textMuted,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .border(1.dp, if (selected) TvBrowseFocusRing else BodleColors.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/**
 * Resolves an episode's playback URL. It tries the catalog service's resolver first, then builds a
 * direct URL from the stream base, the URI-encoded credentials, the episode id and its container
 * extension. The second element is always the same origin label. An empty first element means no
 * URL could be built, and playEpisode stops on it.
 */
suspend fun playEpisodeUrl(
    session: UserSession,
    ep: XtreamEpisode,
    catalog: TvCatalogService,
): Pair<String, String> {
    val log = "BodleSeriesPlay"
    val id = ep.id
    if (id != null) {
        // Only the first of the resolver's two URLs is used here; playEpisode asks for the second
        // one again as the fallback.
        val viaApi = catalog.resolveSeriesEpisodePlaybackUrls(session, ep).first
        if (!viaApi.isNullOrBlank()) {
            Log.d(log, "playEpisodeUrl: returning episodeId=$id")
            return viaApi to "Xtream"
        }
        Log.d(log, "playEpisodeUrl: bestPlayableUrl blank for episodeId=$id, falling to fallback")
    } else {
        Log.d(log, "playEpisodeUrl: no episodeId on ep, falling to fallback")
    }
    // Whitespace and a leading dot are removed from the extension, and a blank value or the text
    // "null" falls back to mp4. So ".mkv" gives "mkv" and " null " gives "mp4".
    val direct1 = ep.container_extension
        ?.let { ce ->
            val ext = ce.trim().removePrefix(".")
            if (ext.isNotBlank() && !ext.equals("null", ignoreCase = true)) ext else null
        }
    val ext = (direct1.orEmpty()).ifBlank { "mp4" }
    val epId = id
    if (epId != null) {
        // Trailing slashes are trimmed so the path gets a single separator; with id 345 and mkv,
        // the URL ends in /series/<user>/<pass>/345.mkv.
        val s = resolveStreamBaseUrl(session.portalUrl, session.serverInfo).trim().trimEnd('/')
        val u = Uri.encode(session.username)
        val p = Uri.encode(session.password)
        val url = "$s/series/$u/$p/$epId.$ext"
        Log.d(log, "direct EPISODE URL: episodeId=$epId ext=$ext")
        return url to "Xtream"
    }
    Log.w(log, "No episode id or stream_id; series episode cannot be played")
    return "" to "Xtream"
}

/**
 * Starts one episode of currentShow, and does nothing when there is no show. The coroutine records
 * the series as watched and stores this episode's key as the last series resume key, then resolves
 * the URL. It then sets the playlist, registers the episode callback, plays from startMs, and
 * closes the detail and episode list with the reopen flag set.
 */
private fun playEpisode(
    currentShow: XtreamSeries?,
    scope: CoroutineScope,
    catalogService: TvCatalogService,
    session: UserSession,
    prefs: UserPreferencesRepository,
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    seriesInfo: MutableState<XtreamSeriesInfo?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    inEpisodeList: MutableState<Boolean>,
    season: String,
    ep: XtreamEpisode,
    startMs: Long = 0L,
) {
    val show = currentShow ?: return
    // The player stores progress under this key, and the detail effect reads it back later to
    // offer a resume.
    val resumeKey = seriesEpStorageKey(show.series_id, season, ep)
    // Read now, while it is still this show's: the play records the series as watched, the rows
    // rebuild and the selection, with its series info, moves to another item.
    val info = seriesInfo.value
    scope.launch {
        catalogService.pauseLiveBackgroundWorkForExtras(session)
        prefs.recordSeriesWatched(show.series_id)
        prefs.setLastSeriesResumeStorageKey(resumeKey)
        prefs.setLastMainTab("extras")
        val (url, originLabel) = withContext(Dispatchers.IO) {
            playEpisodeUrl(session, ep, catalogService)
        }
        // A blank URL stops the coroutine here, after the watched and resume-key writes have
        // already happened, so nothing plays and the detail is not closed.
        if (url.isBlank()) {
            Log.e("BodleSeriesPlay", "empty URL series=${show.series_id} season=$season ep=${ep.id}")
            return@launch
        }
        val restTitle = (info?.info?.name?.takeIf { it.isNotBlank() }) ?: show.name
        // Builds a heading like "S2 E5 · Pilot", matching the episode list lines.
        val heading = "S$season E${ep.episode_num} · ${ep.title.ifBlank { "Episode" }}"
        val playlist = seriesPlaylistFromFlat(show, flatEpisodes)
        // Matched on season and id; when no pair matches, the playlist starts at index 0.
        val idx = flatEpisodes.indexOfFirst { (s, e) -> s == season && e.id == ep.id }.coerceAtLeast(0)
        playbackViewModel.setSeriesPlaylist(playlist, idx)
        // Registered before play with a new holder around the info read above, so later moves of
        // the selection do not change what the callback plays.
        registerSeriesEpisodePlayer(
            flatEpisodes, show, scope, catalogService, session, prefs, playbackViewModel, currentRow,
            onFocusPlayback, mutableStateOf(info), restoreDetailAfterPlayback, detailOpen, inEpisodeList,
        )
        // The subtitle joins the row title and the series name with " · "; with no row, the row
        // part is empty.
        playbackViewModel.play(
            primaryUrl = url,
            fallbackUrl = catalogService.resolveSeriesEpisodePlaybackUrls(session, ep).second,
            kind = PlaybackKind.Series,
            title = heading,
            startPositionMs = startMs,
            progressKey = resumeKey,
            subtitle = "${currentRow?.title ?: ""} · $restTitle",
            plot = info?.info?.plot?.takeIf { it.isNotBlank() },
        )
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        setRestoreDetailAfterPlayback(restoreDetailAfterPlayback, true)
        setDetailOpen(detailOpen, false)
        setInEpisodeList(inEpisodeList, false)
    }
}

/**
 * Plays a playlist item picked in the player. It looks the episode up by season and id, then by
 * season and number, and starts it from the beginning; an item matching neither is ignored.
 */
private fun playSeriesPlaylistItem(
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
    currentShow: XtreamSeries?,
    scope: CoroutineScope,
    catalogService: TvCatalogService,
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    seriesInfo: MutableState<XtreamSeriesInfo?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    inEpisodeList: MutableState<Boolean>,
    item: SeriesPlaylistItem,
) {
    // Match by episode id first, then fall back to the episode number within the season.
    val ep = flatEpisodes.firstOrNull { (s, e) ->
        s == item.season && e.id == item.episodeId
    }?.second
        ?: flatEpisodes.firstOrNull { (s, e) ->
            s == item.season && e.episode_num == item.episodeNum
        }?.second
    if (ep != null) {
        playEpisode(
            currentShow = currentShow,
            scope = scope,
            catalogService = catalogService,
            session = session,
            prefs = prefs,
            flatEpisodes = flatEpisodes,
            playbackViewModel = playbackViewModel,
            currentRow = currentRow,
            onFocusPlayback = onFocusPlayback,
            seriesInfo = seriesInfo,
            restoreDetailAfterPlayback = restoreDetailAfterPlayback,
            detailOpen = detailOpen,
            inEpisodeList = inEpisodeList,
            season = item.season,
            ep = ep,
        )
    }
}

/**
 * playEpisode calls this before each play, so the view model's previous and next episode controls
 * act on the show that is playing.
 */
private fun registerSeriesEpisodePlayer(
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
    currentShow: XtreamSeries?,
    scope: CoroutineScope,
    catalogService: TvCatalogService,
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    seriesInfo: MutableState<XtreamSeriesInfo?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    inEpisodeList: MutableState<Boolean>,
) {
    // The view model holds this callback, so it captures the flatEpisodes and currentShow passed
    // in here: those of the show that plays, whatever the selection shows meanwhile. Each episode
    // started replaces it and the screen's effect clears it on dispose.
    playbackViewModel.onPlaySeriesEpisode = { item ->
        playSeriesPlaylistItem(
            flatEpisodes,
            currentShow,
            scope,
            catalogService,
            session,
            prefs,
            playbackViewModel,
            currentRow,
            onFocusPlayback,
            seriesInfo,
            restoreDetailAfterPlayback,
            detailOpen,
            inEpisodeList,
            item,
        )
    }
}
