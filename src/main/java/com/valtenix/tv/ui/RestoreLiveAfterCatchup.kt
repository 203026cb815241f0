/*
 * Called when catch-up playback ends, this either continues a catch-up chain with its next
 * playable listing or drops the chain and returns to live. It does nothing unless the controller's
 * resume flag is set.
 */
package com.valtenix.tv.ui

import com.valtenix.common.ui.resolveCatchupListingForPlayback
import com.valtenix.common.viewmodel.PlaybackViewModel

internal suspend fun restoreLiveAfterCatchup(
    controller: TvLiveScreenController,
    playbackViewModel: PlaybackViewModel,
    actions: TvLiveScreenActions,
) {
    if (!controller.resumeLiveAfterCatchup) return
    val chChain = controller.catchupChainChannel
    val listings = controller.catchupChainListingsChronoAsc
    // With no chain channel or fewer than two listings, cur stays null and playback falls back to
    // live.
    val cur = if (chChain != null && listings.size >= 2) {
        resolveCatchupListingForPlayback(
            listings,
            playbackViewModel.state.value,
            controller.catchupChainCurrentListing,
        )
    } else {
        null
    }
    // The current time in epoch seconds.
    val nowChainSec = System.currentTimeMillis() / 1000L
    val nl = if (cur != null) {
        nextTimeshiftChainPlayable(listings, cur, nowChainSec)
    } else {
        null
    }
    if (nl != null && chChain != null) {
        val ok = actions.startCatchupListing(chChain, nl, true)
        // On success only the current listing changes; the resume flag and chain stay set.
        if (ok) {
            controller.catchupChainCurrentListing = nl
            return
        }
    }
    // Reached when there is no next listing or it failed to start.
    controller.resumeLiveAfterCatchup = false
    controller.catchupChainChannel = null
    controller.catchupChainListingsChronoAsc = emptyList()
    controller.catchupChainCurrentListing = null
    val ch = chChain ?: controller.selectedChannel
    if (ch != null) actions.playChannel(ch)
}
