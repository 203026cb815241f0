package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays [ep] of the selected series, or asks to resume first when a saved position
 * of at least 30 seconds exists for it.
 */
private fun requestPlayEpisode(
    scope: CoroutineScope,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    selPos: MutableIntState,
    prefs: UserPreferencesRepository,
    pendingSeriesResume: MutableState<PendingSearchSeriesResume?>,
    catalogService: TvCatalogService,
    session: UserSession,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    episodeListOpen: MutableState<Boolean>,
    season: String,
    ep: XtreamEpisode,
) {
    // The series is resolved from the current selection before launching; if the selection no
    // longer points at a series hit, nothing happens.
    val show = results.value.getOrNull(selPos.intValue)?.series ?: return
    scope.launch {
        val key = seriesEpStorageKey(show.series_id, season, ep)
        // The saved position is read off the main thread, and the resume decision waits on it
        // inside the launched coroutine.
        val pos = withContext(Dispatchers.IO) { readEpisodePosition(prefs, key) }
        // Positions under 30 seconds, or none saved, count as not started and play from the start
        // without asking; exactly 30_000 ms still prompts.
        if (pos != null && pos >= 30_000L) {
            // Only the pending state is set here; playback then waits for the resume prompt to be
            // answered.
            pendingSeriesResume.value = PendingSearchSeriesResume(season, ep, key, pos)
        } else {
            playEpisode(scope, results, selPos, catalogService, session, playbackViewModel, onFocusPlayback, episodeListOpen, season, ep)
        }
    }
}

/** Keys on the search bar while the query is not being edited. Returns true when the key is consumed. */
internal fun handleFieldBarKey(
    onRequestNavFocus: () -> Unit,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    loading: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    listMode: MutableState<Boolean>,
    selPos: MutableIntState,
    scope: CoroutineScope,
    episodeListOpen: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldEditFr: FocusRequester,
    ev: KeyEvent,
): Boolean {
    val consumed = when {
        ev.isDpadLeft() -> { onRequestNavFocus(); true }
        ev.isDpadDown() -> {
            // DOWN is consumed only when there are loaded results to move into; otherwise default
            // focus movement applies.
            if (results.value.isNotEmpty() && !loading.value) {
                enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
                true
            } else {
                false
            }
        }
        ev.isTvSelect() -> {
            // Unlike DOWN, OK is always consumed: it enters the list when results are ready and
            // otherwise starts editing the query.
            if (results.value.isNotEmpty() && !loading.value) {
                enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
            } else {
                startEditing(scope, listMode, episodeListOpen, editingQuery, focusManager, fieldEditFr)
            }
            true
        }
        ev.isTvBack() -> {
            onRequestNavFocus()
            true
        }
        else -> false
    }
    return consumed
}

/** Keys while the query field is being edited. Returns true when the key is consumed. */
internal fun handleFieldEditKey(
    onRequestNavFocus: () -> Unit,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    loading: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    listMode: MutableState<Boolean>,
    selPos: MutableIntState,
    scope: CoroutineScope,
    episodeListOpen: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldBarFr: FocusRequester,
    ev: KeyEvent,
): Boolean {
    val consumed = when {
        ev.isDpadLeft() -> { onRequestNavFocus(); true }
        // While editing, OK acts like DOWN, and with no ready results both stay unconsumed so the
        // text field gets them.
        ev.isDpadDown() || ev.isTvSelect() -> {
            if (results.value.isNotEmpty() && !loading.value) {
                enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
                true
            } else {
                false
            }
        }
        ev.isTvBack() -> {
            // Editing stops before focus returns to the bar, so the keyboard is closed when the
            // bar takes focus.
            stopEditing(keyboard, editingQuery)
            focusSearchBar(scope, listMode, episodeListOpen, keyboard, editingQuery, focusManager, fieldBarFr)
            true
        }
        else -> false
    }
    return consumed
}

