package com.valtenix.tv.ui

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.common.viewmodel.SeriesPlaylistItem
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun playEpisodeUrl(
    session: UserSession,
    ep: XtreamEpisode,
    catalog: TvCatalogService,
): Pair<String, String> {
    val log = "BodleSeriesPlay"
    val id = ep.id
    // The catalog lookup is tried first and only needs the episode id. If it returns null or
    // blank, the code below builds the URL directly from the same id instead.
    if (id != null) {
        val viaApi = catalog.resolveSeriesEpisodePlaybackUrls(session, ep).first
        if (!viaApi.isNullOrBlank()) {
            Log.d(log, "playEpisodeUrl: returning episodeId=$id")
            return viaApi to "Xtream"
        }
        Log.d(log, "playEpisodeUrl: bestPlayableUrl blank for episodeId=$id, falling to fallback")
    } else {
        Log.d(log, "playEpisodeUrl: no episodeId on ep, falling to fallback")
    }
    val direct1 = ep.container_extension
        ?.let { ce ->
            val ext = ce.trim().removePrefix(".")
            // A literal "null" extension is treated like a missing one, so ".null" or " NULL "
            // never ends up in the URL.
            if (ext.isNotBlank() && !ext.equals("null", ignoreCase = true)) ext else null
        }
    // A missing, blank or "null" extension falls back to "mp4".
    val ext = (direct1.orEmpty()).ifBlank { "mp4" }
    val epId = id
    if (epId != null) {
        val s = session.serverUrl.trim().trimEnd('/')
        // Credentials are URI-encoded because they form path segments; a "/" or space in them
        // would otherwise split or break the path.
        val u = Uri.encode(session.username)
        val p = Uri.encode(session.password)
        val url = "$s/series/$u/$p/$epId.$ext"
        Log.d(log, "direct EPISODE URL: episodeId=$epId ext=$ext")
        return url to "Xtream"
    }
    // This path is reached only when the episode has no id. It then relies on a stream id and the
    // season and episode number.
    val streamId = directStreamId(ep)
    if (streamId != null) {
        val sid = streamId ?: 0
        val noVod = session.xtreamSeriesEpisodeAsMovie
        val url = xtreamSeriesEpisodePlayUrl(session, sid, ext, ep.season, ep.episode_num, noVod)
        Log.d(log, "direct play-path URL: sid=$sid ext=$ext noVod=$noVod")
        return url to "Xtream"
    }
    Log.w(log, "No episode id or stream_id; series episode cannot be played")
    // An empty URL means the episode cannot be played. Callers must check for blank before
    // starting playback.
    return "" to "Xtream"
}

fun TvBrowseHubScreenplayEpisode(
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
    // With no current show there is no series id for the resume key, so nothing is launched.
    val show = currentShow ?: return
    val resumeKey = seriesEpStorageKey(show.series_id, season, ep)
    scope.launch {
        // Live background work is paused and preferences are recorded before the URL is resolved.
        // Both still happen when resolution later yields an empty URL and playback is skipped.
        catalogService.pauseLiveBackgroundWorkForExtras(session)
        prefs.recordSeriesWatched(show.series_id)
        prefs.setLastSeriesResumeStorageKey(resumeKey)
        prefs.setLastMainTab("extras")
        // URL resolution may hit the network, so it runs on the IO dispatcher. The other steps in
        // this coroutine stay on the caller's dispatcher.
        val (url, originLabel) = withContext(Dispatchers.IO) {
            playEpisodeUrl(session, ep, catalogService)
        }
        if (url.isBlank()) {
            Log.e("BodleSeriesPlay", "empty URL series=${show.series_id} season=$season ep=${ep.id}")
            return@launch
        }
        val info = seriesInfo.value
        // The series-info name is preferred over the list name, but only when it is non-blank.
        val restTitle = (info?.info?.name?.takeIf { it.isNotBlank() }) ?: show.name
        // Example: season "2", episode 5, blank title gives "S2 E5 · Episode".
        val heading = "S$season E${ep.episode_num} · ${ep.title.ifBlank { "Episode" }}"
        val playlist = TvBrowseHubScreenseriesPlaylistFromFlat(show, flatEpisodes)
        // If the episode is not found in the flat list (no season and id match), the playlist
        // starts at index 0 rather than -1.
        val idx = flatEpisodes.indexOfFirst { (s, e) -> s == season && e.id == ep.id }.coerceAtLeast(0)
        playbackViewModel.setSeriesPlaylist(playlist, idx)
        playbackViewModel.play(
            primaryUrl = url,
            kind = PlaybackKind.Series,
            title = heading,
            startPositionMs = startMs,
            progressKey = resumeKey,
            subtitle = "${currentRow?.title ?: ""} · $restTitle",
            plot = seriesInfo.value?.info?.plot?.takeIf { it.isNotBlank() },
        )
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        // UI state changes only after playback has started, so a failed URL leaves the detail and
        // episode-list views as they were.
        TvBrowseHubScreenlambda51(restoreDetailAfterPlayback, true)
        TvBrowseHubScreenlambda48(detailOpen, false)
        TvBrowseHubScreenlambda78(inEpisodeList, false)
    }
}

fun TvBrowseHubScreenlambda104lambda103lambda101(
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
        TvBrowseHubScreenplayEpisode(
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

fun TvBrowseHubScreenlambda186lambda185lambda178lambda177lambda160lambda159lambda158(
    ms: Long,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    vodDetail: MutableState<Any?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    item: ExtrasHubItem,
) {
    TvBrowseHubScreenplayVod(
        scope = scope,
        prefs = prefs,
        session = session,
        catalogService = catalogService,
        playbackViewModel = playbackViewModel,
        currentRow = currentRow,
        onFocusPlayback = onFocusPlayback,
        vodDetail = vodDetail,
        restoreDetailAfterPlayback = restoreDetailAfterPlayback,
        detailOpen = detailOpen,
        vod = (item as ExtrasHubItem.Movie).vod,
        startMs = ms,
    )
}

fun TvBrowseHubScreenlambda186lambda185lambda155lambda154(
    savedResumeMs: MutableState<Long?>,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    currentRow: ExtrasHubRow?,
    onFocusPlayback: () -> Unit,
    vodDetail: MutableState<Any?>,
    restoreDetailAfterPlayback: MutableState<Boolean>,
    detailOpen: MutableState<Boolean>,
    currentMovie: XtreamVodStream,
) {
    // Playback starts only when a saved resume position is available. A null value does nothing.
    TvBrowseHubScreenlambda62(savedResumeMs)?.let { ms ->
        TvBrowseHubScreenplayVod(
            scope = scope,
            prefs = prefs,
            session = session,
            catalogService = catalogService,
            playbackViewModel = playbackViewModel,
            currentRow = currentRow,
            onFocusPlayback = onFocusPlayback,
            vodDetail = vodDetail,
            restoreDetailAfterPlayback = restoreDetailAfterPlayback,
            detailOpen = detailOpen,
            vod = currentMovie,
            startMs = ms,
        )
    }
}

fun DisposableEffectScope.TvBrowseHubScreenlambda104lambda103(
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
): DisposableEffectResult {
    // The view model holds this callback, so it captures the flatEpisodes and currentShow passed
    // in here. It is replaced each time the effect re-runs and cleared on dispose, so stale lists
    // are not kept after the screen leaves.
    playbackViewModel.onPlaySeriesEpisode = { item ->
        TvBrowseHubScreenlambda104lambda103lambda101(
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
    // Drop the episode callback when the effect leaves composition.
    return onDispose {
        playbackViewModel.onPlaySeriesEpisode = null
    }
}
