/*
 * Implements a D-pad search screen for movies and series. A typed query is debounced and searched
 * on the IO dispatcher, and the results appear as a list whose highlight follows selPos; a series
 * can expand into a flat, sorted episode list. The screen's state lives in MutableState holders
 * created in TvBrowseSearchScreen. Top-level key handlers and play helpers take those holders and
 * change them directly, while LaunchedEffects react by moving focus and scrolling. Three flags set
 * the mode: editingQuery (text field or read-only bar), listMode (the root box owns the keys) and
 * episodeListOpen. Selecting a title looks up a saved position, then either asks to resume in a
 * dialog or hands the URLs to PlaybackViewModel and calls onFocusPlayback.
 */
package com.valtenix.tv.ui

import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.C

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.formatResumeTime
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.catalog.resolveEpisodePlayUrls
import com.valtenix.tv.catalog.resolveVodPlayUrls
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors
import com.valtenix.tv.ui.browse.TvBrowsePanelBg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ring colour for the query field border outside list mode, the text cursor, the spinner, the
 * down-arrow hint and the border of the highlighted row.
 */
private val FocusRing = BodleColors.focusRing

/**
 * Border of every row that is not highlighted, and of the query field while the result list owns
 * the keys.
 */
private val RowBorder = BodleColors.border

// Each check matches the Compose key or, as a fallback, the raw Android key code.
private fun KeyEvent.isDpadDown(): Boolean =
    key == Key.DirectionDown || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN

private fun KeyEvent.isDpadUp(): Boolean =
    key == Key.DirectionUp || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP

private fun KeyEvent.isDpadLeft(): Boolean =
    key == Key.DirectionLeft || nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT

/**
 * OK covers Enter, numeric-pad Enter and the D-pad centre, matched by Compose key or by raw key
 * code.
 */
private fun KeyEvent.isTvSelect(): Boolean {
    val code = nativeKeyEvent.keyCode
    return key == Key.Enter ||
        key == Key.NumPadEnter ||
        key == Key.DirectionCenter ||
        code == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
        code == AndroidKeyEvent.KEYCODE_ENTER ||
        code == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
}

/**
 * Back also accepts Escape, so a keyboard Esc acts like the remote's Back key.
 */
private fun KeyEvent.isTvBack(): Boolean {
    val code = nativeKeyEvent.keyCode
    return key == Key.Back ||
        key == Key.Escape ||
        code == AndroidKeyEvent.KEYCODE_BACK ||
        code == AndroidKeyEvent.KEYCODE_ESCAPE
}

/**
 * Search screen for titles. While navFocused is true every key handler here steps aside;
 * onRequestNavFocus is how the screen hands focus back out, and onFocusPlayback runs after a play
 * request has been sent to playbackViewModel.
 */
