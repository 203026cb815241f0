package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.Dispatchers

/**
 * Runs on the IO dispatcher and returns null instead of throwing when fetching fails.
 */
suspend fun fetchChannelListings(
    client: XtreamApiClient,
    session: UserSession,
    stream: XtreamLiveStream,
    service: TvCatalogService?,
) = kotlinx.coroutines.withContext(Dispatchers.IO) {
    withOptionalPanelHttpBudget(service) {
        // Any failure yields null instead of propagating.
        runCatching {
            // Caps listings at 64; with no service, EPG repository and cache are null.
            fetchMergedLiveEpgListings(
                client,
                session,
                stream,
                64,
                service?.epgRepository,
                service?.epgCache,
            )
        }.getOrNull()
    }
}
