package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

/**
 * Playback starts first; the timeshift view opens only afterwards, focused on the listing when one
 * is given.
 */
internal suspend fun TvLiveScreenActions.playThenOpenTimeshift(stream: XtreamLiveStream, listing: XtreamEpgListing?) {
    playChannel(stream)
    if (listing != null) {
        openTimeshiftFocusListing(stream, listing)
    } else if (hasTimeshift(stream)) {
        openTimeshift(stream)
    }
}