/** Keys in the result list and in the episode list of a selected series. */
private fun handleListKey(
    onRequestNavFocus: () -> Unit,
    flatEpisodes: List<Pair<String, XtreamEpisode>>,
    episodeListOpen: MutableState<Boolean>,
    episodeIdx: MutableIntState,
    selPos: MutableIntState,
    scope: CoroutineScope,
    listMode: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldBarFr: FocusRequester,
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    prefs: UserPreferencesRepository,
    pendingVodResume: MutableState<PendingSearchVodResume?>,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    pendingSeriesResume: MutableState<PendingSearchSeriesResume?>,
    ev: KeyEvent,
): Boolean {
    val consumed = when {
        ev.isDpadLeft() -> { onRequestNavFocus(); true }
        ev.isDpadUp() -> {
            // The episode list is clamped at its first item and never hands focus back up; only
            // the result list moves up to the search bar past index 0.
            if (episodeListOpen.value) episodeIdx.intValue = (episodeIdx.intValue - 1).coerceAtLeast(0)
            else if (selPos.intValue > 0) selPos.intValue = selPos.intValue - 1
            else {
                focusSearchBar(scope, listMode, episodeListOpen, keyboard, editingQuery, focusManager, fieldBarFr)
            }
            true
        }
        ev.isDpadDown() -> {
            // With the episode list open but empty, DOWN falls through and moves the result
            // selection instead.
            if (episodeListOpen.value && flatEpisodes.isNotEmpty())
                episodeIdx.intValue = (episodeIdx.intValue + 1).coerceAtMost(flatEpisodes.lastIndex)
            else if (results.value.isNotEmpty())
                // On an empty result list DOWN does nothing, but it is still consumed.
                selPos.intValue = (selPos.intValue + 1).coerceAtMost(results.value.lastIndex)
            true
        }
        ev.isTvSelect() -> {
            // An out-of-range selection returns false, so OK falls through unconsumed.
            val hit = results.value.getOrNull(selPos.intValue) ?: return false
            // The order matters: a movie hit plays at once; a series with the list closed opens
            // it; only an open list plays the chosen episode.
            when {
                hit.vod != null ->
                    requestPlayMovie(scope, prefs, pendingVodResume, session, catalogService, playbackViewModel, onFocusPlayback, hit.vod)
                hit.series != null && !episodeListOpen.value ->
                    episodeListOpen.value = flatEpisodes.isNotEmpty()
                episodeListOpen.value -> {
                    // A stale episode index swallows the key instead of playing the wrong episode.
                    val (season, ep) = flatEpisodes.getOrNull(episodeIdx.intValue) ?: return true
                    requestPlayEpisode(scope, results, selPos, prefs, pendingSeriesResume, catalogService, session, playbackViewModel, onFocusPlayback, episodeListOpen, season, ep)
                }
            }
            true
        }
        ev.isTvBack() -> {
            // BACK first closes an open episode list; only a second BACK returns to the nav rail.
            if (episodeListOpen.value) episodeListOpen.value = false
            else onRequestNavFocus()
            true
        }
        else -> false
    }
    return consumed
}

/** Routes key-down events from the screen root to the list handler, or from the edit field into the list. */
private fun dispatchRootPreviewKey(navFocused: Boolean, listMode: MutableState<Boolean>, onRequestNavFocus: () -> Unit, flatEpisodes: List<Pair<String, XtreamEpisode>>, episodeListOpen: MutableState<Boolean>, episodeIdx: MutableIntState, selPos: MutableIntState, scope: CoroutineScope, keyboard: SoftwareKeyboardController?, editingQuery: MutableState<Boolean>, focusManager: FocusManager, fieldBarFr: FocusRequester, results: MutableState<List<TvCatalogService.TitleSearchHit>>, prefs: UserPreferencesRepository, pendingVodResume: MutableState<PendingSearchVodResume?>, session: UserSession, catalogService: TvCatalogService, playbackViewModel: PlaybackViewModel, onFocusPlayback: () -> Unit, pendingSeriesResume: MutableState<PendingSearchSeriesResume?>, loading: MutableState<Boolean>, ev: KeyEvent): Boolean {
    // Only key-down is routed, so one press never acts twice through its key-up.
    if (ev.type != KeyEventType.KeyDown) return false
    // Keys are left alone while the nav rail has focus.
    if (navFocused) return false
    return when {
        // List mode takes every key first, before any edit-field check.
        listMode.value -> handleListKey(onRequestNavFocus, flatEpisodes, episodeListOpen, episodeIdx, selPos, scope, listMode, keyboard, editingQuery, focusManager, fieldBarFr, results, prefs, pendingVodResume, session, catalogService, playbackViewModel, onFocusPlayback, pendingSeriesResume, ev)
        // This branch runs only on a key-down that reaches the root while editing; other keys are
        // left to the field.
        editingQuery.value && (ev.isDpadDown() || ev.isTvSelect()) &&
            results.value.isNotEmpty() && !loading.value -> {
            // DOWN / OK from the edit field moves into the loaded results.
            enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
            true
        }
        else -> false
    }
}
