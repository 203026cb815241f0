package com.valtenix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.formatResumeTime
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.ui.browse.TvBrowseFocusRing
import com.valtenix.tv.ui.browse.TvBrowsePanelBg
import com.valtenix.tv.ui.browse.TvMediaHero

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Browse hub for the extras sections (home, VOD, series). It shows rows of movies and shows, a
 * detail panel with an episode list, and resume prompts, all driven by one focusable box that
 * handles D-pad keys. While VOD or series playback uses the shell's immersive overlay, the screen
 * draws nothing.
 */
@Composable
fun TvBrowseHubScreen(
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
    val playbackState by playbackViewModel.state.collectAsStateWithLifecycle()
    val focusRequester = remember { FocusRequester() }
    val columnState = rememberLazyListState()
    val episodeListState = rememberLazyListState()
    var loading by remember { mutableStateOf(true) }
    var rows by remember { mutableStateOf<List<ExtrasHubRow>>(emptyList()) }
    var rowIdx by remember { mutableIntStateOf(0) }
    var colIdx by remember { mutableIntStateOf(0) }
    // Detail, restore, VOD-detail, series-info and episode-list flags are kept as raw MutableState
    // holders so playVod and playEpisode can write them from outside this composable. The
    // delegated vars below read the same holders.
    val detailOpenState = remember { mutableStateOf(false) }
    var detailOpen by detailOpenState
    val restoreDetailAfterPlaybackState = remember { mutableStateOf(false) }
    var restoreDetailAfterPlayback by restoreDetailAfterPlaybackState
    val vodDetailState = remember { mutableStateOf<XtreamVodInfoDetail?>(null) }
    var vodDetail by vodDetailState
    val seriesInfoState = remember { mutableStateOf<XtreamSeriesInfo?>(null) }
    var seriesInfo by seriesInfoState
    var detailLoading by remember { mutableStateOf(false) }
    // Set only when the stored position is at least 30 s. A null value means the hero and detail
    // panel offer no resume action for the focused movie.
    var savedResumeMs by remember { mutableStateOf<Long?>(null) }
    // Resume target found for the focused show. It is shown only after the user asks to play.
    // pendingSeriesResume holds the copy that is currently on screen as a dialog.
    var savedSeriesResume by remember { mutableStateOf<PendingExtrasSeriesResume?>(null) }
    var pendingVodResume by remember { mutableStateOf<PendingExtrasVodResume?>(null) }
    var pendingSeriesResume by remember { mutableStateOf<PendingExtrasSeriesResume?>(null) }
    var episodeIdx by remember { mutableIntStateOf(0) }
    val inEpisodeListState = remember { mutableStateOf(false) }
    var inEpisodeList by inEpisodeListState
    /** Per-row loaded count: row.id → visible item count. */
    var rowVisibleCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var playbackTransportFocused by remember { mutableStateOf(false) }
    // Watch history is a key of the row-building effect, so a change in recently watched items
    // rebuilds every row and resets the selection to 0,0.
    val lastWatchedVodIds by prefs.lastWatchedVodStreamIdsFlow.collectAsStateWithLifecycle(emptyList())
    val lastWatchedSeriesIds by prefs.lastWatchedSeriesIdsFlow.collectAsStateWithLifecycle(emptyList())
    val sessionCatalogKey = liveCatalogFingerprint(session)

    // Once media goes away, up-arrow focus on the transport must not remain, or the key handler
    // would keep routing seeks to a player that has nothing loaded.
    LaunchedEffect(playbackState.hasMedia) {
        if (!playbackState.hasMedia) playbackTransportFocused = false
    }

    // The rows are cleared first, so the spinner shows instead of stale rows from a previous
    // section or session.
    LaunchedEffect(section, sessionCatalogKey, lastWatchedVodIds, lastWatchedSeriesIds) {
        loading = true
        rowVisibleCounts = emptyMap()
        rows = emptyList()
        // Building the rows can be slow, so it runs off the main thread. The selection is reset
        // only after the new rows are in place, which keeps rowIdx and colIdx valid for the list
        // they index.
        withContext(Dispatchers.IO) {
            val built = loadExtrasHubRows(section, session, catalogService, str, lastWatchedVodIds, lastWatchedSeriesIds)
            rows = built
            rowIdx = 0
            colIdx = 0
            loading = false
        }
    }

    // Expand the per-row loaded count as the selection nears the end of what is shown.
    LaunchedEffect(rowIdx, colIdx, rows, rowVisibleCounts) {
        val row = rows.getOrNull(rowIdx) ?: return@LaunchedEffect
        val count = visibleCount(rowVisibleCounts, row)
        if (colIdx >= count - 3 && count < row.allItems.size) {
            rowVisibleCounts = rowVisibleCounts + (row.id to minOf(count + 16, row.allItems.size))
        }
    }

    val currentRow = rows.getOrNull(rowIdx)
    val currentRowItems = currentRow?.let { visibleItems(rowVisibleCounts, it) } ?: emptyList()
    val currentItem = currentRowItems.getOrNull(colIdx)
    val currentMovie = (currentItem as? ExtrasHubItem.Movie)?.vod
    val currentShow = (currentItem as? ExtrasHubItem.Show)?.series
    // Episodes from all seasons are flattened into one list, ordered by numeric season and then by
    // episode number. A season key that is not a number sorts as 0.
    val flatEpisodes = remember(seriesInfo) {
        val info = seriesInfo
        if (info == null) {
            emptyList()
        } else {
            info.episodes.flatMap { (season, eps) -> eps.map { season to it } }
                .sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
        }
    }

    // Detail data is reloaded whenever the focused item changes or the detail panel opens or
    // closes. detailLoading is set only while the panel is open, so plain browsing never shows a
    // spinner.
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
        // A newer focus change cancels this effect, so a slow fetch cannot overwrite the detail of
        // a later item.
        detailLoading = detailOpen
        when (val item = currentItem) {
            is ExtrasHubItem.Movie -> {
                val (info, resume) = withContext(Dispatchers.IO) {
                    val streamId = item.vod.stream_id
                    catalogService.getVodInfo(session, streamId) to prefs.getResumePositionMs(vodProgressKey(streamId))
                }
                vodDetail = info
                seriesInfo = null
                // Positions under 30 s are not offered as resume points. The same threshold is
                // used on Enter and for series below.
                savedResumeMs = resume?.takeIf { it >= 30_000L }
                detailLoading = false
            }
            is ExtrasHubItem.Show -> {
                vodDetail = null
                savedResumeMs = null
                savedSeriesResume = null
                // Live background work is paused before the series-info fetch, presumably so the
                // two do not compete. The exact effect depends on the catalog service.
                catalogService.pauseLiveBackgroundWorkForExtras(session)
                seriesInfo = withContext(Dispatchers.IO) {
                    catalogService.getSeriesInfo(session, item.series.series_id)
                }
                val resumeKey = prefs.lastSeriesResumeStorageKeyFlow.first()
                // This flattening repeats the one in flatEpisodes. flatEpisodes would still hold
                // the previous seriesInfo inside this coroutine, so the list is rebuilt here.
                val eps = seriesInfo?.episodes
                    ?.flatMap { (season, list) -> list.map { season to it } }
                    ?.sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
                    ?: emptyList()
                // Only the single most recent series resume key is stored. It applies only if it
                // belongs to this show and matches one of its episodes. Any other case leaves
                // savedSeriesResume null.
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
                if (pos != null && pos >= 30_000L) {
                    savedSeriesResume = PendingExtrasSeriesResume(season, ep, resumeKey, pos)
                }
                detailLoading = false
            }
        }
    }

    // Lets playback move on to the next episode of the open series.
    DisposableEffect(playbackViewModel, flatEpisodes, currentShow) {
        playbackViewModel.setNextEpisodeHandler { currentEpisodeId ->
            val idx = flatEpisodes.indexOfFirst { it.second.id == currentEpisodeId }
            val next = flatEpisodes.getOrNull(idx + 1)
            // Returns false on the last episode, or when the current episode is not in this show,
            // which lets playback stop instead of advancing.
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

    LaunchedEffect(loading, rows, navFocused, playbackState.hasMedia) {
        if (playbackState.hasMedia) return@LaunchedEffect
        if (loading || rows.isEmpty() || navFocused) return@LaunchedEffect
        // The short delay lets the focusable box attach before focus is requested. runCatching
        // covers the case where it is still not attached.
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }

    // After playback that was started from the detail panel ends, the panel is reopened for the
    // same item. For a show, the episode list is reopened too. It waits until shell playback is no
    // longer pending.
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

    LaunchedEffect(navFocused, playbackState.hasMedia) {
        if (navFocused || playbackState.hasMedia) return@LaunchedEffect
        if (loading || rows.isEmpty()) return@LaunchedEffect
        delay(48)
        runCatching { focusRequester.requestFocus() }
    }

    LaunchedEffect(rowIdx) {
        if (rows.isNotEmpty()) {
            columnState.animateScrollToItem(rowIdx.coerceIn(0, rows.lastIndex))
        }
    }

    LaunchedEffect(episodeIdx, inEpisodeList, flatEpisodes.size) {
        if (inEpisodeList && flatEpisodes.isNotEmpty()) {
            episodeListState.animateScrollToItem(episodeIdx.coerceIn(0, flatEpisodes.lastIndex))
        }
    }

    // During immersive VOD or series playback the screen returns early, before any back handler is
    // registered. Back is then handled by the playback shell.
    val immersiveVodSeries = playbackState.useShellImmersiveOverlay &&
        (playbackState.kind == PlaybackKind.Vod || playbackState.kind == PlaybackKind.Series) &&
        (playbackState.hasMedia || playbackState.shellPlaybackPending)
    if (immersiveVodSeries) return

    // Back handlers registered later take precedence. Open dialogs therefore close first, then the
    // episode list, then the detail panel, and navigation focus comes last.
    BackHandler(enabled = pendingVodResume != null) { pendingVodResume = null }
    BackHandler(enabled = pendingSeriesResume != null) { pendingSeriesResume = null }
    BackHandler(enabled = !navFocused && detailOpen && inEpisodeList) { inEpisodeList = false }
    BackHandler(enabled = !navFocused && detailOpen) {
        detailOpen = false
        inEpisodeList = false
    }
    BackHandler(
        enabled = !navFocused && !detailOpen && playbackTransportFocused && isSeekablePlayback(playbackState),
    ) {
        onVodSeriesBackDuringPlayback()
    }
    BackHandler(enabled = !navFocused && !detailOpen && !playbackTransportFocused) {
        onRequestNavFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBrowsePanelBg)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Key handling has four modes: the episode list, the detail buttons, the transport
                // controls, and the row grid. When navigation is focused, no keys are consumed.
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
                    // Up from the first row moves focus onto the transport controls. There, Left
                    // and Right seek by 10 s and Down returns to the grid.
                    if (playbackTransportFocused && isSeekablePlayback(playbackState)) {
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
                            Key.DirectionDown -> {
                                if (rows.isNotEmpty()) {
                                    rowIdx = (rowIdx + 1).coerceAtMost(rows.lastIndex)
                                    val vis = visibleItems(rowVisibleCounts, rows[rowIdx])
                                    // When moving between rows, the column is clamped to the
                                    // length of the target row, because rows can have different
                                    // numbers of visible items.
                                    colIdx = safeColIndex(colIdx, vis.size)
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                if (isSeekablePlayback(playbackState) && rowIdx == 0) {
                                    playbackTransportFocused = true
                                    onFocusPlayback()
                                    true
                                } else if (rows.isNotEmpty()) {
                                    rowIdx = (rowIdx - 1).coerceAtLeast(0)
                                    val vis = visibleItems(rowVisibleCounts, rows[rowIdx])
                                    colIdx = safeColIndex(colIdx, vis.size)
                                    true
                                } else {
                                    false
                                }
                            }
                            Key.DirectionRight -> {
                                currentRow?.let { r ->
                                    val vis = visibleItems(rowVisibleCounts, r)
                                    if (vis.isNotEmpty()) colIdx = (colIdx + 1).coerceAtMost(vis.lastIndex)
                                }
                                true
                            }
                            Key.DirectionLeft -> {
                                // Left from the first column hands focus back to navigation
                                // instead of staying put.
                                if (colIdx <= 0) {
                                    onRequestNavFocus()
                                } else {
                                    currentRow?.let { r ->
                                        val vis = visibleItems(rowVisibleCounts, r)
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
                                        // A show with a known resume point opens the resume
                                        // dialog. Without one, Enter opens the detail panel.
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
        pendingVodResume?.let { pend ->
            val resumeFocus = remember { FocusRequester() }
            // Focus goes to the resume button once the dialog has been composed.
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

        // The spinner shows only while loading with no rows. The message below shows only when
        // loading has finished and there are no rows.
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
                val heroBackdrop = when (currentItem) {
                    is ExtrasHubItem.Movie -> vodDetail?.movie_image?.takeIf { it.isNotBlank() }
                    is ExtrasHubItem.Show -> seriesInfo?.info?.backdrop_path?.firstOrNull()?.takeIf { it.isNotBlank() }
                    null -> ""
                } ?: heroPoster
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
                // The hero is expanded when an item is focused in the VOD or series sections with
                // no media loaded, or whenever the detail panel is open.
                val browseDetailHero = currentItem != null && section != BrowseHubSection.Home &&
                    !playbackState.hasMedia
                // While media plays, the hero is hidden during browsing so the rows stay visible.
                // It is still drawn when the detail panel is open.
                val showHero = !playbackState.hasMedia || detailOpen

                if (showHero) {
                    // The hero actions exist only while the panel is closed. When the panel is
                    // open, the detail buttons below provide the actions instead.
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
                        plot = heroPlot,
                        expanded = browseDetailHero || detailOpen,
                    )
                }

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
                                    // For a show, buttons and episodes are held back until the
                                    // series info and resume lookup finish, so play and resume act
                                    // on complete data.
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
                                                // The key includes season, episode id and episode
                                                // number, so it stays unique even if ids repeat
                                                // across seasons.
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
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            state = columnState,
                        ) {
                            itemsIndexed(rows, key = { _, r -> r.id }) { index, row ->
                                ExtrasHubRowContent(
                                    row = row,
                                    items = visibleItems(rowVisibleCounts, row),
                                    rowFocused = index == rowIdx,
                                    focusedCol = colIdx,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
