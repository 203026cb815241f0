/*
 * Shows a catch-up browser of four columns: groups of TV channels that have an archive, the
 * archive days of the chosen channel, and that day's past programmes. The screen loads the catalog
 * on session change with loadCatchupCatalog, and choosing a channel runs loadPrograms. OK on a
 * programme starts it through startCatchupProgramme. When playback ends, the view model's
 * onPlaybackEnded calls catchupChainAdvance, which finds the next playable listing and either
 * moves on inside the running stream or opens a new one. The catchupChain* states follow the
 * programme actually playing, apart from the channel being browsed. Back goes through
 * requestCatchupExit and, once confirmed, confirmCatchupExit.
 */
package com.valtenix.tv.ui

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.C
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.chronoIndexOfArchiveListing
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.epgProgrammeDurationMs
import com.valtenix.common.ui.formatArchiveDayHeading
import com.valtenix.common.ui.formatArchiveTimeRange
import com.valtenix.common.ui.formatShortEpgLine
import com.valtenix.common.ui.listingIsCatchupTabPastRowPlayable
import com.valtenix.common.ui.listingSame
import com.valtenix.common.ui.parseCatchupProgressKeyIds
import com.valtenix.common.ui.resolveCatchupListingForPlayback
import com.valtenix.common.ui.startCatchupProgramme
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.isTvChannel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.BuildConfig
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.enrichEpgArchiveFlags
import com.valtenix.tv.i18n.LocalTvStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


// Catch-up screen steps: advancing the catch-up chain to the next programme,
// loading the programme list for a channel, and leaving catch-up for live TV.


