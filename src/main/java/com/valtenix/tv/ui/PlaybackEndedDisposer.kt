package com.valtenix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.valtenix.common.viewmodel.PlaybackViewModel

/** Clears [PlaybackViewModel.onPlaybackEnded] when disposed. */
class PlaybackEndedDisposer(
    private val playbackViewModel: PlaybackViewModel,
) : DisposableEffectResult {
    /**
     * Dropping the callback on dispose stops a left screen from receiving playback-ended events.
     */
    override fun dispose() {
        playbackViewModel.onPlaybackEnded = null
    }
}
