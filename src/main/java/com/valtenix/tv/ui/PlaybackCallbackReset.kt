package com.valtenix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.valtenix.common.viewmodel.PlaybackViewModel

// Clears the series-episode playback callback when the effect leaves composition.
internal fun DisposableEffectScope.clearSeriesEpisodeCallback(
    playbackViewModel: PlaybackViewModel
): DisposableEffectResult =
    onDispose { playbackViewModel.onPlaySeriesEpisode = null }
