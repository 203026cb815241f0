package com.valtenix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

import com.valtenix.common.viewmodel.PlaybackViewModel

private class PlaybackEndedDisposable(
    private val playbackViewModel: PlaybackViewModel,
) : DisposableEffectResult {
    /**
     * Drops the ended callback on dispose so the view model does not call into a departed screen.
     */
    override fun dispose() {
        playbackViewModel.onPlaybackEnded = null
    }
}
