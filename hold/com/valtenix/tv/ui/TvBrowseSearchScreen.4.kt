package com.valtenix.tv.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.catalog.resolveEpisodePlayUrls
import com.valtenix.tv.catalog.resolveVodPlayUrls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records the stream as watched and the last tab before resolving URLs, so both are saved even if
 * resolution later fails.
 */
private fun playMovie(
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: UserPreferencesRepository,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    v: XtreamVodStream,
    // Sentinel for "no explicit start position".
    startMs: Long = -9223372036854775807L,
) {
    scope.launch {
        prefs.recordVodStreamWatched(v.stream_id)
        prefs.setLastMainTab("extras")
        // The fallback URL is handed to the player along with the primary one rather than being
        // tried here.
        val (primary, fb) = resolveVodPlayUrls(session, v, catalogService)
        playbackViewModel.play(
            primaryUrl = primary,
            fallbackUrl = fb,
            kind = PlaybackKind.Vod,
            title = v.name,
            startPositionMs = startMs,
            progressKey = vodProgressKey(v.stream_id),
        )
        // Transport controls are shown before focus moves, so the player opens with its controls
        // visible.
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
    }
}

private fun playEpisode(
    scope: kotlinx.coroutines.CoroutineScope,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    selPos: MutableIntState,
    catalogService: TvCatalogService,
    session: UserSession,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    episodeListOpen: MutableState<Boolean>,
    season: String,
    ep: XtreamEpisode,
    // Sentinel for "no explicit start position".
    startMs: Long = -9223372036854775807L,
) {
    // Returns silently when the selected index is out of range or the hit is not a series, so a
    // stale selection starts nothing.
    val series = results.value.getOrNull(selPos.intValue) ?: return
    val sel = series.series ?: return
    scope.launch {
        // Background live work is paused before resolving URLs so the episode lookup does not
        // compete with it.
        catalogService.pauseLiveBackgroundWorkForExtras(session)
        val (primary, fb) = withContext(Dispatchers.IO) {
            resolveEpisodePlayUrls(session, ep, catalogService)
        }
        // A blank primary URL aborts playback and leaves the episode list open, so the user can
        // pick again.
        if (primary.isBlank()) {
            Log.e("BodleSeriesPlay", "empty URL series=${sel.series_id} season=$season ep=${ep.id}")
            return@launch
        }
        val epLabel = "S$season E${ep.episode_num} · ${ep.title.ifBlank { "Episode" }}"
        playbackViewModel.play(
            primaryUrl = primary,
            fallbackUrl = fb,
            kind = PlaybackKind.Series,
            title = epLabel,
            startPositionMs = startMs,
            progressKey = seriesEpStorageKey(sel.series_id, season, ep),
        )
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        // The episode list closes only after play was requested, never on the blank-URL path.
        episodeListOpen.value = false
    }
}

private fun requestPlayMovie(
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: UserPreferencesRepository,
    pendingVodResume: MutableState<PendingSearchVodResume?>,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    v: XtreamVodStream,
) {
    scope.launch {
        val key = vodProgressKey(v.stream_id)
        val pos = withContext(Dispatchers.IO) { prefs.vodPositionsFlow.first()[key] }
        // Offer to resume only once at least 30 seconds were watched.
        if (pos != null && pos >= 30_000L) {
            pendingVodResume.value = PendingSearchVodResume(v, key, pos)
        } else {
            playMovie(scope, prefs, session, catalogService, playbackViewModel, onFocusPlayback, v)
        }
    }
}
