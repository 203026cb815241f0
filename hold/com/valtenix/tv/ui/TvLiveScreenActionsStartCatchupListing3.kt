package com.valtenix.tv.ui

import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.CatchupPlaybackTrial

/**
 * Selects the channel and starts archive playback, or advances an already running catch-up chain.
 * Returns false when there are no trials to play.
 */
internal fun TvLiveScreenActions.startCatchupListing(
    ch: XtreamLiveStream,
    chainAdvance: Boolean,
    start: Long,
    title: String,
    epgDur: Long,
    epgLine: String,
    storageKey: String,
    stop: Long,
    trials: List<CatchupPlaybackTrial>,
    startIndex: Int,
    fallbackTrials: List<CatchupPlaybackTrial>,
): Any {
    // The channel is selected before either branch, so it changes even when the function returns
    // false.
    c.selectedChannel = ch
    return if (chainAdvance &&
        playbackViewModel.state.value.kind == PlaybackKind.Catchup
    ) {
        // A virtual advance needs no trials, so it is tried before the empty-trials check.
        if (playbackViewModel.canAdvanceCatchupVirtually(start)) {
            playbackViewModel.advanceCatchupVirtualProgramme(
                title,
                epgDur,
                epgLine,
                storageKey,
                start,
                stop,
            )
            return true
        }
        // Without trials there is nothing to hand to the chain, so the running playback is left as
        // it is.
        if (trials.isEmpty()) return false
        playbackViewModel.advanceCatchupChainPlayback(
            trials,
            startIndex,
            title,
            epgDur,
            epgLine,
            storageKey,
        )
    } else {
        if (trials.isEmpty()) return false
        playbackViewModel.startCatchupPlayback(
            trials,
            startIndex,
            title,
            epgDur,
            ch.name,
            ch.stream_icon.trim(),
            epgLine,
            -9223372036854775807L,
            storageKey,
            false,
            fallbackTrials,
            true,
            start,
            start,
            stop,
        )
        // The overlay is hidden and the infobar stamp bumped only on a fresh start; a chain
        // advance keeps the current overlay state.
        c.overlayVisible = false
        c.liveInfobarStamp++
    }
}
