package com.valtenix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the channel list scrolling state into the controller. */
internal class ChListScrollCollector(
    private val controller: TvLiveScreenController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each value overwrites the flag; EpgHydrateCollector skips hydration while it is true.
        controller.isChListScrolling = value
    }
}