/** Moves catch-up chain playback on to the next playable programme of the playing channel. */
private fun catchupChainAdvance(
    playbackViewModel: PlaybackViewModel,
    latestChainChannel: State<XtreamLiveStream?>,
    latestArchival: State<List<XtreamLiveStream>>,
    latestChainListings: State<List<XtreamEpgListing>>,
    latestChannel: State<XtreamLiveStream?>,
    latestChrono: State<List<XtreamEpgListing>>,
    latestChainListing: State<XtreamEpgListing?>,
    latestListing: State<XtreamEpgListing?>,
    scope: CoroutineScope,
    latestSession: State<UserSession>,
    prefs: UserPreferencesRepository,
    catchupChainChannel: MutableState<XtreamLiveStream?>,
    catchupChainListingsChronoAsc: MutableState<List<XtreamEpgListing>>,
    catchupChainCurrentListing: MutableState<XtreamEpgListing?>,
    currentArchiveListing: MutableState<XtreamEpgListing?>,
    dates: MutableState<List<String>>,
    dateIdx: MutableIntState,
    programs: MutableState<List<XtreamEpgListing>>,
    progIdx: MutableIntState
) {
    // One snapshot of the playback state is read; any kind other than Catchup means chain advance
    // has nothing to do.
    val ps = playbackViewModel.state.value
    if (ps.kind != PlaybackKind.Catchup) return
    // The stream id comes from the chain channel first, then the state's catch-up stream id, then
    // the first id parsed back out of the progress key; with none of these the advance stops.
    val streamId = latestChainChannel.value?.stream_id
        ?: ps.catchupStreamId
        ?: ps.catchupProgressKey?.let { parseCatchupProgressKeyIds(it)?.first }
        ?: return
    // The channel object is needed for its archive duration and id, so it falls back to a lookup
    // in the archive channel list; a stream absent from that list ends the advance.
    val ch = latestChainChannel.value
        ?: latestArchival.value.find { it.stream_id == streamId }
        ?: return
    // The chain's own chronological list is preferred; the browsed channel's list is used only
    // when that channel is the playing stream and its list is loaded. Without either there is no
    // order to step through.
    val chain = if (latestChainListings.value.isNotEmpty() &&
        (latestChainChannel.value?.stream_id ?: streamId) == streamId
    ) latestChainListings.value
    else if (latestChannel.value?.stream_id == streamId && latestChrono.value.isNotEmpty()) latestChrono.value
    else {
        if (BuildConfig.DEBUG) {
            Log.w(
                "CatchupChainDbg",
                "chainAdvance blocked: no EPG list for playing ch=$streamId (uiCh=${latestChannel.value?.stream_id})"
            )
        }
        return
    }
    // playStart is only read by the debug log below.
    val playStart = ps.catchupProgrammeStartUnix
        ?: ps.catchupProgressKey?.let { parseCatchupProgressKeyIds(it)?.second }
    // The current programme is matched inside the chain using the playback state and the last
    // chain listing, falling back to the listing the pickers last pointed at.
    val cur = resolveCatchupListingForPlayback(chain, ps, latestChainListing.value)
        ?: latestListing.value
        ?: run {
            if (BuildConfig.DEBUG) {
                Log.w(
                    "CatchupChainDbg",
                    "chainAdvance blocked: cannot resolve current listing ch=$streamId playStart=$playStart uiStart=${latestChainListing.value?.let { epgListingUnixSeconds(it.start_timestamp) }}"
                )
            }
            return
        }
    val sess = latestSession.value
    // Wall-clock time in Unix seconds, the unit the EPG start and stop values are compared in when
    // judging which rows are playable.
    val nowSec = System.currentTimeMillis() / 1000
    // The search is bounded by the channel's archive duration in days, so programmes older than
    // the archive keeps are skipped.
    val n = nextCatchupTabPlayable(
        chain,
        cur,
        nowSec,
        ch.tv_archive_duration
    ) ?: run {
        if (BuildConfig.DEBUG) {
            Log.d(
                "CatchupChainDbg",
                "chainEnd ch=${ch.stream_id} no next after start=${epgListingUnixSeconds(cur.start_timestamp)}"
            )
        }
        return
    }
    // Stops a listing equal to the current one from restarting the same programme.
    if (n == cur) return
    // One key, built from the session, stream id and the next programme's start in seconds, names
    // both the last-played entry and the resume position of the next programme.
    val key = catchupProgressKey(sess, ch.stream_id, epgListingUnixSeconds(n.start_timestamp))
    val nextStart = epgListingUnixSeconds(n.start_timestamp)
    val nextStop = epgListingUnixSeconds(n.stop_timestamp)
    if (BuildConfig.DEBUG) {
        Log.d(
            "CatchupChainDbg",
            "chainAdvance ch=${ch.stream_id} streamParam=$streamId \"${decodeEpgText(cur.title)}\" -> \"${decodeEpgText(n.title)}\""
        )
    }
    // The pickers move to the next programme at once, before the asynchronous start below.
    currentArchiveListing.syncCatchupUiToListing(dates, dateIdx, programs, progIdx, n)
    // Starting the next programme suspends, so it runs in the screen's scope; the state updates
    // after it wait until the start call returns.
    scope.launch {
        startNextCatchupProgramme(
            key, playbackViewModel, nextStart, ch, chain, n, nextStop, sess, prefs, scope,
            catchupChainChannel, catchupChainListingsChronoAsc, catchupChainCurrentListing,
            currentArchiveListing, dates, dateIdx, programs, progIdx,
        )
        // Runs after the next programme has started, storing a zero resume position under the new
        // key. Only then is the chain state moved to the new programme.
        prefs.setContinueCatchupResumePosition(ch.stream_id, key, 0L)
        catchupChainChannel.value = ch
        catchupChainListingsChronoAsc.value = chain
        catchupChainCurrentListing.value = n
    }
}