@Composable
fun TvBrowseSearchScreen(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    catalogService: TvCatalogService,
    navFocused: Boolean,
    onRequestNavFocus: () -> Unit,
    onFocusPlayback: () -> Unit = {},
) {
    // s is the current LocalTvStrings value; s.t(key) supplies the screen's localized text, with
    // named arguments as in vodResumeFrom.
    val s = LocalTvStrings.current
    // Key handlers and dialog buttons launch play and focus work on this scope, so that work is
    // cancelled only when the screen leaves composition, not when a single effect restarts.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    // listFocusFr sits on the root box, which is the focus target in list mode; rows are not
    // focusable, and the highlight is drawn from selPos or episodeIdx.
    val listFocusFr = remember { FocusRequester() }
    // fieldBarFr and fieldEditFr belong to the read-only bar and the text field; editingQuery
    // picks which of the two is composed, so only that one's requester is attached.
    val fieldBarFr = remember { FocusRequester() }
    val fieldEditFr = remember { FocusRequester() }

    // The search state is kept in raw holders, which the key handlers, focus helpers and play
    // helpers below take; the delegated vars read the same holders.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val resultsState = remember { mutableStateOf<List<TvCatalogService.TitleSearchHit>>(emptyList()) }
    var results by resultsState
    val editingQueryState = remember { mutableStateOf(true) }
    var editingQuery by editingQueryState
    /** Results list owns the D-pad; dims the query field border. */
    val listModeState = remember { mutableStateOf(false) }
    var listMode by listModeState
    // selPos indexes results; the handlers keep it within 0..lastIndex, and a finished or cleared
    // search resets it to 0.
    val selPosState = remember { mutableIntStateOf(0) }
    var selPos by selPosState
    // seriesInfo holds the details of the last series row that was highlighted; highlighting a
    // movie row leaves it unchanged.
    var seriesInfo by remember { mutableStateOf<XtreamSeriesInfo?>(null) }
    // episodeIdx indexes flatEpisodes, not a single season's list; Right resets it to 0 when it
    // opens the episode list.
    val episodeIdxState = remember { mutableIntStateOf(0) }
    var episodeIdx by episodeIdxState
    // episodeListOpen switches the list area from the results to the episodes of the result at
    // selPos.
    val episodeListOpenState = remember { mutableStateOf(false) }
    var episodeListOpen by episodeListOpenState
    // A non-null pending resume shows the matching dialog below; setting it back to null hides the
    // dialog.
    val pendingVodResumeState = remember { mutableStateOf<PendingSearchVodResume?>(null) }
    var pendingVodResume by pendingVodResumeState
    val pendingSeriesResumeState = remember { mutableStateOf<PendingSearchSeriesResume?>(null) }
    var pendingSeriesResume by pendingSeriesResumeState

    val searchPlaceholder = s.t("searchTitles") + " \u00b7 " + s.t("vod") + " + " + s.t("series")

    // Debounces typing: each change of query cancels the running effect, so a search runs only
    // after 320 ms without a keystroke. For example, typing "ab" and then "abc" within that time
    // searches only "abc".
    LaunchedEffect(query) {
        delay(320)
        val q = query.trim()
        // Queries shorter than two characters after trimming clear the results and leave list and
        // episode modes; " a " trims to "a" and is not searched.
        if (q.length < 2) {
            results = emptyList()
            selPos = 0
            episodeListOpen = false
            listMode = false
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // Leaving list mode here stops the root box from routing keys to handleListKey while the
        // list is about to be replaced.
        listMode = false
        // If query changes during the search, this effect is cancelled and its hits are never
        // stored.
        val hits = withContext(Dispatchers.IO) {
            searchHits(catalogService, session, q)
        }
        // New hits restart at the first row with the episode list closed.
        results = hits
        selPos = 0
        episodeListOpen = false
        loading = false
    }

    // Loads series details whenever the highlighted row or the result list changes; a movie row or
    // an out-of-range selPos loads nothing.
    LaunchedEffect(selPos, results) {
        val hit = results.getOrNull(selPos) ?: return@LaunchedEffect
        val ser = hit.series ?: return@LaunchedEffect
        // The series id is passed as a string; the result replaces seriesInfo, which rebuilds
        // flatEpisodes below.
        seriesInfo = withContext(Dispatchers.IO) { catalogService.getSeriesInfo(session, ser.series_id.toString()) }
    }

    // Flattens every season into (season, episode) pairs ordered by season number, then by episode
    // number. A season key that is not an integer sorts as 0, so "Specials", "1" and "2" come out
    // in that order. The list is rebuilt only when seriesInfo changes.
    val flatEpisodes = remember(seriesInfo) {
        // With no series loaded the list is empty, which keeps both Right and OK from opening the
        // episode list.
        val info = seriesInfo ?: return@remember emptyList()
        info.episodes.flatMap { (season, list) ->
            list.map { season to it }
        }.sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
    }

    // Local wrappers bind the helpers to this screen's holders, so the back handlers and field
    // callbacks can call them without arguments.
    fun stopEditing() = stopEditing(keyboard, editingQueryState)

    fun focusSearchBar() =
        focusSearchBar(scope, listModeState, episodeListOpenState, keyboard, editingQueryState, focusManager, fieldBarFr)

    // Sets the first focus after a 48 ms delay; runCatching absorbs the exception
    // FocusRequester.requestFocus throws when its node is not attached yet.
    LaunchedEffect(Unit) {
        delay(48)
        if (navFocused) return@LaunchedEffect
        if (editingQuery) {
            runCatching { fieldEditFr.requestFocus() }
        } else {
            runCatching { fieldBarFr.requestFocus() }
        }
    }

    // Each time the nav rail gives up focus, focus goes back to where the screen left off: the
    // text field, the bar or, in list mode, the root box.
    LaunchedEffect(navFocused) {
        if (navFocused) return@LaunchedEffect
        delay(48)
        if (!listMode) {
            if (editingQuery) {
                runCatching { fieldEditFr.requestFocus() }
            } else {
                runCatching { fieldBarFr.requestFocus() }
            }
        } else {
            // Key events reach the root's preview handler only along the path to a focused node,
            // so the root box must hold focus for list navigation; focus is force-cleared first
            // and the box is requested 32 ms later.
            focusManager.clearFocus(force = true)
            delay(32)
            runCatching { listFocusFr.requestFocus() }
        }
    }

    // Runs when list mode is entered or the list sizes change. It clamps the active index, so
    // selPos 4 becomes 2 when the results shrink to three rows, then hides the keyboard and moves
    // focus onto the root box.
    LaunchedEffect(listMode, results.size, episodeListOpen, flatEpisodes.size) {
        if (!listMode || results.isEmpty()) return@LaunchedEffect
        if (episodeListOpen && flatEpisodes.isNotEmpty()) {
            episodeIdx = episodeIdx.coerceIn(0, flatEpisodes.lastIndex)
        } else {
            selPos = selPos.coerceIn(0, results.lastIndex)
        }
        stopEditing()
        // A forced clear takes focus off the text field even if that field would not release it.
        focusManager.clearFocus(force = true)
        delay(48)
        runCatching { listFocusFr.requestFocus() }
    }

    // Keeps the highlighted row visible by scrolling to episodeIdx in the episode list or to
    // selPos in the result list; both lists share listState, so the index refers to whichever list
    // is shown.
    LaunchedEffect(selPos, episodeIdx, episodeListOpen, listMode, results.size, flatEpisodes.size) {
        if (!listMode) return@LaunchedEffect
        val listPos = if (episodeListOpen && flatEpisodes.isNotEmpty()) {
            episodeIdx.coerceIn(0, flatEpisodes.lastIndex)
        } else {
            // An open but empty episode list has nothing to scroll to, and the effect also stops
            // when there are no results.
            if (episodeListOpen || results.isEmpty()) return@LaunchedEffect
            selPos.coerceIn(0, results.lastIndex)
        }
        listState.animateScrollToItem(listPos)
    }

    // Back clears the pending movie request without playing anything, the same as dismissing the
    // dialog.
    BackHandler(enabled = pendingVodResume != null) {
        pendingVodResume = null
    }
    BackHandler(enabled = pendingSeriesResume != null) {
        pendingSeriesResume = null
    }
    // In list mode, Back first closes the episode list; the next Back returns to the search bar.
    BackHandler(enabled = !navFocused && listMode) {
        if (episodeListOpen) {
            episodeListOpen = false
        } else {
            focusSearchBar()
        }
    }
    // While typing, Back stops editing and shows the read-only bar.
    BackHandler(enabled = !navFocused && !listMode && editingQuery) {
        stopEditing()
        focusSearchBar()
    }
    // From the read-only bar, Back hands focus to the nav rail.
    BackHandler(enabled = !navFocused && !listMode && !editingQuery) {
        onRequestNavFocus()
    }

    // The root box is both the list's focus target and the first to see keys: its preview handler
    // runs before the handlers of any focused child.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBrowsePanelBg)
            .focusRequester(listFocusFr)
            .focusable()
            .onPreviewKeyEvent {
                // In the preview pass, list mode handles every list key here. While editing, Down
                // or OK enters the list when results are ready, before the text field sees the
                // key.
                dispatchRootPreviewKey(
                    navFocused, listModeState, onRequestNavFocus, flatEpisodes, episodeListOpenState, episodeIdxState,
                    selPosState, scope, keyboard, editingQueryState, focusManager, fieldBarFr, resultsState, prefs,
                    pendingVodResumeState, session, catalogService, playbackViewModel, onFocusPlayback,
                    pendingSeriesResumeState, loadingState, it,
                )
            }
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && !navFocused && listMode) {
                    // Reached only by key-down events that neither a preview pass nor a descendant
                    // consumed; it uses the same list handler.
                    handleListKey(
                        onRequestNavFocus, flatEpisodes, episodeListOpenState, episodeIdxState, selPosState, scope,
                        listModeState, keyboard, editingQueryState, focusManager, fieldBarFr, resultsState, prefs,
                        pendingVodResumeState, session, catalogService, playbackViewModel, onFocusPlayback,
                        pendingSeriesResumeState, ev,
                    )
                } else {
                    false
                }
            }
            .padding(20.dp),
    ) {
        // Resume dialog for a movie. The confirm button starts at the saved position and the other
        // button starts at 0, while dismissing plays nothing; both buttons clear the pending state
        // before playing.
        pendingVodResume?.let { pend ->
            AlertDialog(
                onDismissRequest = { pendingVodResume = null },
                title = { Text(s.t("vodResumeTitle")) },
                text = {
                    Text(s.t("vodResumeFrom", "time" to formatResumeTime(pend.positionMs)))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val v = pend.vod
                            pendingVodResume = null
                            playMovie(scope, prefs, session, catalogService, playbackViewModel, onFocusPlayback, v, pend.positionMs)
                        },
                    ) { Text(s.t("vodResumeTitle")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val v = pend.vod
                            pendingVodResume = null
                            playMovie(scope, prefs, session, catalogService, playbackViewModel, onFocusPlayback, v, 0L)
                        },
                    ) { Text(s.t("play")) }
                },
            )
        }
        // The same dialog for an episode. playEpisode reads the row at selPos when the button is
        // pressed and returns without playing if that row is no longer a series.
        pendingSeriesResume?.let { pend ->
            AlertDialog(
                onDismissRequest = { pendingSeriesResume = null },
                title = { Text(s.t("vodResumeTitle")) },
                text = {
                    Text(s.t("vodResumeFrom", "time" to formatResumeTime(pend.positionMs)))
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val se = pend.season
                            val ep = pend.episode
                            pendingSeriesResume = null
                            playEpisode(
                                scope, prefs, resultsState, selPosState, catalogService, session, playbackViewModel,
                                onFocusPlayback, episodeListOpenState, se, ep, pend.positionMs,
                            )
                        },
                    ) { Text(s.t("vodResumeTitle")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val se = pend.season
                            val ep = pend.episode
                            pendingSeriesResume = null
                            playEpisode(
                                scope, prefs, resultsState, selPosState, catalogService, session, playbackViewModel,
                                onFocusPlayback, episodeListOpenState, se, ep, 0L,
                            )
                        },
                    ) { Text(s.t("play")) }
                },
            )
        }
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = s.t("search"),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(12.dp))

            // The field border shows the ring whenever the result list does not own the keys.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = BodleColors.bgElevated,
                border = BorderStroke(
                    width = 1.dp,
                    color = if (!listMode) FocusRing else RowBorder,
                ),
            ) {
                // editingQuery swaps a live text field for a read-only bar in the same surface.
                if (editingQuery) {
                    // The text field cannot take focus in list mode, so a focus request cannot
                    // pull keys away from the list; fieldKeyHandler receives fieldBarFr rather
                    // than the field's own requester.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color(0xFFE2E8F0)),
                        cursorBrush = SolidColor(FocusRing),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(fieldEditFr)
                            .focusProperties { canFocus = !listMode }
                            .fieldKeyHandler(
                                navFocused, onRequestNavFocus, resultsState, loadingState, keyboard, editingQueryState,
                                listModeState, selPosState, scope, episodeListOpenState, focusManager, fieldBarFr,
                            )
                            .onPreviewKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Up from the field hands focus to the nav rail, unless the list
                                // or the rail already owns the keys.
                                if (navFocused || listMode) return@onPreviewKeyEvent false
                                when (ev.key) {
                                    Key.DirectionUp -> {
                                        onRequestNavFocus()
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .onKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                                // Enter or centre gets here only if nothing earlier consumed it;
                                // the root preview takes it whenever results are loaded and no
                                // search is running. In that case it hides the keyboard and shows
                                // the bar.
                                if (navFocused) return@onKeyEvent false
                                when (ev.key) {
                                    Key.Enter,
                                    Key.DirectionCenter,
                                    -> {
                                        stopEditing()
                                        focusSearchBar()
                                        true
                                    }
                                    else -> false
                                }
                            },
                        decorationBox = { innerTextField ->
                            SearchFieldContent(queryState, searchPlaceholder, innerTextField)
                        },
                    )
                } else {
                    // Read-only bar shown while not editing; the bar itself is focusable, so the
                    // D-pad can rest on it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(fieldBarFr)
                            .focusable()
                            // Left, Down, OK and Back on the bar; OK reopens the text field when
                            // there are no results to enter.
                            .fieldBarKeyHandler(
                                navFocused, onRequestNavFocus, resultsState, loadingState, keyboard, editingQueryState,
                                listModeState, selPosState, scope, episodeListOpenState, focusManager, fieldEditFr,
                            )
                            .onPreviewKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Up, Left, Right, Back and Escape on the bar all hand focus to
                                // the nav rail.
                                if (navFocused || listMode) return@onPreviewKeyEvent false
                                when (ev.key) {
                                    Key.DirectionUp,
                                    Key.DirectionLeft,
                                    Key.DirectionRight,
                                    Key.Back,
                                    Key.Escape,
                                    -> {
                                        onRequestNavFocus()
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank query shows the placeholder in a dimmer colour.
                        Text(
                            text = query.ifBlank { searchPlaceholder },
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (query.isBlank()) Color(0xFF64748B) else Color(0xFFE2E8F0),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The down-arrow hint appears only when loaded results are waiting to be entered from
            // the field.
            if (!loading && results.isNotEmpty() && !listMode) {
                Text(
                    text = "↓ " + s.t("searchTitles"),
                    color = FocusRing,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                )
            }
            Spacer(Modifier.height(8.dp))

            // The list area picks, in this order: a spinner while searching, a prompt for queries
            // under two characters, an empty-results message, the episode list, or the results.
            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = FocusRing)
                    }
                }
                // Uses the same two-character threshold as the search effect, so a short query
                // shows the prompt rather than the empty-results text.
                query.trim().length < 2 -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = s.t("searchTitles"), color = Color(0xFF94A3B8))
                }
                results.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = s.t("vodSearchEmpty"), color = Color(0xFF94A3B8))
                }
                episodeListOpen -> {
                    // The heading is the label of the series whose episodes are listed, and is
                    // blank when selPos has no row.
                    val parent = results.getOrNull(selPos)
                    Text(
                        text = parent?.label ?: "",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Keys include the index, so two pairs with the same season and episode id
                        // still get distinct keys.
                        itemsIndexed(
                            flatEpisodes,
                            key = { i, pair -> "ep-$i-${pair.first}-${pair.second.id}" },
                        ) { i, (season, ep) ->
                            val focused = listMode && episodeIdx == i
                            // Episode rows read like "S1 · E3" for season "1", episode 3; the
                            // highlight is drawn only in list mode.
                            Text(
                                text = "S$season · E${ep.episode_num}",
                                color = if (focused) Color.White else Color(0xFF94A3B8),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, if (focused) FocusRing else RowBorder, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                            )
                        }
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys prefer the movie id, then the series id, and add the index: a movie
                        // with stream_id 42 in the first row gets "m-42-0", and a hit with neither
                        // gets "x-<index>".
                        itemsIndexed(
                            results,
                            key = { i, hit ->
                                hit.vod?.let { "m-${it.stream_id}-$i" }
                                    ?: hit.series?.let { "s-${it.series_id}-$i" }
                                    ?: "x-$i"
                            },
                        ) { i, hit ->
                            val focused = listMode && selPos == i
                            // The kind label follows hit.series: rows with a series say series,
                            // all others say vod.
                            val kind = if (hit.series != null) s.t("series") else s.t("vod")
                            Text(
                                text = "${hit.label} · $kind",
                                color = if (focused) Color.White else Color(0xFF94A3B8),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, if (focused) FocusRing else RowBorder, RoundedCornerShape(8.dp))
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Leaves editing mode and hides the soft keyboard. */
private fun stopEditing(keyboard: SoftwareKeyboardController?, editingQuery: MutableState<Boolean>) {
    // Clearing the flag swaps the text field for the read-only bar on the next recomposition; when
    // keyboard is null, only the flag changes.
    editingQuery.value = false
    keyboard?.hide()
}

/** Swap into editor mode and request focus on [fieldEditFr]. Closes list mode and the episode list first. */
private fun startEditing(
    scope: CoroutineScope,
    listMode: MutableState<Boolean>,
    episodeListOpen: MutableState<Boolean>,
    editingQuery: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldEditFr: FocusRequester,
) {
    // Leaving list mode lets the text field accept focus again, since its canFocus follows
    // listMode. fieldEditFr is attached only after recomposition shows the field, so the focus
    // request runs in a launched coroutine rather than inline.
    listMode.value = false
    episodeListOpen.value = false
    editingQuery.value = true
    scope.launch { requestFieldFocus(focusManager, fieldEditFr) }
}

/** Leaves list mode, the episode list and editing, then moves focus to [fieldBarFr]. */
private fun focusSearchBar(
    scope: CoroutineScope,
    listMode: MutableState<Boolean>,
    episodeListOpen: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldBarFr: FocusRequester,
) {
    // The same reset as startEditing, but it ends on the read-only bar, which composes only once
    // editingQuery is false.
    listMode.value = false
    episodeListOpen.value = false
    stopEditing(keyboard, editingQuery)
    scope.launch { requestFieldFocus(focusManager, fieldBarFr) }
}

/** Switches to result-list navigation when results are present and no search is running. */
private fun enterListMode(
    results: MutableState<List<TvCatalogService.TitleSearchHit>>,
    loading: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    editingQuery: MutableState<Boolean>,
    listMode: MutableState<Boolean>,
    selPos: MutableIntState,
) {
    // Does nothing while a search runs or when there are no results, so list mode is not entered
    // on an empty list; selPos 7 with three results clamps to 2.
    if (results.value.isNotEmpty() && !loading.value) {
        stopEditing(keyboard, editingQuery)
        listMode.value = true
        selPos.intValue = selPos.intValue.coerceIn(0, results.value.lastIndex)
    }
}

/**
 * Starts a movie in one coroutine, in this order: record it as watched, store "extras" as the last
 * main tab, resolve a primary and a fallback URL, and hand them to playbackViewModel. It then
 * shows the transport controls and calls onFocusPlayback.
 */
private fun playMovie(
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    session: UserSession,
    catalogService: TvCatalogService,
    playbackViewModel: PlaybackViewModel,
    onFocusPlayback: () -> Unit,
    v: XtreamVodStream,
    // Sentinel for "no explicit start position".
    startMs: Long = C.TIME_UNSET,
) {
    scope.launch {
        prefs.recordVodStreamWatched(v.stream_id)
        prefs.setLastMainTab("extras")
        val (primary, fb) = resolveVodPlayUrls(session, v, catalogService)
        // requestPlayMovie looks up the saved position under the same vodProgressKey value that is
        // passed here as progressKey.
        playbackViewModel.play(
            primaryUrl = primary,
            fallbackUrl = fb,
            kind = PlaybackKind.Vod,
            title = v.name,
            // The player reads the sentinel as "resume the stored position", so without an explicit
            // position the movie starts from the beginning.
            startPositionMs = startMs.coerceAtLeast(0L),
            progressKey = vodProgressKey(v.stream_id),
        )
        // The transport controls and the focus hand-off happen only after play has been called.
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
    }
}

/**
 * Plays an episode of the series at selPos, read when called. It pauses live background work,
 * records the series and the episode's storage key, resolves the URLs on IO and starts playback
 * titled with season and episode. With no series at selPos nothing is launched; a blank primary
 * URL is logged and stops before playback.
 */
private fun playEpisode(
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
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
    startMs: Long = C.TIME_UNSET,
) {
    val series = results.value.getOrNull(selPos.intValue) ?: return
    val sel = series.series ?: return
    scope.launch {
        catalogService.pauseLiveBackgroundWorkForExtras(session)
        // Recorded as the hub records the same play, so the show reaches "Continue watching" and
        // the hub offers the episode's resume.
        prefs.recordSeriesWatched(sel.series_id)
        // The same seriesEpStorageKey value is the progressKey below and the key
        // requestPlayEpisode looks up for a resume.
        prefs.setLastSeriesResumeStorageKey(seriesEpStorageKey(sel.series_id, season, ep))
        val (primary, fb) = withContext(Dispatchers.IO) {
            resolveEpisodePlayUrls(session, ep, catalogService)
        }
        if (primary.isBlank()) {
            Log.e("BodleSeriesPlay", "empty URL series=${sel.series_id} season=$season ep=${ep.id}")
            return@launch
        }
        // Title example: season "2", episode_num 5 and a blank title give "S2 E5 · Episode".
        val epLabel = "S$season E${ep.episode_num} · ${ep.title.ifBlank { "Episode" }}"
        playbackViewModel.play(
            primaryUrl = primary,
            fallbackUrl = fb,
            kind = PlaybackKind.Series,
            title = epLabel,
            startPositionMs = startMs.coerceAtLeast(0L),
            progressKey = seriesEpStorageKey(sel.series_id, season, ep),
        )
        playbackViewModel.revealTransportControls()
        onFocusPlayback()
        // The episode list closes only after playback was handed over, so a blank URL leaves the
        // user in the list.
        episodeListOpen.value = false
    }
}

/**
 * Reads the saved VOD positions once. The movie is then either parked in pendingVodResume, which
 * shows the resume dialog, or played straight away from position 0, since the default start is
 * coerced to 0.
 */
private fun requestPlayMovie(
    scope: CoroutineScope,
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
        // Only the first emission of vodPositionsFlow is read; a movie with no entry counts as not
        // watched.
        val pos = withContext(Dispatchers.IO) { prefs.vodPositionsFlow.first()[key] }
        // Offer to resume only once at least 30 seconds were watched.
        if (pos != null && pos >= 30_000L) {
            // A saved 30_000 ms asks first, while 29_999 ms plays at once.
            pendingVodResume.value = PendingSearchVodResume(v, key, pos)
        } else {
            playMovie(scope, prefs, session, catalogService, playbackViewModel, onFocusPlayback, v)
        }
    }
}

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
    // Returns without doing anything when the row at selPos is missing or is not a series.
    val show = results.value.getOrNull(selPos.intValue)?.series ?: return
    scope.launch {
        val key = seriesEpStorageKey(show.series_id, season, ep)
        // ResumePositionLookup is built with prefs and the episode key and invoked on the IO
        // dispatcher; a null result plays from the start.
        val pos = withContext(Dispatchers.IO) { ResumePositionLookup(prefs, key)() }
        if (pos != null && pos >= 30_000L) {
            pendingSeriesResume.value = PendingSearchSeriesResume(season, ep, key, pos)
        } else {
            playEpisode(scope, prefs, results, selPos, catalogService, session, playbackViewModel, onFocusPlayback, episodeListOpen, season, ep)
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
    // Left and Back both hand focus to the nav rail. Down is consumed only when it can enter the
    // list; otherwise it returns false and passes on.
    return when {
        ev.isDpadLeft() -> { onRequestNavFocus(); true }
        ev.isDpadDown() -> {
            if (results.value.isNotEmpty() && !loading.value) {
                enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
                true
            } else {
                false
            }
        }
        // OK is consumed in every case: it enters loaded results, or reopens the text field when
        // there are none or a search is running.
        ev.isTvSelect() -> {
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
    // Left hands focus out even while typing, and OK behaves like Down: both enter the list if
    // results are ready, and otherwise return false so the key passes on.
    return when {
        ev.isDpadLeft() -> { onRequestNavFocus(); true }
        ev.isDpadDown() || ev.isTvSelect() -> {
            if (results.value.isNotEmpty() && !loading.value) {
                enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
                true
            } else {
                false
            }
        }
        // Back returns to the read-only bar; focusSearchBar also stops editing and leaves list and
        // episode modes.
        ev.isTvBack() -> {
            stopEditing(keyboard, editingQuery)
            focusSearchBar(scope, listMode, episodeListOpen, keyboard, editingQuery, focusManager, fieldBarFr)
            true
        }
        else -> false
    }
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
    // Every key it recognises is consumed except OK with no row at selPos; unrecognised keys
    // return false.
    return when {
        ev.isDpadLeft() -> {
            // Left first closes the episode list; from the result list it hands focus to the nav
            // rail.
            if (episodeListOpen.value) episodeListOpen.value = false else onRequestNavFocus()
            true
        }
        // Right opens the episodes, starting at the first, only for a series row whose episodes
        // have loaded. It is consumed even when nothing opens, so focus does not move.
        ev.key == Key.DirectionRight -> {
            if (!episodeListOpen.value && results.value.getOrNull(selPos.intValue)?.series != null && flatEpisodes.isNotEmpty()) {
                episodeIdx.intValue = 0
                episodeListOpen.value = true
            }
            true
        }
        ev.isDpadUp() -> {
            // Up stops at the first episode; in the result list, Up on the first row goes back to
            // the search bar.
            if (episodeListOpen.value) episodeIdx.intValue = (episodeIdx.intValue - 1).coerceAtLeast(0)
            else if (selPos.intValue > 0) selPos.intValue = selPos.intValue - 1
            else {
                focusSearchBar(scope, listMode, episodeListOpen, keyboard, editingQuery, focusManager, fieldBarFr)
            }
            true
        }
        ev.isDpadDown() -> {
            // Down stops at the last episode or the last result, so selPos 2 of three results
            // stays 2.
            if (episodeListOpen.value && flatEpisodes.isNotEmpty())
                episodeIdx.intValue = (episodeIdx.intValue + 1).coerceAtMost(flatEpisodes.lastIndex)
            else if (results.value.isNotEmpty())
                selPos.intValue = (selPos.intValue + 1).coerceAtMost(results.value.lastIndex)
            true
        }
        ev.isTvSelect() -> {
            // OK on a missing row returns false and leaves the key unconsumed.
            val hit = results.value.getOrNull(selPos.intValue) ?: return false
            when {
                // A row with a movie is checked first and is played or offered for resume. A
                // series row opens its episode list on the first OK, if episodes are loaded, and
                // plays the highlighted episode on the next.
                hit.vod != null ->
                    requestPlayMovie(scope, prefs, pendingVodResume, session, catalogService, playbackViewModel, onFocusPlayback, hit.vod)
                hit.series != null && !episodeListOpen.value ->
                    episodeListOpen.value = flatEpisodes.isNotEmpty()
                episodeListOpen.value -> {
                    // An episodeIdx outside flatEpisodes consumes the key without playing.
                    val (season, ep) = flatEpisodes.getOrNull(episodeIdx.intValue) ?: return true
                    requestPlayEpisode(scope, results, selPos, prefs, pendingSeriesResume, catalogService, session, playbackViewModel, onFocusPlayback, episodeListOpen, season, ep)
                }
            }
            true
        }
        ev.isTvBack() -> {
            // Back mirrors Left: it closes the episode list, and otherwise hands focus to the nav
            // rail.
            if (episodeListOpen.value) episodeListOpen.value = false
            else onRequestNavFocus()
            true
        }
        else -> false
    }
}

/** Routes key-down events from the screen root to the list handler, or from the edit field into the list. */
private fun dispatchRootPreviewKey(navFocused: Boolean, listMode: MutableState<Boolean>, onRequestNavFocus: () -> Unit, flatEpisodes: List<Pair<String, XtreamEpisode>>, episodeListOpen: MutableState<Boolean>, episodeIdx: MutableIntState, selPos: MutableIntState, scope: CoroutineScope, keyboard: SoftwareKeyboardController?, editingQuery: MutableState<Boolean>, focusManager: FocusManager, fieldBarFr: FocusRequester, results: MutableState<List<TvCatalogService.TitleSearchHit>>, prefs: UserPreferencesRepository, pendingVodResume: MutableState<PendingSearchVodResume?>, session: UserSession, catalogService: TvCatalogService, playbackViewModel: PlaybackViewModel, onFocusPlayback: () -> Unit, pendingSeriesResume: MutableState<PendingSearchSeriesResume?>, loading: MutableState<Boolean>, ev: KeyEvent): Boolean {
    // Only key-down events are routed; key-up events pass through untouched.
    if (ev.type != KeyEventType.KeyDown) return false
    // Keys are left alone while the nav rail has focus.
    if (navFocused) return false
    return when {
        // In list mode every key goes to handleListKey here, before any focused child sees it.
        listMode.value -> handleListKey(onRequestNavFocus, flatEpisodes, episodeListOpen, episodeIdx, selPos, scope, listMode, keyboard, editingQuery, focusManager, fieldBarFr, results, prefs, pendingVodResume, session, catalogService, playbackViewModel, onFocusPlayback, pendingSeriesResume, ev)
        // Matches only while editing, with results loaded and no search running; otherwise it
        // returns false so the field's own handlers get the key.
        editingQuery.value && (ev.isDpadDown() || ev.isTvSelect()) &&
            results.value.isNotEmpty() && !loading.value -> {
            // DOWN / OK from the edit field moves into the loaded results.
            enterListMode(results, loading, keyboard, editingQuery, listMode, selPos)
            true
        }
        else -> false
    }
}
