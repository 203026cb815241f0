package com.valtenix.common.viewmodel

import kotlinx.coroutines.delay

/** Catch-up: ends playback once the EPG length plus a short grace period has elapsed. */
internal suspend fun PlaybackViewModel.dispatchCatchupEpgLengthFallback(ms: Long) {
    // Two seconds of grace past the EPG length; e.g. ms 3600000 fires after 3602000.
    delay(ms + 2000L)
    if (_state.value.kind != PlaybackKind.Catchup) return
    dispatchPlaybackEndedOnce("epg_length_fallback")
}