/** Selects [ch] and loads its past programmes, grouped into archive days (newest day first). */
private fun loadPrograms(
    catalogService: TvCatalogService?,
    session: UserSession,
    scope: CoroutineScope,
    channel: MutableState<XtreamLiveStream?>,
    currentArchiveListing: MutableState<XtreamEpgListing?>,
    tsLoading: MutableState<Boolean>,
    programs: MutableState<List<XtreamEpgListing>>,
    dates: MutableState<List<String>>,
    dateIdx: MutableIntState,
    progIdx: MutableIntState,
    ch: XtreamLiveStream
) {
    // The channel is set first because the loading coroutine compares against it to tell whether
    // its result is still wanted.
    channel.value = ch
    // Old listings, days and selection are cleared at once so the day and programme columns never
    // show the previous channel's data during the load.
    currentArchiveListing.value = null
    tsLoading.value = true
    programs.value = emptyList()
    dates.value = emptyList()
    // Asks the catalog service for the full EPG of this one channel before its archive listings
    // are fetched.
    catalogService?.loadFullEpgForCatchup(session, listOf(ch))
    scope.launch {
        try {
            // The fetch runs on the IO dispatcher; a null service yields an empty list and so no
            // days.
            val past = withContext(Dispatchers.IO) {
                catalogService?.catchupArchiveListings(session, ch).orEmpty()
            }
            // A channel chosen while this load ran owns the lists now, so this older result is
            // dropped.
            if (channel.value != ch) return@launch
            // Each programme maps to its archive-day key; for example five programmes over two
            // days give two keys, and the first of the sorted keys becomes the selected day.
            val keys = past.map { archiveDayKey(it.start_timestamp) }.distinct().sortedDescending()
            // The stored programmes carry archive flags from enrichEpgArchiveFlags; both pickers
            // go back to their first row.
            programs.value = enrichEpgArchiveFlags(past, ch)
            dates.value = keys
            dateIdx.intValue = 0
            progIdx.intValue = 0
        } catch (e: Exception) {
            if (channel.value == ch) {
                programs.value = emptyList()
                dates.value = emptyList()
            }
        } finally {
            // The loading flag is cleared on success and on failure alike, once the channel's own
            // load ends.
            if (channel.value == ch) tsLoading.value = false
        }
    }
}

/** Asks for confirmation while catch-up media is playing, otherwise goes straight back to live. */
private fun requestCatchupExit(
    onExitToLive: () -> Unit,
    playbackState: State<PlaybackUiState>,
    catchupExitPromptVisible: MutableState<Boolean>
) {
    // The prompt is shown only when a catch-up programme has media loaded; the dialog's confirm
    // action then runs confirmCatchupExit.
    if (playbackState.value.kind == PlaybackKind.Catchup && playbackState.value.hasMedia) {
        catchupExitPromptVisible.value = true
    } else {
        onExitToLive()
    }
}

/** Stops catch-up and returns to live, leaving a timeshift hint for the programme that was playing. */
private fun confirmCatchupExit(
    playbackViewModel: PlaybackViewModel,
    onExitToLive: () -> Unit,
    channel: State<XtreamLiveStream?>,
    catchupChainChannel: State<XtreamLiveStream?>,
    catchupChainListingsChronoAsc: State<List<XtreamEpgListing>>,
    playbackState: State<PlaybackUiState>,
    catchupChainCurrentListing: State<XtreamEpgListing?>,
    catchupExitPromptVisible: MutableState<Boolean>
) {
    // The chain channel is the one playing, so it takes precedence over a channel browsed to since.
    val ch = catchupChainChannel.value ?: channel.value
    // The playing listing is resolved from the chain list when one is stored, else the chain's
    // current listing is taken as is.
    val listing = (if (catchupChainListingsChronoAsc.value.isNotEmpty()) {
        resolveCatchupListingForPlayback(
            catchupChainListingsChronoAsc.value,
            playbackState.value,
            catchupChainCurrentListing.value
        )
    } else {
        null
    }) ?: catchupChainCurrentListing.value
    // The start second reported by playback is preferred over the listing's own start.
    val startUnix = playbackState.value.catchupProgrammeStartUnix
        ?: listing?.let { epgListingUnixSeconds(it.start_timestamp) }
    // The restore hint is set only when both the channel and the start are known; otherwise live
    // opens without it.
    if (ch != null && startUnix != null) {
        LiveTimeshiftRestoreHint.set(ch.stream_id, startUnix)
    }
    // Playback is stopped and the prompt hidden before navigation, so the dialog does not stay up
    // over the live screen.
    playbackViewModel.stopAndClear()
    catchupExitPromptVisible.value = false
    onExitToLive()
}

/**
 * Loads the live catalog, keeps the TV channels with timeshift and the categories that hold at
 * least one of them, and publishes both lists on the main thread. A null service falls back to
 * fetching categories and streams straight from the Xtream API. After publishing, the full EPG
 * load for all those channels is requested. Any exception leaves both lists empty, and the loading
 * flag is cleared in every case.
 */
