package com.valtenix.tv.ui

import com.valtenix.tv.catalog.TvCatalogService

/**
 * Builds the depth EPG queue: channel ids that still need live-browse depth work,
 * judged against the stored EPG data.
 */
internal class DepthEpgQueueBuilder(
    private val orderedIds: List<Int>,
    private val controller: TvLiveScreenController,
    private val catalogService: TvCatalogService?,
    private val sessionCatalogKey: String
) {
    /**
     * Suspends because the stored-data check is a suspend call.
     */
    suspend fun build(): List<Int> {
        // Keeps orderedIds order; unknown ids are dropped silently and duplicates stay duplicated.
        val channels = orderedIds.mapNotNull { id -> controller.allChannels.firstOrNull { it.stream_id == id } }
        return channels.filter { ch ->
            channelNeedsLiveBrowseDepthWorkStored(catalogService, sessionCatalogKey, controller, ch)
        }.map { it.stream_id }
    }
}
