/*
 * Shows a two-panel radio browser and plays the chosen station as audio. The catalog and the last
 * station are read on the IO dispatcher, and then that station is played. Every remote key goes to
 * a TvRadioKeyHandler built from the screen's own state holders. The handler and the row clicks
 * therefore write the same selectedStation, chIdx, mainCol, overlayVisible and quick-menu states
 * that the layout reads. Station playback always ends in selectStationOrToggle or zapRadio, and
 * both go through playRadioStation. That function sets the selected station, saves it for the next
 * visit and hands the stream URLs to PlaybackViewModel.
 */
package com.valtenix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.buildLiveStreamTsUrl
import com.valtenix.shared.network.buildLiveStreamUrl
import com.valtenix.shared.network.streamAuthCredentials
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Radio: the groups (Favorites, All, the portal's radio categories) beside the stations of the
 * chosen group, both drawn with the live screen's [CategoryRow]. OK plays a station and hides the
 * lists behind its now-playing view, where CH+/CH- zap, Down opens the quick menu and OK brings
 * the lists back ([TvRadioKeyHandler]). The last station plays again on the next visit.
 */
@Composable
fun TvRadioScreen(
    session: UserSession,
    settings: AppSettings,
    repository: UserPreferencesRepository,
    model: PlaybackViewModel,
    onLive: () -> Unit,
    onCatchup: () -> Unit,
    onExtras: () -> Unit,
    onPlaybackClick: () -> Unit,
    onSettings: () -> Unit,
    service: TvCatalogService,
) {
    val str = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Filled by loadRadioCatalog in the session effect below; these lists stay empty until it
    // writes them.
    val categories = remember { mutableStateOf(emptyList<XtreamCategory>()) }
    val allStations = remember { mutableStateOf(emptyList<XtreamLiveStream>()) }
    val catalogError = remember { mutableStateOf<String?>(null) }
    // Starts true, so the loading text shows on the first frame instead of empty lists.
    val catalogLoading = remember { mutableStateOf(true) }
    // null is All, "__favorites__" the favorites group, anything else a category id.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // The station this screen last started. It counts as playing only while the view model reports
    // the Radio kind (see radioSessionUi).
    val selectedStation = remember { mutableStateOf<XtreamLiveStream?>(null) }
    // Which list the remote's focus is in; the screen opens with focus on the station list.
    val mainCol = remember { mutableStateOf(RadioMainCol.Ch) }
    // Category rows are 0 Favorites, 1 All, then the categories: the key handler's focus order.
    val catFocusIdx = remember { mutableIntStateOf(1) }
    // Index into filtered, not into allStations, so it must be kept within filtered's range (see
    // the effect on filtered).
    val chIdx = remember { mutableIntStateOf(0) }
    // True shows the two lists and false shows the now-playing view; it only takes effect during a
    // radio session.
    val overlayVisible = remember { mutableStateOf(true) }
    // Written by the key handler, which opens the quick menu and moves its row; the screen only
    // draws them.
    val quickOpen = remember { mutableStateOf(false) }
    val quickIdx = remember { mutableIntStateOf(0) }
    val technicalInfoOpen = remember { mutableStateOf(false) }
    // Empty until the stored favorites arrive, so the Favorites group lists nothing for that
    // moment.
    val favoriteIds = repository.favoriteLiveIdsFlow.collectAsStateWithLifecycle(emptySet())
    val playbackState = model.state.collectAsStateWithLifecycle()
    val catListState = rememberLazyListState()
    val chListState = rememberLazyListState()

    // Recomputed only when the stations, the group or the favorites change. For example, group "7"
    // keeps only the stations whose category_id is "7".
    val filtered = remember(allStations.value, selectedCategory.value, favoriteIds.value) {
        when (val cat = selectedCategory.value) {
            FAVORITES_GROUP_ID -> allStations.value.filter { it.stream_id in favoriteIds.value }
            null -> allStations.value
            else -> allStations.value.filter { it.category_id == cat }
        }
    }
    // Station count per category id. For ids a, a, b this gives {a=2, b=1}, and a category with no
    // stations looks up as null.
    val counts = remember(allStations.value) { allStations.value.groupingBy { it.category_id }.eachCount() }
    // Header name of the chosen group. An id that is not among the loaded categories falls back to
    // the All label.
    val catName = when (selectedCategory.value) {
        null -> str.t("liveAllGroups")
        FAVORITES_GROUP_ID -> str.t("favorites")
        else -> categories.value.find { it.category_id == selectedCategory.value }?.category_name ?: str.t("liveAllGroups")
    }
    // A station playing as radio: its now-playing view, zapping and the quick menu.
    val radioSessionUi = selectedStation.value != null && playbackState.value.kind == PlaybackKind.Radio

    // Runs again for each new session. The last station is only read after the load returns, so
    // the lookup below sees the full list.
    LaunchedEffect(session) {
        val lastId = withContext(Dispatchers.IO) {
            loadRadioCatalog(service, session, categories, allStations, catalogError, catalogLoading)
            readLastRadioStreamId(repository)
        } ?: return@LaunchedEffect
        // The last station is looked up in All, the group the screen opens on. The player is
        // driven from the main thread, like the state writes of the load.
        val idx = allStations.value.indexOfFirst { it.stream_id == lastId }
        // A saved station that is not in the catalog any more plays nothing, and the lists stay
        // up.
        if (idx < 0) return@LaunchedEffect
        withContext(Dispatchers.Main) {
            chIdx.intValue = idx
            // selectedStation is still null on entry, so this plays the station and hides the
            // lists instead of toggling them.
            selectStationOrToggle(selectedStation, playbackState, overlayVisible, scope, session, model, repository, allStations.value[idx])
        }
    }
    // runCatching keeps a failed focus request from crashing the screen; the Box below carries
    // this requester.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The key handler leaves Back alone; like the other routes, it leads back to live.
    BackHandler { onLive() }
    // The key handler indexes filtered with chIdx, so a shorter group moves the focus to its top.
    LaunchedEffect(filtered) {
        // For example, with chIdx at 5 and a new group of 3 stations, the focus moves to row 0. An
        // empty group also resets it to 0.
        if (chIdx.intValue > filtered.lastIndex) chIdx.intValue = 0
    }
    // keepRowInView scrolls each list so that the focused row stays on screen as the index moves.
    LaunchedEffect(chIdx.intValue) { chListState.keepRowInView(chIdx.intValue) }
    LaunchedEffect(catFocusIdx.intValue) { catListState.keepRowInView(catFocusIdx.intValue) }

    // Rebuilt whenever a key changes, so it always indexes the current filtered list. The state
    // holders it gets are the same objects the layout reads, so its writes redraw the screen.
    val keyHandler = remember(radioSessionUi, categories.value, filtered, session, onLive, onCatchup, onExtras, onSettings) {
        TvRadioKeyHandler(
            quickMenuContextActive = radioSessionUi,
            onNavigateToLive = onLive,
            onNavigateToCatchup = onCatchup,
            onNavigateToExtras = onExtras,
            // Radio is this screen: its entry brings the lists back.
            onNavigateToRadio = { overlayVisible.value = true },
            onOpenSettings = onSettings,
            radioSessionUi = radioSessionUi,
            catCount = categories.value.size + 2,
            categoriesWithRadio = categories.value,
            filtered = filtered,
            technicalInfoOpen = technicalInfoOpen,
            quickOpen = quickOpen,
            focusRequester = focusRequester,
            quickIdx = quickIdx,
            selectedStation = selectedStation,
            scope = scope,
            prefs = repository,
            overlayVisible = overlayVisible,
            chIdx = chIdx,
            session = session,
            playbackViewModel = model,
            mainCol = mainCol,
            catFocusIdx = catFocusIdx,
            selectedCategory = selectedCategory,
            playbackState = playbackState,
        )
    }
    // Draws row 0, the Favorites group, and shares the selection and focus states with the rows
    // below.
    val favoritesItem = remember(str) { TvRadioFavoritesItem(str, favoriteIds, selectedCategory, mainCol, catFocusIdx) }

    // One focus target for the whole screen: the requester is attached before focusable, and every
    // key goes to keyHandler, not to the rows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(keyHandler),
    ) {
        val station = selectedStation.value
        // Loading and errors come first. The now-playing view needs a radio session, hidden lists
        // and a station; any other case draws the lists.
        when {
            catalogLoading.value -> Text(str.t("loading"), Modifier.align(Alignment.Center), color = BodleColors.textMuted)
            catalogError.value != null ->
                Text(catalogError.value.orEmpty(), Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.error)
            radioSessionUi && !overlayVisible.value && station != null -> RadioNowPlaying(station, str.t("radioAudioOnlyStream"))
            else -> Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                RadioColumn(str.t("categories"), Modifier.width(CountriesColumnWidth)) {
                    LazyColumn(Modifier.fillMaxSize(), state = catListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Row 0 of the group list, matching catFocusIdx 0 in the key handler.
                        item { with(favoritesItem) { invoke() } }
                        item {
                            CategoryRow(
                                label = str.t("liveAllGroups"),
                                selected = selectedCategory.value == null,
                                colFocused = mainCol.value == RadioMainCol.Cats && catFocusIdx.intValue == 1,
                                count = allStations.value.size,
                                onClick = { pickRadioGroup(selectedCategory, catFocusIdx, mainCol, 1, null) },
                            )
                        }
                        // Category rows start at focus index 2 (i + 2), after Favorites and All.
                        // category_id is the lazy key, so ids must be unique.
                        itemsIndexed(categories.value, key = { _, cat -> cat.category_id }) { i, cat ->
                            CategoryRow(
                                label = cat.category_name,
                                selected = selectedCategory.value == cat.category_id,
                                colFocused = mainCol.value == RadioMainCol.Cats && catFocusIdx.intValue == i + 2,
                                count = counts[cat.category_id],
                                onClick = { pickRadioGroup(selectedCategory, catFocusIdx, mainCol, i + 2, cat.category_id) },
                            )
                        }
                    }
                }
                // The header names the group and its size, for example "Jazz — 12".
                RadioColumn("$catName \u2014 ${filtered.size}", Modifier.width(360.dp)) {
                    LazyColumn(Modifier.fillMaxSize(), state = chListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // stream_id is the lazy key, so each station in a group needs a distinct
                        // id.
                        itemsIndexed(filtered, key = { _, st -> st.stream_id }) { i, st ->
                            CategoryRow(
                                label = st.name,
                                selected = radioSessionUi && station?.stream_id == st.stream_id,
                                colFocused = mainCol.value == RadioMainCol.Ch && chIdx.intValue == i,
                                isFirst = i == 0,
                                onClick = {
                                    chIdx.intValue = i
                                    mainCol.value = RadioMainCol.Ch
                                    selectStationOrToggle(selectedStation, playbackState, overlayVisible, scope, session, model, repository, st)
                                },
                            )
                        }
                    }
                }
            }
        }
        // The quick menu is drawn only during a radio session, with one item: Live.
        if (quickOpen.value && radioSessionUi) {
            QuickMenuOverlay(str, quickIdx.intValue, Modifier.zIndex(8f), QuickMenuItem(Icons.Filled.LiveTv, str.t("live")))
        }
        // Closing the info also closes the quick menu and gives focus back to the Box, so keys
        // reach the handler again.
        if (technicalInfoOpen.value) {
            PlaybackTechnicalInfoOverlay(
                playbackState = playbackState.value,
                playbackViewModel = model,
                onDismiss = {
                    technicalInfoOpen.value = false
                    quickOpen.value = false
                    runCatching { focusRequester.requestFocus() }
                },
                modifier = Modifier.fillMaxSize().zIndex(32f),
            )
        }
    }
}