private suspend fun loadCatchupCatalog(
    catalogService: TvCatalogService?,
    session: UserSession,
    categories: MutableState<List<XtreamCategory>>,
    archival: MutableState<List<XtreamLiveStream>>,
    loading: MutableState<Boolean>,
) {
    try {
        // The service returns categories and streams as a pair; the fallback builds the same pair
        // from two API calls.
        val (catsRaw, streamsRaw) = catalogService?.ensureLiveCatalog(session)
            ?: run {
                val api = XtreamApiClient()
                api.getLiveCategories(session) to api.getLiveStreams(session)
            }
        // Category ids are trimmed on both categories and streams so that the id matching below
        // lines up; for example stream id " 7" and category id "7 " both become "7".
        val catsTrimmed = catsRaw.map { it.copy(category_id = it.category_id.trim()) }
        val all = streamsRaw
            .filter { isTvChannel(it) }
            .map { it.copy(category_id = it.category_id.trim()) }
            .filter { hasTimeshift(it) }
        // Counting streams per category drops categories with no archive channel; for example
        // categories 1 and 2 with archive channels only in 1 leave just category 1.
        val counts = all.groupingBy { it.category_id }.eachCount()
        val catsWithArchive = catsTrimmed.filter { (counts[it.category_id] ?: 0) > 0 }
        // Compose state is written on the main thread.
        withContext(Dispatchers.Main) { catchupLoadArchive(catsWithArchive, all, categories, archival) }
        // The EPG load starts only after the lists are shown, so the columns appear without
        // waiting for it.
        catalogService?.loadFullEpgForCatchup(session, all)
    } catch (e: Exception) {
        // On failure show an empty catch-up list instead of stale data
        withContext(Dispatchers.Main) { catchupClearArchive(categories, archival) }
    } finally {
        // The flag is cleared in finally so the spinner stops after success and after failure
        // alike.
        withContext(Dispatchers.Main) { loading.catchupStopLoading() }
    }
}

/**
 * Failure path of the catalog load: both columns go empty.
 */
private fun catchupClearArchive(categories: MutableState<List<XtreamCategory>>, archival: MutableState<List<XtreamLiveStream>>) {
    categories.value = emptyList()
    
    archival.value = emptyList()
}

/**
 * Publishes the filtered categories and their channels together from the catalog load.
 */
private fun catchupLoadArchive(catsWithArchive: List<XtreamCategory>, all: List<XtreamLiveStream>, categories: MutableState<List<XtreamCategory>>, archival: MutableState<List<XtreamLiveStream>>) {
    categories.value = catsWithArchive
    
    archival.value = all
}

/**
 * Turns the catalog loading flag off.
 */
private fun MutableState<Boolean>.catchupStopLoading() {
    value = false
}

/**
 * Starts the programme chosen by chain advance. It first records it as the last played, then asks
 * the view model whether the running stream can simply continue into it. If so, only the chain
 * state, the pickers and the player's programme metadata move forward. Otherwise a new catch-up
 * stream is opened, and its onListingSelected callback syncs the chain state and pickers.
 */
private suspend fun startNextCatchupProgramme(
    keyNext: String,
    playbackViewModel: PlaybackViewModel,
    nextStart: Long,
    ch: XtreamLiveStream,
    list: List<XtreamEpgListing>,
    n: XtreamEpgListing,
    nextStop: Long,
    sess: UserSession,
    prefs: UserPreferencesRepository,
    scope: CoroutineScope,
    catchupChainChannel: MutableState<XtreamLiveStream?>,
    catchupChainListingsChronoAsc: MutableState<List<XtreamEpgListing>>,
    catchupChainCurrentListing: MutableState<XtreamEpgListing?>,
    currentArchiveListing: MutableState<XtreamEpgListing?>,
    dates: MutableState<List<String>>,
    dateIdx: MutableIntState,
    programs: MutableState<List<XtreamEpgListing>>,
    progIdx: MutableIntState,
) {
    // The last-played key is written in its own coroutine, so this function does not wait for the
    // write.
    scope.persistCatchupLastPlayed(prefs, keyNext)
    // The decision depends only on the next programme's start second and the view model's current
    // stream.
    if (playbackViewModel.canAdvanceCatchupVirtually(nextStart)) {
        // Do NOT re-open / tune the next programme; only the UI moves to the next listing.
        
        catchupChainChannel.value = ch
        
        catchupChainListingsChronoAsc.value = list
        
        catchupChainCurrentListing.value = n
        
        currentArchiveListing.syncCatchupUiToListing(dates, dateIdx, programs, progIdx, n)
        // The player gets the next programme's title, with "Programme" for a blank one, its
        // duration, time range line, progress key and start and stop in seconds.
        playbackViewModel.advanceCatchupVirtualProgramme(
            title = decodeEpgText(n.title).ifBlank { "Programme" },
            programmeDurationMs = epgProgrammeDurationMs(n),
            epgLine = formatArchiveTimeRange(
                n.start_timestamp,
                n.stop_timestamp,
                0,
            ),
            progressStorageKey = keyNext,
            progrStartSec = nextStart,
            progrStopSec = nextStop,
        )
    } else {
        // Otherwise a real catch-up stream is opened; C.TIME_UNSET is passed as the start position
        // rather than a real one.
        startCatchupProgramme(
            sess,
            ch,
            n,
            playbackViewModel,
            startPositionMs = C.TIME_UNSET,
            progressStorageKey = keyNext,
            onListingSelected = { syncCatchupUi(ch, list, n, catchupChainChannel, catchupChainListingsChronoAsc, catchupChainCurrentListing, currentArchiveListing, dates, dateIdx, programs, progIdx) },
            prefs = prefs,
            chainAdvance = true,
        )
    }
}

