/*
 * Waits 450 ms after the player reaches ready, then, while catch-up still plays, checks the
 * current trial and starts the end watch and ticker.
 */
package com.valtenix.common.viewmodel

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

internal suspend fun PlaybackViewModel.confirmCatchupAfterPlaybackChange(exo: ExoPlayer) {
    delay(450L)
    if (_state.value.kind != PlaybackKind.Catchup) return
    // A manifest that is too short has already moved on to the next trial, so nothing more runs
    // for this one.
    if (maybeRejectCatchupTrialOnShortManifest(exo)) return
    confirmCatchupTrialIfValid(exo)
    startCatchupNearEndWatch()
    startPlaybackUiProgressTicker()
}