/** A titled panel of the radio lists. */
@Composable
private fun RadioColumn(title: String, modifier: Modifier, content: @Composable () -> Unit) {
    // Colors come from the same local the live screen's lists use, so both screens match.
    val listUi = LocalLiveListUiColors.current
    Column(
        modifier
            .fillMaxHeight()
            .background(listUi.panelCatsBg.copy(alpha = 0.9f), RoundedCornerShape(14.dp))
            .border(1.dp, listUi.listPanelBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 6.dp, vertical = CatColPadV),
    ) {
        // The header padding reuses the live column constants, so titles line up with the rows
        // below.
        Text(title, Modifier.padding(CatColPadH, CatColPadV), color = MaterialTheme.colorScheme.onSurface, style = liveListColumnHeaderStyle(MaterialTheme.typography))
        content()
    }
}

/** The station playing while the lists are hidden; radio has no picture. */
@Composable
private fun RadioNowPlaying(station: XtreamLiveStream, audioOnly: String) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The large radio icon stands where a picture would be, since the stream is audio only.
        Icon(Icons.Filled.Radio, contentDescription = null, tint = BodleColors.green, modifier = Modifier.size(72.dp))
        Text(station.name, color = BodleColors.textBright, style = MaterialTheme.typography.headlineMedium)
        Text(audioOnly, color = BodleColors.textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A group row's click: the same selection the key handler makes for that row. */
private fun pickRadioGroup(
    selectedCategory: MutableState<String?>,
    catFocusIdx: MutableIntState,
    mainCol: MutableState<RadioMainCol>,
    row: Int,
    group: String?,
) {
    // Only the group and the focus change here. The station focus is kept and is reset by the
    // filtered effect when it falls outside the new group.
    selectedCategory.value = group
    catFocusIdx.intValue = row
    mainCol.value = RadioMainCol.Cats
}

/** Keeps [station] as the station the next visit plays, and radio as the last main tab. */
internal suspend fun persistTvRadioStationZap(prefs: UserPreferencesRepository, station: XtreamLiveStream) {
    // The two writes run in order within one coroutine; a failure in the first one skips the tab
    // write.
    prefs.setLastRadioStreamId(station.stream_id)
    prefs.setLastMainTab("radio")
}

/**
 * Plays [station] in the live URL form (TS first, HLS as the fallback) as radio, and keeps it for
 * the next visit.
 */
private fun playRadioStation(
    selectedStation: MutableState<XtreamLiveStream?>,
    scope: CoroutineScope,
    session: UserSession?,
    playbackViewModel: PlaybackViewModel,
    prefs: UserPreferencesRepository,
    station: XtreamLiveStream,
) {
    // Without a session there is no stream URL to play.
    val s = session ?: return
    // The station is set at once, so the UI marks it before the stream starts. The save runs in
    // the background and is not awaited.
    selectedStation.value = station
    scope.launch { persistTvRadioStationZap(prefs, station) }
    // The same credentials build both URLs, which differ only in their form.
    val (u, p) = streamAuthCredentials(s)
    // The Radio kind passed here is what radioSessionUi and selectStationOrToggle check to treat
    // this as a radio session.
    playbackViewModel.play(
        primaryUrl = buildLiveStreamTsUrl(s.portalUrl, u, p, station.stream_id, s.serverInfo),
        fallbackUrl = buildLiveStreamUrl(s.portalUrl, u, p, station.stream_id, s.serverInfo),
        kind = PlaybackKind.Radio,
        title = station.name,
    )
}

/**
 * A repeat select of the station already playing toggles the lists instead of restarting the
 * stream; any other station plays and the lists hide.
 */
internal fun selectStationOrToggle(
    selectedStation: MutableState<XtreamLiveStream?>,
    playbackState: State<PlaybackUiState>,
    overlayVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    session: UserSession?,
    playbackViewModel: PlaybackViewModel,
    prefs: UserPreferencesRepository,
    station: XtreamLiveStream,
) {
    // The same stream id counts as a repeat only while the player still reports Radio. If other
    // playback has taken over, the station restarts.
    if (selectedStation.value?.stream_id == station.stream_id && playbackState.value.kind == PlaybackKind.Radio) {
        overlayVisible.value = !overlayVisible.value
    } else {
        playRadioStation(selectedStation, scope, session, playbackViewModel, prefs, station)
        // Hiding the lists after each new station brings up the now-playing view.
        overlayVisible.value = false
    }
}

/** Plays the station [delta] rows from the one playing in [filtered], wrapping at both ends. */
internal fun zapRadio(
    filtered: List<XtreamLiveStream>,
    selectedStation: MutableState<XtreamLiveStream?>,
    chIdx: MutableIntState,
    scope: CoroutineScope,
    session: UserSession?,
    playbackViewModel: PlaybackViewModel,
    prefs: UserPreferencesRepository,
    overlayVisible: MutableState<Boolean>,
    delta: Int,
) {
    // An empty group has nothing to zap to, so the state is left as it is.
    if (filtered.isEmpty()) return
    // The playing station's row when it is in the list, else the focused row.
    val cur = selectedStation.value?.let { sel -> filtered.indexOfFirst { it.stream_id == sel.stream_id } }
        ?.takeIf { it >= 0 } ?: chIdx.intValue
    // coerceIn keeps a stale index in range, and adding size keeps the sum non-negative for delta
    // ≥ -size. With 5 stations, row 0 and delta -1 give 4, and row 4 and delta +1 give 0.
    val next = (cur.coerceIn(0, filtered.lastIndex) + delta + filtered.size) % filtered.size
    chIdx.intValue = next
    // The new row takes the focus too, so the list stays in step with the zap when it reopens.
    playRadioStation(selectedStation, scope, session, playbackViewModel, prefs, filtered[next])
    overlayVisible.value = false
}
