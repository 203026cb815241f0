package com.valtenix.tv.ui

import com.valtenix.tv.catalog.TvCatalogService

/**
 * Builds the "live" EPG queue: channel ids to load current-programme data for, limited to
 * channels that still need current EPG work.
 */
internal class CurrentEpgQueueBuilder(
    private val orderedIds: List<Int>,
    private val controller: TvLiveScreenController,
    private val catalogService: TvCatalogService?,
    private val sessionCatalogKey: String
) {
    /**
     * Linear search per id, so cost grows with ids times channels.
     */
    fun build(): List<Int> {
        // Keeps orderedIds order; ids with no matching channel in allChannels are dropped, and a
        // duplicate id yields a duplicate entry.
        val channels = orderedIds.mapNotNull { id -> controller.allChannels.firstOrNull { it.stream_id == id } }
        return channels.filter { ch ->
            channelNeedsCurrentEpgWork(catalogService, sessionCatalogKey, controller, ch)
        }.map { it.stream_id }
    }
}
