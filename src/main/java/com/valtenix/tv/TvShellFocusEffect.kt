/*
 * Each time the route changes, this waits briefly and then sends focus to either the VOD player or
 * the mini transport. tvShellIsVodSeriesShellImmersive picks which one.
 */
package com.valtenix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.valtenix.common.viewmodel.PlaybackUiState

import kotlinx.coroutines.delay

@Composable
internal fun TvShellFocusEffect(
    currentRoute: String?,
    playbackState: State<PlaybackUiState>,
    vodPlayerFocus: FocusRequester,
    miniTransportFocus: FocusRequester,
) {
    // Keyed only on the route, so playback changes alone never relaunch it. A new route cancels
    // any wait still pending.
    LaunchedEffect(currentRoute) {
        delay(48L)
        if (tvShellIsVodSeriesShellImmersive(currentRoute, playbackState)) {
            // runCatching discards any exception from requestFocus, such as a requester not
            // attached yet.
            runCatching { vodPlayerFocus.requestFocus() }
        } else {
            runCatching { miniTransportFocus.requestFocus() }
        }
    }
}