/**
 * Records ch, its chronological list and listing n as the chain state and moves the pickers to n;
 * both manual play and chain advance pass it as their onListingSelected callback.
 */
private fun syncCatchupUi(ch: XtreamLiveStream, list: List<XtreamEpgListing>, n: XtreamEpgListing, catchupChainChannel: MutableState<XtreamLiveStream?>, catchupChainListingsChronoAsc: MutableState<List<XtreamEpgListing>>, catchupChainCurrentListing: MutableState<XtreamEpgListing?>, currentArchiveListing: MutableState<XtreamEpgListing?>, dates: MutableState<List<String>>, dateIdx: MutableIntState, programs: MutableState<List<XtreamEpgListing>>, progIdx: MutableIntState) {
    catchupChainChannel.value = ch
    
    catchupChainListingsChronoAsc.value = list
    
    catchupChainCurrentListing.value = n
    currentArchiveListing.syncCatchupUiToListing(dates, dateIdx, programs, progIdx, n)
}

/**
 * Dispose result for the effect that marks the guide or catch-up UI as active; disposing it turns
 * the flag off again, pairing the true set when the screen enters composition.
 */
private class TvCatchupGuideUiDisposable(
    private val catalogService: TvCatalogService?,
) : DisposableEffectResult {
    override fun dispose() {
        catalogService?.setGuideOrCatchupUiActive(false)
    }
}

/** Programmes of one archive day, in the order of [programs]. */
private fun catchupDayPrograms(programs: List<XtreamEpgListing>, dayKey: String?): List<XtreamEpgListing> =
    programs.filter { archiveDayKey(it.start_timestamp) == dayKey }

/**
 * The first programme after [cur] in [chronoAsc] that the catch-up tab can play; past programmes
 * must have started within the channel's [archiveDays].
 */
private fun nextCatchupTabPlayable(
    chronoAsc: List<XtreamEpgListing>,
    cur: XtreamEpgListing,
    nowSec: Long,
    archiveDays: Int,
): XtreamEpgListing? {
    // The result is a negative number when cur is not found in the list, and the function then
    // reports no next programme.
    val i = chronoIndexOfArchiveListing(chronoAsc, cur)
    if (i < 0) return null
    // Only programmes after cur are searched; for example with a, b, c, d and cur b, c is tried
    // first and d is returned if c fails the playable check.
    return chronoAsc.drop(i + 1).firstOrNull { listingIsCatchupTabPastRowPlayable(it, nowSec, archiveDays) }
}

/** Makes [listing] the current archive listing and points the day and programme pickers at it. */
private fun MutableState<XtreamEpgListing?>.syncCatchupUiToListing(
    dates: MutableState<List<String>>,
    dateIdx: MutableIntState,
    programs: MutableState<List<XtreamEpgListing>>,
    progIdx: MutableIntState,
    listing: XtreamEpgListing,
) {
    // The listing is stored even when its day is not among the loaded days, e.g. while another
    // channel is being browsed.
    value = listing
    val day = archiveDayKey(listing.start_timestamp)
    val di = dates.value.indexOf(day)
    // With the day missing, both indices stay where they were.
    if (di < 0) return
    dateIdx.intValue = di
    // The programme index is taken within that day's list only; a listing not found there leaves
    // the first row focused.
    progIdx.intValue = chronoIndexOfArchiveListing(catchupDayPrograms(programs.value, day), listing).coerceAtLeast(0)
}

