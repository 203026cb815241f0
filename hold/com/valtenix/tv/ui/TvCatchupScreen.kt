package com.valtenix.tv.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.parseCatchupProgressKeyIds
import com.valtenix.common.ui.resolveCatchupListingForPlayback
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.BuildConfig
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.enrichEpgArchiveFlags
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
    val state = playbackViewModel.state.value
    if (state.kind != PlaybackKind.Catchup) return
    val ps = playbackViewModel.state.value
    // The stream id falls back from the chain channel to the playback state's catchup stream id,
    // then to the id parsed from the progress key. With none of them there is nothing to advance.
    val streamId = latestChainChannel.value?.stream_id
        ?: ps.catchupStreamId
        ?: ps.catchupProgressKey?.let { parseCatchupProgressKeyIds(it)?.first }
        ?: return
    val ch = latestChainChannel.value
        ?: latestArchival.value.find { it.stream_id == streamId }
        ?: return
    // The chain's own list is used only if it belongs to the playing stream. The on-screen list is
    // used only if the selected channel is the one playing. Otherwise the next programme would
    // come from another channel's EPG.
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
    // Only used in the debug message below.
    val playStart = ps.catchupProgrammeStartUnix
        ?: ps.catchupProgressKey?.let { parseCatchupProgressKeyIds(it)?.second }
    // The programme is matched against the chosen list first, with the on-screen selected listing
    // as the last fallback.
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
    val nowSec = System.currentTimeMillis() / 1000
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
    // Stops the same programme from being restarted when no later one differs from the current
    // one.
    if (n == cur) return
    // Progress is keyed by session, channel and the next programme's start second, so each
    // programme keeps its own resume position.
    val key = catchupProgressKey(sess, ch.stream_id, epgListingUnixSeconds(n.start_timestamp))
    val nextStart = epgListingUnixSeconds(n.start_timestamp)
    val nextStop = epgListingUnixSeconds(n.stop_timestamp)
    if (BuildConfig.DEBUG) {
        Log.d(
            "CatchupChainDbg",
            "chainAdvance ch=${ch.stream_id} streamParam=$streamId \"${decodeEpgText(cur.title)}\" -> \"${decodeEpgText(n.title)}\""
        )
    }
    // The on-screen day and programme follow the next programme before its playback is launched.
    syncCatchupUiToListing(
        currentArchiveListing,
        dates,
        dateIdx,
        programs,
        progIdx,
        n
    )
    scope.launch {
        playbackViewModel.playArchive(
            streamId = ch.stream_id,
            session = sess,
            start = nextStart,
            stop = nextStop,
            isRadio = false,
            span = resolveCatchupPlaybackSpan(ch, n),
            progressKey = key,
            startListingUnix = nextStart,
            channelId = ch.stream_id
        )
        // Runs after playArchive returns, storing a zero resume position under the new key. Only
        // then is the chain state moved to the new programme.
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
    channel.value = ch
    currentArchiveListing.value = null
    tsLoading.value = true
    programs.value = emptyList()
    dates.value = emptyList()
    // Called before the coroutine starts, and its result is not used here.
    catalogService?.loadFullEpgForCatchup(session, listOf(ch))
    scope.launch {
        try {
            val past = withContext(Dispatchers.IO) {
                catalogService?.catchupArchiveListings(session, ch).orEmpty()
            }
            // Day keys are deduplicated and sorted descending as strings. Index 0 selects the
            // first key, and the indices are reset to match.
            val keys = past.map { archiveDayKey(it.start_timestamp) }.distinct().sortedDescending()
            programs.value = enrichEpgArchiveFlags(past, ch)
            dates.value = keys
            dateIdx.intValue = 0
            progIdx.intValue = 0
        } catch (e: Exception) {
            programs.value = emptyList()
            dates.value = emptyList()
        } finally {
            // The loading flag is cleared on success and on failure alike.
            tsLoading.value = false
        }
    }
}

/** Asks for confirmation while catch-up media is playing, otherwise goes straight back to live. */
private fun requestCatchupExit(
    onExitToLive: () -> Unit,
    playbackState: State<PlaybackUiState>,
    catchupExitPromptVisible: MutableState<Boolean>
) {
    // A prompt is shown only while catch-up has media loaded. Any other state exits at once.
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
    // The selected channel takes precedence over the chain channel.
    val ch = channel.value ?: catchupChainChannel.value
    val listing = (if (catchupChainListingsChronoAsc.value.isNotEmpty()) {
        resolveCatchupListingForPlayback(
            catchupChainListingsChronoAsc.value,
            playbackState.value,
            catchupChainCurrentListing.value
        )
    } else {
        null
    }) ?: catchupChainCurrentListing.value
    // The playing programme's start from the playback state takes precedence over the resolved
    // listing's start.
    val startUnix = playbackState.value.catchupProgrammeStartUnix
        ?: listing?.let { epgListingUnixSeconds(it.start_timestamp) }
    // The hint is stored only when both a channel and a start second are known.
    if (ch != null && startUnix != null) {
        LiveTimeshiftRestoreHint.set(ch.stream_id, startUnix)
    }
    // The playback state is read above, before this call.
    playbackViewModel.stopAndClear()
    catchupExitPromptVisible.value = false
    onExitToLive()
}
