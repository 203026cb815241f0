package com.valtenix.tv.ui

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.formatResumeTime
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors
import com.valtenix.tv.ui.browse.TvBrowsePanelBg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val FocusRing = BodleColors.focusRing
private val RowBorder = BodleColors.border

/**
 * Holds a VOD pick whose saved position is above zero while the resume dialog is shown. Setting it
 * to null hides the dialog.
 */
private data class PendingSearchVodResume(
    val vod: XtreamVodStream,
    val positionMs: Long,
)

/**
 * Holds an episode pick with a saved position above zero. The season is kept as the string key
 * from the episode map, so it can be passed back unchanged.
 */
private data class PendingSearchSeriesResume(
    val season: String,
    val episode: XtreamEpisode,
    val positionMs: Long,
)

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
    val s = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val listFocusFr = remember { FocusRequester() }
    val fieldBarFr = remember { FocusRequester() }
    val fieldEditFr = remember { FocusRequester() }

    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<TvCatalogService.TitleSearchHit>>(emptyList()) }
    var editingQuery by remember { mutableStateOf(true) }
    /** Results list owns the D-pad; dims the query field border. */
    var listMode by remember { mutableStateOf(false) }
    var selPos by remember { mutableIntStateOf(0) }
    var seriesInfo by remember { mutableStateOf<XtreamSeriesInfo?>(null) }
    var episodeIdx by remember { mutableIntStateOf(0) }
    var episodeListOpen by remember { mutableStateOf(false) }
    var pendingVodResume by remember { mutableStateOf<PendingSearchVodResume?>(null) }
    var pendingSeriesResume by remember { mutableStateOf<PendingSearchSeriesResume?>(null) }

    val searchPlaceholder = s.t("searchTitles") + " \u00b7 " + s.t("vod") + " + " + s.t("series")

    // The effect restarts on every keystroke, which cancels the pending delay and any search still
    // running. A search runs only after 320 ms without typing. For example, typing "ab" quickly
    // runs one search for "ab", not one for "a" and another for "ab".
    LaunchedEffect(query) {
        delay(320)
        val q = query.trim()
        // Queries shorter than two characters after trimming never reach the catalog. They reset
        // the list, the selection and list mode, so stale hits never stay focusable.
        if (q.length < 2) {
            results = emptyList()
            selPos = 0
            episodeListOpen = false
            listMode = false
            loading = false
            return@LaunchedEffect
        }
        loading = true
        // Leaves list mode while a search is in flight. This keeps D-pad keys away from the old
        // results, which are about to be replaced.
        listMode = false
        val hits = withContext(Dispatchers.IO) {
            catalogService.searchTitles(session, q)
        }
        results = hits
        // New results always start at the first row with the episode list closed. An old index
        // could point past the end of a shorter list.
        selPos = 0
        episodeListOpen = false
        loading = false
    }

    // Loads series details whenever the selection or the result list changes, but only for series
    // hits. VOD hits return early and leave seriesInfo unchanged.
    LaunchedEffect(selPos, results) {
        val hit = results.getOrNull(selPos) ?: return@LaunchedEffect
        val ser = hit.series ?: return@LaunchedEffect
        seriesInfo = withContext(Dispatchers.IO) { catalogService.getSeriesInfo(session, ser.series_id.toString()) }
    }

    // Flattens the season map into (season, episode) pairs. Seasons sort numerically and episodes
    // sort by number within a season. For example, seasons "10", "2" and "1" sort as 1, 2, 10, not
    // by text order. A season name that is not a number sorts as 0.
    val flatEpisodes = remember(seriesInfo) {
        val info = seriesInfo ?: return@remember emptyList()
        info.episodes.flatMap { (season, list) ->
            list.map { season to it }
        }.sortedWith(compareBy({ it.first.toIntOrNull() ?: 0 }, { it.second.episode_num }))
    }

    fun stopEditing() {
        keyboard?.hide()
        editingQuery = false
    }

    // Returns to the non-editing query bar. Focus is cleared first, and the request waits 32 ms so
    // the bar has replaced the text field before it is focused.
    fun focusSearchBar() {
        listMode = false
        episodeListOpen = false
        stopEditing()
        focusManager.clearFocus(force = true)
        scope.launch {
            delay(32)
            // requestFocus throws if the requester is not yet attached to a composed node.
            // runCatching turns that into a no-op.
            runCatching { fieldBarFr.requestFocus() }
        }
    }

    // Hands focus to the player only after startVod returns.
    suspend fun playVodSearch(vod: XtreamVodStream, startPositionMs: Long) {
        playbackViewModel.startVod(
            vod = vod,
            startPositionMs = startPositionMs,
            session = session,
            catalogService = catalogService,
            dataStore = prefs,
        )
        onFocusPlayback()
    }

    fun consumeVodResume(vod: XtreamVodStream) {
        scope.launch {
            val ms = withContext(Dispatchers.IO) {
                // Missing credentials are read as empty strings, so the resume lookup always gets
                // non-null keys.
                val u = session.username?.trim().orEmpty()
                val p = session.password?.trim().orEmpty()
                if (prefs.isPlaybackResumeEnabled(u, p)) prefs.readVodResumeMs(u, p, vod.stream_id) else null
            }
            // A missing position, or one of zero or less, plays from the start without asking.
            if (ms != null && ms > 0L) {
                pendingVodResume = PendingSearchVodResume(vod, ms)
            } else {
                playVodSearch(vod, 0L)
            }
        }
    }

    suspend fun playEpisodeSearch(
        season: String,
        ep: XtreamEpisode,
        startPositionMs: Long,
    ) {
        // Reads the series from the current selection when playback starts, not when the episode
        // was chosen.
        val hit = results.getOrNull(selPos) ?: return
        val ser = hit.series ?: return
        // Episode ids are strings. An id that is not an integer cannot be played, so the call
        // returns without starting anything.
        val streamId = ep.id.toIntOrNull() ?: return
        playbackViewModel.startSeriesEpisode(
            seriesId = ser.series_id,
            series = ser,
            season = season,
            episode = ep,
            streamId = streamId,
            startPositionMs = startPositionMs,
            session = session,
            catalogService = catalogService,
            dataStore = prefs,
        )
        onFocusPlayback()
    }

    fun consumeSeriesResume(season: String, ep: XtreamEpisode) {
        // Same integer rule as above: an episode with a non-numeric id is ignored before any
        // lookup starts.
        val streamId = ep.id.toIntOrNull() ?: return
        scope.launch {
            val ms = playbackViewModel.previewEpisodeResume(streamId, prefs)
            if (ms != null && ms > 0L) {
                pendingSeriesResume = PendingSearchSeriesResume(
                    season = season,
                    episode = ep,
                    positionMs = ms,
                )
            } else {
                playEpisodeSearch(season, ep, 0L)
            }
        }
    }

    // Handles D-pad input in list mode. Every direction key and Enter are consumed, even when
    // nothing moves, so focus never leaves the list by accident. Other keys return false.
    fun handleListKey(ev: KeyEvent): Boolean {
        // The episode list counts as shown only if it is open and has entries. Otherwise keys act
        // on the title results.
        val episodesShown = episodeListOpen && flatEpisodes.isNotEmpty()
        return when (ev.key) {
            Key.DirectionUp -> {
                if (episodesShown) {
                    if (episodeIdx > 0) episodeIdx -= 1
                } else if (selPos > 0) {
                    selPos -= 1
                } else {
                    // Up from the first result goes back to the query bar.
                    focusSearchBar()
                }
                true
            }
            Key.DirectionDown -> {
                if (episodesShown) {
                    if (episodeIdx < flatEpisodes.lastIndex) episodeIdx += 1
                } else if (selPos < results.lastIndex) {
                    selPos += 1
                }
                true
            }
            Key.DirectionLeft -> {
                if (episodeListOpen) {
                    episodeListOpen = false
                } else {
                    // Left closes the episode list if it is open. Otherwise it hands focus to the
                    // navigation rail.
                    onRequestNavFocus()
                }
                true
            }
            Key.DirectionRight -> {
                // Right opens episodes only for a series hit with loaded episodes, always starting
                // at the first one.
                if (!episodeListOpen && results.getOrNull(selPos)?.series != null && flatEpisodes.isNotEmpty()) {
                    episodeIdx = 0
                    episodeListOpen = true
                }
                true
            }
            Key.Enter, Key.DirectionCenter -> {
                if (episodesShown) {
                    // Clamped because flatEpisodes can shrink between the last index change and
                    // this key press.
                    val (season, ep) = flatEpisodes[episodeIdx.coerceIn(0, flatEpisodes.lastIndex)]
                    consumeSeriesResume(season, ep)
                } else {
                    val hit = results.getOrNull(selPos)
                    val vod = hit?.vod
                    if (vod != null) {
                        consumeVodResume(vod)
                    } else if (hit?.series != null && flatEpisodes.isNotEmpty()) {
                        episodeIdx = 0
                        episodeListOpen = true
                    }
                }
                true
            }
            else -> false
        }
    }

    // Runs as a preview on the root, before the focused child sees the key. This lets Down from
    // the query field enter the list before the text field handles it. Key-up events, and all keys
    // while the nav rail has focus, pass through.
    fun dispatchRootPreviewKey(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown || navFocused) return false
        if (!listMode) {
            // D-pad down from the query field enters the results list.
            if (ev.key == Key.DirectionDown && !loading && results.isNotEmpty()) {
                listMode = true
                return true
            }
            return false
        }
        return handleListKey(ev)
    }

    // The first focus request waits 48 ms so the field is composed and its requester attached.
    LaunchedEffect(Unit) {
        delay(48)
        if (navFocused) return@LaunchedEffect
        if (editingQuery) {
            runCatching { fieldEditFr.requestFocus() }
        } else {
            runCatching { fieldBarFr.requestFocus() }
        }
    }

    // Runs again whenever focus comes back from the nav rail. It restores focus to the list, the
    // text field or the bar, depending on the current mode.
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
            focusManager.clearFocus(force = true)
            delay(32)
            runCatching { listFocusFr.requestFocus() }
        }
    }

    // Runs on entering list mode and whenever the list or episode sizes change. It clamps the
    // active index, hides the keyboard and moves focus to the root box, which then receives the
    // list keys.
    LaunchedEffect(listMode, results.size, episodeListOpen, flatEpisodes.size) {
        if (!listMode || results.isEmpty()) return@LaunchedEffect
        if (episodeListOpen && flatEpisodes.isNotEmpty()) {
            episodeIdx = episodeIdx.coerceIn(0, flatEpisodes.lastIndex)
        } else {
            selPos = selPos.coerceIn(0, results.lastIndex)
        }
        stopEditing()
        focusManager.clearFocus(force = true)
        delay(48)
        runCatching { listFocusFr.requestFocus() }
    }

    // Keeps the active row scrolled into view. When the episode list is open but empty, nothing
    // scrolls, because the episode view is shown but holds no rows.
    LaunchedEffect(selPos, episodeIdx, episodeListOpen, listMode, results.size, flatEpisodes.size) {
        if (!listMode) return@LaunchedEffect
        val listPos = if (episodeListOpen && flatEpisodes.isNotEmpty()) {
            episodeIdx.coerceIn(0, flatEpisodes.lastIndex)
        } else {
            if (episodeListOpen || results.isEmpty()) return@LaunchedEffect
            selPos.coerceIn(0, results.lastIndex)
        }
        listState.animateScrollToItem(listPos)
    }

    // Back first closes a pending resume dialog without playing.
    BackHandler(enabled = pendingVodResume != null) {
        pendingVodResume = null
    }
    BackHandler(enabled = pendingSeriesResume != null) {
        pendingSeriesResume = null
    }
    // The three mode handlers below have disjoint conditions, so at most one of them is enabled.
    // Back steps out one level: episodes close, then the list returns to the bar, editing stops,
    // and finally the nav rail takes focus.
    BackHandler(enabled = !navFocused && listMode) {
        if (episodeListOpen) {
            episodeListOpen = false
        } else {
            focusSearchBar()
        }
    }
    BackHandler(enabled = !navFocused && !listMode && editingQuery) {
        stopEditing()
        focusSearchBar()
    }
    BackHandler(enabled = !navFocused && !listMode && !editingQuery) {
        onRequestNavFocus()
    }

    // The root is the focus target for list mode (listFocusFr). Its onKeyEvent path covers keys
    // that reach it directly, after the preview path has declined them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBrowsePanelBg)
            .focusRequester(listFocusFr)
            .focusable()
            .onPreviewKeyEvent { dispatchRootPreviewKey(it) }
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && !navFocused && listMode) {
                    handleListKey(ev)
                } else {
                    false
                }
            }
            .padding(20.dp),
    ) {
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
                            scope.launch { playVodSearch(v, pend.positionMs) }
                        },
                    ) { Text(s.t("resume")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val v = pend.vod
                            pendingVodResume = null
                            scope.launch { playVodSearch(v, 0L) }
                        },
                    ) { Text(s.t("playFromBeginning")) }
                },
            )
        }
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
                            scope.launch { playEpisodeSearch(se, ep, pend.positionMs) }
                        },
                    ) { Text(s.t("resume")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            val se = pend.season
                            val ep = pend.episode
                            pendingSeriesResume = null
                            scope.launch { playEpisodeSearch(se, ep, 0L) }
                        },
                    ) { Text(s.t("playFromBeginning")) }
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

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = BodleColors.bgElevated,
                border = BorderStroke(
                    width = 1.dp,
                    color = if (!listMode) FocusRing else RowBorder,
                ),
            ) {
                if (editingQuery) {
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
                            .onPreviewKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Only Up is taken here, and it goes to the nav rail. Down reaches
                                // the root preview handler first.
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
                                if (navFocused) return@onKeyEvent false
                                when (ev.key) {
                                    // Enter or center ends editing and leaves the query in place.
                                    // The search runs from the debounce effect, not from this key.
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
                            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                                if (query.isEmpty()) {
                                    Text(
                                        text = searchPlaceholder,
                                        color = Color(0xFF64748B),
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(fieldBarFr)
                            .focusable()
                            .onPreviewKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // From the bar, Up, Left, Right, Back and Escape all move focus to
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
                            .onKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                                if (navFocused) return@onKeyEvent false
                                when (ev.key) {
                                    Key.Enter,
                                    Key.DirectionCenter,
                                    -> {
                                        // Reopens the text field. The focus request waits 48 ms
                                        // for the field to be composed in place of this row.
                                        editingQuery = true
                                        listMode = false
                                        scope.launch {
                                            delay(48)
                                            runCatching { fieldEditFr.requestFocus() }
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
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
            // Hint shown only when results exist and can be entered with Down.
            if (!loading && results.isNotEmpty() && !listMode) {
                Text(
                    text = "↓ " + s.t("searchTitles"),
                    color = FocusRing,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                )
            }
            Spacer(Modifier.height(8.dp))

            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = FocusRing)
                    }
                }
                // This check comes after loading, so the prompt shows for short queries even while
                // the debounce is pending.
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
                    // If the selection is out of range, the header is empty rather than failing.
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
                        itemsIndexed(
                            flatEpisodes,
                            key = { i, pair -> "ep-$i-${pair.first}-${pair.second.id}" },
                        ) { i, (season, ep) ->
                            val focused = listMode && episodeIdx == i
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
                        itemsIndexed(
                            results,
                            key = { i, hit ->
                                hit.vod?.let { "m-${it.stream_id}-$i" }
                                    ?: hit.series?.let { "s-${it.series_id}-$i" }
                                    ?: "x-$i"
                            },
                        ) { i, hit ->
                            val focused = listMode && selPos == i
                            // Any hit without a series is labelled as VOD.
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
