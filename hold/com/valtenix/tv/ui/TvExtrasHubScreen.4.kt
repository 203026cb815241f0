package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.common.viewmodel.SeriesPlaylistItem
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.catalog.resolveVodPlayUrls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

private fun visibleCount(
    rowVisibleCounts: MutableState<Map<String, Int>>,
    row: ExtrasHubRow,
): Int {
    val stored = rowVisibleCountsOf(rowVisibleCounts)[row.id]
    // A stored count is clamped to the row's current size, so a count saved before the row shrank
    // never makes take() run past the end.
    if (stored != null) return stored.coerceAtMost(row.allItems.size)
    // Rows without a stored count show their first 20 items.
    return 20.coerceAtMost(row.allItems.size)
}

/**
 * Returns the first visibleCount items of the row. With no stored count, a 50-item row yields
 * items 0 to 19.
 */
private fun visibleItems(
    rowVisibleCounts: MutableState<Map<String, Int>>,
    row: ExtrasHubRow,
): List<ExtrasHubItem> = row.allItems.take(visibleCount(rowVisibleCounts, row))

/**
 * Only VOD and series playback with loaded media counts as seekable. Live kinds, or no media,
 * return false.
 */
private fun isSeekablePlayback(playbackState: State<PlaybackUiState>): Boolean =
    playbackStateOf(playbackState).hasMedia &&
        (playbackStateOf(playbackState).kind == PlaybackKind.Vod ||
            playbackStateOf(playbackState).kind == PlaybackKind.Series)

private fun seriesPlaylistFromFlat(
    currentShow: XtreamSeries?,
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
): List<SeriesPlaylistItem> {
    // With no current show there is no series id for the storage keys, so the playlist is empty
    // rather than partly keyed.
    val show = currentShow ?: return emptyList()
    // Each season and episode pair becomes one playlist entry, in the order of the flat list. An
    // episode with a blank title is shown as "Episode N", using its episode number.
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
 * Records the stream as watched, resolves its play URLs and starts VOD playback, then hands focus
 * to the player and closes the detail view. All of this runs in one coroutine on the given scope.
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
    // Default marks "no explicit start position" (Long.MIN_VALUE + 1).
    startMs: Long = -9223372036854775807L,
) {
    // The preference writes run before the URLs are resolved, so the item counts as watched and
    // the extras tab is remembered even if resolving or playback fails afterwards.
    scope.launch {
        prefs.recordVodStreamWatched(v.stream_id)
        prefs.setLastVodStreamId(v.stream_id)
        prefs.setLastMainTab("extras")
        val (url, playbackUrl) = resolveVodPlayUrls(session, v, catalogService)
        // A blank plot is passed as null, so the player never shows an empty description.
        val plot = vodDetailOf(vodDetail)?.plot?.takeIf { it.isNotBlank() }
        playbackViewModel.play(
            primaryUrl = url,
            fallbackUrl = playbackUrl,
            kind = PlaybackKind.Vod,
            title = v.name,
            startPositionMs = startMs,
            progressKey = vodProgressKey(v.stream_id),
            subtitle = currentRow?.title,
            plot = plot,
        )
        // The transport controls are shown before focus moves to playback, so the focused player
        // opens with its controls visible.
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        // The restore flag is set before the detail is closed, so whatever watches detailOpen can
        // tell that this close comes from playback and the detail should reopen afterwards.
        setRestoreDetailAfterPlayback(restoreDetailAfterPlayback, true)
        setDetailOpen(detailOpen, false)
    }
}
