/*
 * Builds catch-up playback trials for one programme by passing the session's portal URL, the given
 * credentials, the channel's stream id, server info, the preferred trial label and a shifted time
 * window to catchupPlaybackTrialsWithStartIndex.
 */
package com.valtenix.tv.ui

import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.CatchupPlaybackTrial
import com.valtenix.shared.network.catchupPlaybackTrialsWithStartIndex

/**
 * Both window ends get the same off: with startUnix 1000, off 3600 and next's stop converted by
 * epgListingUnixSeconds to 4600, the window runs from 4600 to 8200; the result pairs the trials
 * with an index from catchupPlaybackTrialsWithStartIndex.
 */
internal suspend fun catchupTrialsForListing(
    session: UserSession,
    username: String,
    passwordAuth: String,
    ch: XtreamLiveStream,
    startUnix: Long,
    off: Long,
    next: XtreamEpgListing,
    preferred: String,
): Pair<List<CatchupPlaybackTrial>, Int> = catchupPlaybackTrialsWithStartIndex(
    portalBaseUrl = session.portalUrl,
    username = username,
    password = passwordAuth,
    streamId = ch.stream_id,
    startTimestampSec = startUnix + off,
    stopTimestampSec = epgListingUnixSeconds(next.stop_timestamp) + off,
    serverInfo = session.serverInfo,
    preferredTrialLabel = preferred,
)
