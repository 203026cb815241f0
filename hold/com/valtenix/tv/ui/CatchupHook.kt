package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgProgrammeDurationMs
import com.valtenix.common.ui.formatArchiveTimeRange
import com.valtenix.common.ui.startCatchupProgramme
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

import kotlinx.coroutines.CoroutineScope

/**
 * Advances catch-up playback to the next EPG listing n, persisting keyNext as last played first so
 * the resume point moves even if starting the stream fails.
 */
private suspend fun catchupHook(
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
    scope.persistCatchupLastPlayed(prefs, keyNext)
    // When the player can reach nextStart within what it already plays, only the UI and the
    // virtual programme metadata move forward.
    if (playbackViewModel.canAdvanceCatchupVirtually(nextStart)) {
        // Do NOT re-open / tune the next programme; only the UI moves to the next listing.
        
        catchupChainChannel.value = ch
        
        catchupChainListingsChronoAsc.value = list
        
        catchupChainCurrentListing.value = n
        
        // Runs after the chain state is set, so the date and programme pickers follow n.
        currentArchiveListing.syncCatchupUiToListing(dates, dateIdx, programs, progIdx, n)
        playbackViewModel.advanceCatchupVirtualProgramme(
            title = n.title.decodeEpgText().ifBlank { "Programme" },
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
        // Otherwise a real catch-up stream is opened; -Long.MAX_VALUE is passed as alignedStartMs
        // rather than a real position.
        startCatchupProgramme(
            sess,
            ch,
            n,
            playbackViewModel,
            alignedStartMs = -Long.MAX_VALUE,
            epgKey = keyNext,
            onAfterStart = { syncCatchupUi(ch, list, n, catchupChainChannel, catchupChainListingsChronoAsc, catchupChainCurrentListing, currentArchiveListing, dates, dateIdx, programs, progIdx) },
            isLastProgram = false,
            preferences = prefs,
            showLoading = true,
        )
    }
}

/**
 * Sets the same chain state as the virtual path, so both branches leave the UI identical.
 */
private fun syncCatchupUi(ch: XtreamLiveStream, list: List<XtreamEpgListing>, n: XtreamEpgListing, catchupChainChannel: MutableState<XtreamLiveStream?>, catchupChainListingsChronoAsc: MutableState<List<XtreamEpgListing>>, catchupChainCurrentListing: MutableState<XtreamEpgListing?>, currentArchiveListing: MutableState<XtreamEpgListing?>, dates: MutableState<List<String>>, dateIdx: MutableIntState, programs: MutableState<List<XtreamEpgListing>>, progIdx: MutableIntState) {
    catchupChainChannel.value = ch
    
    catchupChainListingsChronoAsc.value = list
    
    catchupChainCurrentListing.value = n
    currentArchiveListing.syncCatchupUiToListing(dates, dateIdx, programs, progIdx, n)
}
