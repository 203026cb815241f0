package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.CatchupPlaybackTrial
import com.valtenix.shared.network.applyCatchupTrialPreference
import com.valtenix.shared.network.catchupExtendedPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.catchupPlaybackTrialsWithStartIndex

private suspend fun TvLiveScreenActions.loadCatchupListing(
    chainAdvance: Boolean,
    storageKey: String,
    preferred: String?,
    u: String,
    pAuth: String,
    ch: XtreamLiveStream,
    start: Long,
    off: Long,
    stop: Long,
): Triple<List<CatchupPlaybackTrial>, Int, List<CatchupPlaybackTrial>> {
    // This list stays empty when chaining advances; only a fresh open fills it.
    var perProgramme = emptyList<CatchupPlaybackTrial>()
    val (playlistCatchupTrials, playlistPreferredIdx) =
        if (chainAdvance) {
            // When chaining, a matching prefetched trial list is reused, and a fresh per-programme
            // list is built only if it is missing or empty.
            val warmCatchup = playbackViewModel.takeCatchupPrefetchIfMatches(storageKey)
            if (warmCatchup != null && warmCatchup.isNotEmpty()) {
                applyCatchupTrialPreference(warmCatchup, preferred)
            } else {
                catchupPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, stop + off, session.serverInfo, preferred)
            }
        } else {
            // A fresh open plays the extended trials but also keeps the bounded per-programme
            // trials as the third result.
            val ext = catchupExtendedPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, session.serverInfo, preferred)
            perProgramme = catchupPlaybackTrialsWithStartIndex(session.portalUrl, u, pAuth, ch.stream_id, start + off, stop + off, session.serverInfo, preferred).first
            ext
        }
    return Triple(playlistCatchupTrials, playlistPreferredIdx, perProgramme)
}
