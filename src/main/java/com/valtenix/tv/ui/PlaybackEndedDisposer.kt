package com.valtenix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.valtenix.common.viewmodel.PlaybackViewModel

/** Clears [PlaybackViewModel.onPlaybackEnded] when disposed. */
class PlaybackEndedDisposer(
    private val playbackViewModel: PlaybackViewModel,
) : DisposableEffectResult {
    // The callback the effect installed; a screen that has installed its own since keeps it.
    private val installed = playbackViewModel.onPlaybackEnded

    /**
     * Dropping the callback on dispose stops a left screen from receiving playback-ended events.
     */
    override fun dispose() {
        if (playbackViewModel.onPlaybackEnded === installed) playbackViewModel.onPlaybackEnded = null
    }
}