/** Stores [key] as the last catch-up programme played. */
private fun CoroutineScope.persistCatchupLastPlayed(prefs: UserPreferencesRepository, key: String) {
    // Launched in the receiver scope and not awaited.
    launch { prefs.setLastCatchupProgressKey(key) }
}

/**
 * Catch-up tab: channels with an archive by group, their archive days and past programmes. OK on a
 * programme plays it; when it ends the next one follows, and Back leaves for live.
 */
@Composable
fun TvCatchupScreen(
    session: UserSession,
    prefs: UserPreferencesRepository,
    playbackViewModel: PlaybackViewModel,
    onNavigateLive: () -> Unit,
    catalogService: TvCatalogService,
) {
    // Localised strings for column titles and empty messages.
    val str = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Playback state collected while the lifecycle is started; fullscreen and kind drive focus,
    // Back and the key handler.
    val playbackState = playbackViewModel.state.collectAsStateWithLifecycle()
    // Wrapped so the onPlaybackEnded lambda, set once per view model, still reads the current
    // session.
    val latestSession = rememberUpdatedState(session)
    val categories = remember { mutableStateOf(emptyList<XtreamCategory>()) }
    val archival = remember { mutableStateOf(emptyList<XtreamLiveStream>()) }
    val loading = remember { mutableStateOf(true) }
    val channel = remember { mutableStateOf<XtreamLiveStream?>(null) }
    val currentArchiveListing = remember { mutableStateOf<XtreamEpgListing?>(null) }
    val tsLoading = remember { mutableStateOf(false) }
    val programs = remember { mutableStateOf(emptyList<XtreamEpgListing>()) }
    // programs reversed, giving the ascending list that chain advance walks forward through when
    // the browsed channel is the one playing.
    val chrono = remember { derivedStateOf { programs.value.reversed() } }
    val dates = remember { mutableStateOf(emptyList<String>()) }
    val dateIdx = remember { mutableIntStateOf(0) }
    val progIdx = remember { mutableIntStateOf(0) }
    // Chain state follows the programme playing, which can differ from the channel and day the
    // user is browsing.
    val catchupChainChannel = remember { mutableStateOf<XtreamLiveStream?>(null) }
    val catchupChainListingsChronoAsc = remember { mutableStateOf(emptyList<XtreamEpgListing>()) }
    val catchupChainCurrentListing = remember { mutableStateOf<XtreamEpgListing?>(null) }
    val catchupExitPromptVisible = remember { mutableStateOf(false) }
    // Focused column; the arrow keys move it between groups, channels, dates and programmes.
    var col by remember { mutableStateOf(CatchupCol.Groups) }
    var groupIdx by remember { mutableIntStateOf(0) }
    var chIdx by remember { mutableIntStateOf(0) }
    // Per-category channel counts, recomputed only when the archive channel list changes.
    val counts = remember(archival.value) { CatchupCategoryGrouping(archival.value).eachCount() }
    // Channels of the focused group; empty when the group index is past the end of the category
    // list.
    val channels = categories.value.getOrNull(groupIdx)
        ?.let { cat -> archival.value.filter { it.category_id == cat.category_id } }.orEmpty()
    // The focused day's programmes, in the order of programs.
    val dayPrograms = catchupDayPrograms(programs.value, dates.value.getOrNull(dateIdx.intValue))
    // One scroll state per column, created in the same order on every composition so each remember
    // call keeps its own state.
    val listStates = List(4) { rememberLazyListState() }
    // Each column keeps its focused row in view.
    listOf(groupIdx, chIdx, dateIdx.intValue, progIdx.intValue).forEachIndexed { i, idx ->
        LaunchedEffect(idx) { listStates[i].keepRowInView(idx) }
    }

    // The catalog reloads whenever the session changes.
    LaunchedEffect(session) { loadCatchupCatalog(catalogService, session, categories, archival, loading) }
    // The active flag is set when the screen enters composition and cleared by the returned result
    // when it leaves.
    DisposableEffect(catalogService) {
        catalogService.setGuideOrCatchupUiActive(true)
        TvCatchupGuideUiDisposable(catalogService)
    }
    // The callback is installed once per view model; every state is passed both as the value read
    // and as the value written by chain advance.
    DisposableEffect(playbackViewModel) {
        playbackViewModel.onPlaybackEnded = {
            catchupChainAdvance(
                playbackViewModel, catchupChainChannel, archival, catchupChainListingsChronoAsc, channel, chrono,
                catchupChainCurrentListing, currentArchiveListing, scope, latestSession, prefs, catchupChainChannel,
                catchupChainListingsChronoAsc, catchupChainCurrentListing, currentArchiveListing, dates, dateIdx,
                programs, progIdx,
            )
        }
        // The effect's dispose result is built from the same view model.
        PlaybackEndedDisposer(playbackViewModel)
    }
    // The list takes the remote again whenever fullscreen playback ends.
    LaunchedEffect(playbackState.value.fullscreen) {
        // runCatching keeps a failed focus request, such as one made before the Row is attached,
        // from crashing the screen.
        if (!playbackState.value.fullscreen) runCatching { focusRequester.requestFocus() }
    }
    // Back is left to the player in fullscreen and to the dialog while the prompt is visible.
    BackHandler(enabled = !playbackState.value.fullscreen && !catchupExitPromptVisible.value) {
        requestCatchupExit(onNavigateLive, playbackState, catchupExitPromptVisible)
    }

    // Plays p from the start on a key built from the session, channel and start second; the chain
    // state is taken from the callback, so it follows the programme that actually opened.
    fun play(ch: XtreamLiveStream, p: XtreamEpgListing) = scope.launch {
        startCatchupProgramme(
            session, ch, p, playbackViewModel,
            startPositionMs = C.TIME_UNSET,
            progressStorageKey = catchupProgressKey(session, ch.stream_id, epgListingUnixSeconds(p.start_timestamp)),
            onListingSelected = {
                syncCatchupUi(
                    ch, chrono.value, p, catchupChainChannel, catchupChainListingsChronoAsc,
                    catchupChainCurrentListing, currentArchiveListing, dates, dateIdx, programs, progIdx,
                )
            },
            prefs = prefs,
        )
    }

    // The whole row takes focus and handles the remote itself; the columns only show which row is
    // focused.
    Row(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || playbackState.value.fullscreen) return@onKeyEvent false
                // Up and Down move inside the focused column; Right or OK opens the next column,
                // Left goes back one, and OK on a programme plays it.
                when (e.key) {
                    Key.DirectionUp, Key.DirectionDown -> {
                        // Up moves one row back and Down one row forward in the focused column.
                        val step = if (e.key == Key.DirectionUp) -1 else 1
                        when (col) {
                            CatchupCol.Groups -> {
                                // Clamping to at least zero keeps an empty list at index 0, since
                                // a range of 0 to -1 would throw; for example with five groups
                                // Down at row 4 stays at 4. The channel index resets because the
                                // channel list changes with the group.
                                groupIdx = (groupIdx + step).coerceIn(0, (categories.value.size - 1).coerceAtLeast(0))
                                chIdx = 0
                            }
                            CatchupCol.Channels -> chIdx = (chIdx + step).coerceIn(0, (channels.size - 1).coerceAtLeast(0))
                            CatchupCol.Dates -> {
                                // A new day resets the programme row, as the day's programme list
                                // changes.
                                dateIdx.intValue = (dateIdx.intValue + step).coerceIn(0, (dates.value.size - 1).coerceAtLeast(0))
                                progIdx.intValue = 0
                            }
                            CatchupCol.Programs ->
                                progIdx.intValue = (progIdx.intValue + step).coerceIn(0, (dayPrograms.size - 1).coerceAtLeast(0))
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        // Left moves to the previous column and does nothing on the groups column.
                        if (col != CatchupCol.Groups) col = CatchupCol.entries[col.ordinal - 1]
                        true
                    }
                    Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        when (col) {
                            // Entering channels is refused for a group with none.
                            CatchupCol.Groups -> if (channels.isNotEmpty()) col = CatchupCol.Channels
                            // Confirming a channel starts loading its programmes and moves to the
                            // dates column at once; the dates column shows loading until the
                            // result arrives.
                            CatchupCol.Channels -> channels.getOrNull(chIdx)?.let {
                                loadPrograms(
                                    catalogService, session, scope, channel, currentArchiveListing, tsLoading,
                                    programs, dates, dateIdx, progIdx, it,
                                )
                                col = CatchupCol.Dates
                            }
                            // Programmes open only when the focused day has any.
                            CatchupCol.Dates -> if (dayPrograms.isNotEmpty()) col = CatchupCol.Programs
                            // Right does nothing on the last column; OK or Enter plays the focused
                            // programme of the loaded channel.
                            CatchupCol.Programs -> if (e.key != Key.DirectionRight) {
                                val ch = channel.value
                                val p = dayPrograms.getOrNull(progIdx.intValue)
                                if (ch != null && p != null) play(ch, p)
                            }
                        }
                        // Every handled navigation key is consumed so focus does not move
                        // elsewhere.
                        true
                    }
                    else -> false
                }
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val colModifier = Modifier.weight(1f)
        TimeshiftColumn(
            str.t("groups"), loading.value, null, str.t("liveArchiveEmpty"), categories.value.isEmpty(),
            colModifier, listStates[0],
        ) {
            // Rows are keyed by category id so scroll position and row state follow the category.
            itemsIndexed(categories.value, key = { _, cat -> cat.category_id }) { i, cat ->
                CategoryRow(
                    label = cat.category_name,
                    selected = i == groupIdx,
                    colFocused = col == CatchupCol.Groups && i == groupIdx,
                    isFirst = i == 0,
                    count = counts[cat.category_id],
                    onClick = { groupIdx = i; chIdx = 0; col = CatchupCol.Channels },
                )
            }
        }
        TimeshiftColumn(
            str.t("channels"), false, null, str.t("liveArchiveEmpty"), channels.isEmpty(), colModifier,
            listStates[1],
        ) {
            itemsIndexed(channels, key = { _, ch -> ch.stream_id }) { i, ch ->
                CategoryRow(
                    label = ch.name,
                    selected = channel.value?.stream_id == ch.stream_id,
                    colFocused = col == CatchupCol.Channels && i == chIdx,
                    isFirst = i == 0,
                    onClick = { chIdx = i; col = CatchupCol.Channels },
                )
            }
        }
        // The dates column shows the programme load's spinner, and its empty message only once a
        // channel has been chosen.
        TimeshiftColumn(
            str.t("liveArchiveDates"), tsLoading.value, null, str.t("liveArchiveEmpty"),
            channel.value != null && dates.value.isEmpty(), colModifier, listStates[2],
        ) {
            itemsIndexed(dates.value, key = { _, d -> d }) { i, d ->
                CategoryRow(
                    label = formatArchiveDayHeading(d),
                    selected = i == dateIdx.intValue,
                    colFocused = col == CatchupCol.Dates && i == dateIdx.intValue,
                    isFirst = i == 0,
                    onClick = { dateIdx.intValue = i; progIdx.intValue = 0; col = CatchupCol.Dates },
                )
            }
        }
        // The programmes column gets twice the width of the others; its empty message shows when
        // days exist but the focused day has none.
        TimeshiftColumn(
            str.t("programs"), false, null, str.t("liveArchiveNoPrograms"),
            dates.value.isNotEmpty() && dayPrograms.isEmpty(), Modifier.weight(2f), listStates[3],
        ) {
            // Rows are keyed by start time plus the title's hash code.
            itemsIndexed(dayPrograms, key = { _, p -> "${p.start_timestamp}_${p.title.hashCode()}" }) { i, p ->
                CategoryRow(
                    label = formatShortEpgLine(p),
                    selected = currentArchiveListing.value?.let { listingSame(it, p) } == true,
                    colFocused = col == CatchupCol.Programs && i == progIdx.intValue,
                    isFirst = i == 0,
                    onClick = { progIdx.intValue = i; col = CatchupCol.Programs },
                )
            }
        }
    }

    // Confirming the prompt stops catch-up and leaves for live; dismissing only hides it.
    TvVodSeriesExitDialog(
        visible = catchupExitPromptVisible.value,
        onConfirm = {
            confirmCatchupExit(
                playbackViewModel, onNavigateLive, channel, catchupChainChannel, catchupChainListingsChronoAsc,
                playbackState, catchupChainCurrentListing, catchupExitPromptVisible,
            )
        },
        onDismiss = { catchupExitPromptVisible.value = false },
    )
}
